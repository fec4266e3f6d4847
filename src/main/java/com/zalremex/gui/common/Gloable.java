/*
 * Holds app-wide constants: three cache directories, relative server endpoint paths, two absolute
 * web pages, two result codes, share host names and labels for click statistics. The String and
 * int fields are compile-time constants, so reading them is inlined by the compiler and does not
 * initialize the class. Reading any File field does initialize it, and that runs all three
 * StorageUtils lookups at once through CMApplication.getInstance(), which must already return a
 * usable context by then.
 */
package com.zalremex.gui.common;

import com.zalremex.gui.CMApplication;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Every member is static and final, so callers read the fields from the class itself and never
 * need an instance.
 */
public class Gloable {
	/**
	 * Scheme prefix for building a file URI string from a local path, such as one inside the
	 * directories below.
	 */
	public final static String FILEHEADER = "file:///";
	public final static String URLINKTAG = "_refreshview";
	/**
	 * Resolved only once, at class initialization, so a later change in storage state during the
	 * same process is not picked up.
	 */
	public final static File ZIPCACHEFILE = StorageUtils.getOwnCacheDirectory(
			CMApplication.getInstance(), "/chemiapp/filecache/");

	/**
	 * Same StorageUtils lookup as the file cache, but for a separate images subdirectory.
	 */
	public final static File FILE_IMAGE_PATH = StorageUtils
			.getOwnCacheDirectory(CMApplication.getInstance(),
					"/chemiapp/images/");
	/**
	 * A third directory from the same lookup, kept apart from the general images directory.
	 */
	public final static File FILE_POST_PATH = StorageUtils
			.getOwnCacheDirectory(CMApplication.getInstance(),
					"/chemiapp/postImages/");

	/**
	 * HTTPSUCCESS is zero, so any code that compares a parsed result code against it treats
	 * exactly 0 as success.
	 */
	public final static int HTTPSUCCESS = 0;
	public final static int SESSION_EXPIRE = 9930101;

	/**
	 * Complete addresses with scheme and host that can be opened as they are, unlike the endpoint
	 * paths below.
	 */
	public final static String MYCARWEBURL = "http://static.motorqa.example/vipcard/tips.html";
	public final static String ABOUTURL = "http://m.motorqa.example/about?third_origin=app";

	/**
	 * Endpoint paths carry no host and no leading slash, so they have to be joined to a base
	 * address before any request is made.
	 */
	public final static String MEURL = "v2/user/info";
	public final static String SEARCHKEYURL = "v2/search/suggest";
	/**
	 * Holds the same path as EDITUSERURL, so both names reach a single endpoint and editing one
	 * value does not change the other.
	 */
	public final static String SAVECARURL = "v2/user/edit";
	public final static String LOGINUSERURL = "v2/user/login";
	public final static String WENDACARURL = "v2/question/new_recommend";

	public final static String CHECKTIMEURL = "v2/partner/check_appointment_time";
	public final static String YUYUECITYURL = "v2/partner/allowedAppointmentCity";
	public final static String YUYUECHEPAI = "v2/partner/getShortProvinceName";
	public final static String YUYUEFUWUURL = "v2/partner/getPartnerList";
	public final static String YUYUEZHUANJIA = "v2/partner/technicianList";
	public final static String BOOKINGYOUHUIURL = "v2/partner/appointmentEvents";
	public final static String ADDYUYUEURL = "v2/partner/addAppointment";
	public final static String RENZHENGURL = "v2/partner/detail";
	public final static String PARTNERSEARCHURL = "v2/partner/search";
	public final static String COMPELETESERVICEURL = "v2/user/refreshAppointmentStatus";

	public final static String SSSPINGJIAURL = "v2/user/addPartnerComment";
	public final static String MYSSSSURL = "v2/user/getUserPartners";
	public final static String ADDSSSSURL = "v2/user/addUserPartner";
	public final static String DELSSSURL = "v2/user/delUserPartner";

	public final static String JISHIURL = "v2/expert/info";

	public final static String LOGOUTURL = "v2/user/logout";

	public final static String EDITUSERURL = "v2/user/edit";

	public final static String GETCARBRANDURL = "v2/car/vendor";
	public final static String UPDATECARINFOURL = "v2/user/update_car";
	public final static String GETCARLISTSURL = "v2/user/cars";
	public final static String ADDCHOOSECARURL = "v2/user/add_car";
	public final static String DELCARLISTURL = "v2/user/del_car";
	public final static String GETCARSERIESURL = "v2/car/vendor_tree";

	public final static String EDITPICURL = "v2/upload/image_form";
	public final static String EDITARVARTARURL = "v2/upload/avatar_form";

	public final static String PUSHTOKENURL = "v2/user/device_register";
	public final static String GETGLOABLECONFIGURL = "v2/config/system";
	public final static String GETUNREADURL = "v2/common/ping";

	public final static String MESSAGEURL = "v2/notification/message";
	public final static String MESSAGETONGZHIURL = "v2/notification/system";
	public final static String MESSAGEDELURL = "v2/notification/delete_message";
	public final static String MESSAGEREADURL = "v2/notification/read_message";

	public final static String POSTQUESTIONURL = "v2/question/add";
	public final static String REGISTERURL = "v2/captcha/send_sms";
	public final static String LOGINURL = "v2/user/mobile_login";
	public final static String REGISTERBINDURL = "v2/user/set_bind_mobile";

	public final static String RESETPASSURL = "v2/user/password";
	public final static String GUANZHUURL = "v2/question/follow";
	public final static String QUXIAOGUANZHUURL = "v2/question/unfollow";
	public final static String ANSWERURL = "v2/user/answered";
	public final static String TIWENURL = "v2/user/asked";
	public final static String WODEGUANZHUURL = "v2/user/followed";
	public final static String XIANGQINGURL = "v2/question/detail";
	public final static String XIANGGUANTIWEN = "v2/question/similar";
	public final static String ADDANSWERURL = "v2/question/reply";
	public final static String MYBOOKINGSURL = "v2/user/appointment_list";
	public final static String GETBOOKINFOURL = "v2/partner/appointment";
	public final static String USERURL = "v2/user/profile";

	public final static String ZHUANTIURL = "v2/exploration/topic";
	public final static String ZHUANTIDETAILSURL = "v2/exploration/topic_content";

	public final static String SERVICEURL = "v2/service/navigation";

	public final static String REMENURL = "v2/exploration/information";

	public final static String SHOUYEURL = "v2/index/front";

	public final static String SEARCHURL = "v2/search";

	public final static String TOUTIAOURL = "v2/exploration/headline";
	/**
	 * Third-party login paths sit under cooperator/ instead of v2/, so they do not share the
	 * versioned prefix used by the other endpoints.
	 */
	public final static String WEIBOURL = "cooperator/weibo/oauth/login";
	public final static String WEIXINURL = "cooperator/weixin/oauth/login";
	/**
	 * An action name qualified by the app package rather than a path, so it must never be joined
	 * to the base address.
	 */
	public final static String WEIXINACTION = "com.zalremex.gui.WEIXINACTION";

	public final static String QQURL = "cooperator/tencent/oauth/login";

	public final static String ADVERTISEURL = "v2/events/ad";

	/**
	 * A key string whose value is its own name, not an endpoint path.
	 */
	public final static String SHARRDESCRIPTOR = "SHARRDESCRIPTOR";

	public final static String DUIHUANURL = "v2/coupon/redeem";

	public final static String YOUHUIQUANURL = "v2/coupon/couponList";

	public final static String WODEJIFENURL = "v2/user/credit_list";

	// 运营统计
	public final static String ONCLICKCARD = "VipCard";
	/**
	 * Each value is the label itself, so changing a value changes the label that gets recorded,
	 * not just the constant.
	 */
	public final static String ONCLICKRENZHENG = "Renzheng";
	public final static String ONCLICKYONGHU = "Yonghu";
	public final static String ONCLICKWEIZHANG = "Weizhang";
	public final static String ONCLICKBAOYANG = "Baoyang";
	public final static String ONCLICKTIWEN = "MyQuestion";
	public final static String ONCLICKANSWER = "MyAnswer";
	public final static String ONCLICKGUANZHU = "MyFocus";
	public final static String ONCLICKJISHI = "Jishi";
	public final static String ONCLICKFENXIANG = "Share";
	public final static String ONCLICKSHOUYEYIJINGZHUSHOU = "ShouyeYingjiZhuShou";
	public final static String ONCLICKSHOUYECHOOSECAR = "ShouyeChooseCar";
	public final static String ONCLICKSHOUYEREMENZIXUN = "ShouyeRemenZixun";
	public final static String ONCLICKSHOUYESEARCH = "ShouyeSearch";
	public final static String ONCLICKSHOUYETOUTIAO = "ShouyeToutiao";
	public final static String ONCLICKSHOUYEREMEN = "ShouyeRenmen";
	public final static String ONCLICKSHOUYEZHUANTI = "ShouyeZhuanTi";
	public final static String ONCLICKSHOUYEMESSAGE = "ShouyeXiaoxi";
	public final static String ONCLICKSHOUYEXINSHOUBIBEI = "ShouyeXinshouBibei";
	public final static String ONCLICKFAXIANREMEN = "Faxian_remen";
	public final static String ONCLICKFAXIANTOUTIAO = "Faxian_toutiao";
	public final static String ONCLICKFAXIANZHUANTI = "Faxian_zhuanti";
	public final static String ONCLICKMYCARAll = "Wenda_mycar_all";
	public final static String ONCLICKMYCAR = "Wenda_mycar";

	public final static String ONCLICKJISHIBOOK = "BookJishi";
	public final static String ONCLICKMOREYOUHUI = "MoreYouhui";

	public final static String ONCLICKXIANGQING = "Details";
	public final static String ONCLICKTUIJIAN = "Wenda_tuijian";
	
	public final static String WENDAALLCARURL = "v2/question/timeline";

	/**
	 * Bare host names with no scheme and no path, unlike the full web addresses higher up.
	 */
	public final static String SHARECONTAINER1 = "motorqa-cn.example";
	public final static String SHARECONTAINER = "motorqa.example";

}
