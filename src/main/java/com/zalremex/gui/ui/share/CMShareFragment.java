/*
 * Shows one question's detail screen. The "url" argument is sent as the qid of every request.
 * getData posts to v2/question/detail, and configData fills the header (title, asker, time, up to
 * four tags, follow label, rendered description), the answer list adapter and a footer of similar
 * questions. It also uses the returned share_url and title to set up the Umeng share platforms.
 * The description HTML is flattened by getHtmlList, parseElement and parseNext into
 * marker-delimited strings, which parceHtml and setLinkText turn back into images, text and
 * clickable links. Follow toggling, reply posting with per-answer drafts, and reloads after a
 * reply or an onCMBack callback all go through the same JSON envelope, whose error.code is 0 on
 * success.
 */
package com.zalremex.gui.ui.share;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMDetailsAdapter;
import com.zalremex.gui.adapter.CMSimilarAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.OnCmbackListener;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMLinkMode;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.mode.CarReplyItem;
import com.zalremex.gui.sharedpreference.CMDraftPreference;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.common.CMWebFragment;
import com.zalremex.gui.ui.input.CMInputContentFragment;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMListView;
import com.zalremex.gui.view.scalimage.ImagePagerView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class CMShareFragment extends BaseFragment implements OnClickListener, OnCmbackListener {

	/**
	 * Tag labels, added in initHeardView in the order tvTag1 to tvTag4; showTagViews addresses
	 * them by index 0 to 3.
	 */
	private List<TextView> views= new ArrayList<TextView>();
	private CMDetailsAdapter adapter = null;
	private LayoutInflater layoutInflater;
	/**
	 * Similar questions for the footer: configData stores each question's qid as uid and its title
	 * as username.
	 */
	private List<CarReplyItem> carReplyItemsFooter = null;
	private Context context;
	/**
	 * Value of the "url" argument. It is posted as qid in every request, passed on to the input
	 * fragment, and used as the draft key when a reply has no aid.
	 */
	private String url;
	/**
	 * Root view, kept across onCreateView calls so the inflated header, footer and loaded data
	 * survive the fragment's view being recreated.
	 */
	private View view;
	private ListView listView;
	private TextView tvTime, tvCarTitle, tvTag4, tvTag3, tvTag2, tvTag1, tvTitle, btGuanzhu;
	private View diandianView;
	/**
	 * Guard that keeps a second detail request from starting while one is in flight; its accessors
	 * are synchronized.
	 */
	private boolean isLoading = false;
	private int indexPage = 0;
	private List<CarItem> carItems;
	/**
	 * Set to 10 after a successful reply or an onCMBack reload; read only by delMsg.
	 */
	private int isDel =0;
	private LinearLayout llContent;
	private CMLoginPreference preference;
	private CMDraftPreference draftPreference;
	private CMListView cmListViewFooter;
	private View viewFooter;
	private BaseFragment fragment =null;
	 /**
	  * Filled from the question JSON in configData and read by the platform setup, so
	  * configPlatforms has to run after they are assigned.
	  */
	 private String share_url,shareTitle;
	/**
	 * Share service for this screen; configPlatforms registers handlers and content on it, and the
	 * ivShare button opens its panel.
	 */
	public final UMSocialService mController = UMServiceFactory.getUMSocialService("SHARRDESCRIPTOR");
	/**
	 * Key under which the reply draft is cleared: the answer's aid when there is one, otherwise
	 * the question's url/qid.
	 */
	private String draftId = null;
	
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public synchronized boolean isLoading() {
		return isLoading;
	}
	
	public CMShareFragment() {
		if(fragment !=null){
			fragment =null;
		}
	}
	
	public CMShareFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Context and inflater are captured here because onCreate runs before onCreateView, and
		 // initHeardView and parceHtml inflate with layoutInflater.
		 context = getActivity();
		 layoutInflater = LayoutInflater.from(context);
		// Precondition: the fragment must carry arguments containing "url"; without arguments,
		// getArguments() is null and this line throws.
		url = getArguments().getString("url");
		preference = new CMLoginPreference(context);
		draftPreference =new CMDraftPreference(context);
		
	}
	
	/**
	 * Called from configData on every successful detail load, so handlers and share content are
	 * registered again on each reload using the latest shareTitle and share_url.
	 */
	private void configPlatforms() {
		addSinaPlatform();
		addQQQZonePlatform();
		addWXPlatform();
		// 设置平台显示顺序
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
				SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT);
	}
	
	private void addSinaPlatform() {
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		SinaShareContent shareContent = new SinaShareContent();
		shareContent.setTitle(shareTitle);
		shareContent.setShareContent(shareTitle + share_url);
		mController.setShareMedia(shareContent);
	}
	
	/**
	 * Registers separate WeChat friend and moments handlers with the same credentials; both
	 * contents reuse one launcher-icon image and point at share_url.
	 */
	private void addWXPlatform() {
		String appId = "WX_APP_ID_PLACEHOLDER";
		String appSecret = "WX_APP_SECRET_PLACEHOLDER";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// 设置分享文字
		weixinContent.setTitle(shareTitle);
		// The body text is a single space; the title and target URL carry the question to the
		// recipient.
		weixinContent.setShareContent(" ");
		weixinContent.setTargetUrl(share_url);
		// 设置分享图片
		UMImage image = new UMImage(context, R.drawable.ic_launcher);
		weixinContent.setShareImage(image);
		mController.setShareMedia(weixinContent);

		// 设置微信朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareContent(" ");
		// 设置图片
		circleMedia.setShareImage(image);
		circleMedia.setTargetUrl(share_url);
		mController.setShareMedia(circleMedia);
	}
	
	private void addQQQZonePlatform() {
		String appId = "QQ_APP_ID_PLACEHOLDER";
		String appKey = "QQ_APP_KEY_PLACEHOLDER";
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(), appId, appKey);
		// The QQ handler's own target URL is a fixed Umeng page, while the QQ and QZone share
		// contents below point at share_url.
		qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
		qqSsoHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(getActivity(), appId, appKey);
		qZoneSsoHandler.addToSocialSDK();

		// 设置QQ分享内容
		QQShareContent qqShareContent = new QQShareContent();
		
			qqShareContent.setTitle(shareTitle);
			qqShareContent.setShareContent(" ");
			// 设置分享图片
				qqShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		qqShareContent.setTargetUrl(share_url);
		mController.setShareMedia(qqShareContent);

		// 设置QQ空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
			qzone.setTargetUrl(share_url);
			qzone.setShareContent(" ");
			qzone.setTitle(shareTitle);
			UMImage image = new UMImage(context, R.drawable.ic_launcher);
			qzone.setShareImage(image);
	
		mController.setShareMedia(qzone);
	}
	
	/**
	 * On the first call this inflates, wires and fetches. Later calls reuse the cached view and
	 * detach it from its previous parent first, because adding a View that still has a parent
	 * throws IllegalStateException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.cm_details_share, null);
			initView(view);
			getData();
		} else {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		return view;
	}
	
	@Override
	public void onResume() {
		CMLog.i("TAG", "====onResume ======");
		MobclickAgent.onPageStart("Details"); // 统计页面
		// Registers this fragment as MainActivity's mContent on every resume, including a return
		// from the input or login screens.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true,0);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		CMLog.i("TAG", "====onPause ======");
		MobclickAgent.onPageEnd("Details");
		super.onPause();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivABack:
			// The draft is cleared before the back stack is popped, so leaving the screen by this
			// button discards any unsent reply text.
			clearDraft();
			getFragmentManager().popBackStack();
			break;
		
		case R.id.ivShare:
			MobclickAgent.onEvent(context, "Share");
			mController.openShare(getActivity(), false);
			break;
		case R.id.btAnswer:
			// Without a stored login uid, the login fragment opens with this fragment as its
			// callback target; otherwise the reply input opens with blank name, uid and aid for a
			// reply to the question itself.
			if(Util.isEmpty(preference.getLoginUid())){
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}else {
				showHuifuDialog(" "," "," ");
			}
			break;
		case R.id.btGuanzhu:
			// 关注
			guanZhu();
			break;
		default:
			break;
		}
	}
	public void clearDraft(){
		draftPreference.clearDraft();
		delMsg();
	}
	private void delMsg(){
		if(isDel ==0){
			
		}
	}
	
	private void guanZhu() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			String postuRL;
			// The label alone chooses the endpoint: if it shows the guanzhu string, follow is
			// posted, and on success configData(…, 1) switches the label to guanzhued; any other
			// label posts unfollow.
			if(btGuanzhu.getText().equals(getString(R.string.guanzhu))){
				postuRL = "v2/question/follow";
			}else{
				postuRL ="v2/question/unfollow";
			}
			
			params.put("qid", url);
			showDialog(context);// 显示对话框
			CMHttpClient.getInstance().post(postuRL, params, new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								// The dialog is dismissed before parsing so a JSON exception,
								// which is only printed here, does not leave it on screen.
								dismissDialog();
								configData(new String(responseBody),1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								Throwable error) {
							super.onFailure(statusCode, headers, responseBody, error);
							dismissDialog();
						}
					});
		}
	}
	private void getData() {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			// The loading flag keeps detail requests from overlapping. The sent pageNum is always
			// 1, since every call, including reloads after a reply, loads the detail from the
			// start.
			if (!isLoading()) {
				indexPage = 1;
				setLoading(true);
				showDialog(context);// 显示对话框
				RequestParams params = new RequestParams();
				params.put("qid", url);
				params.put("pageNum", indexPage);
				CMLog.i("TAG", "======params===="+	params.toString());	
				CMHttpClient.getInstance().post("v2/question/detail", params, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// The flag is cleared before parsing, so a malformed response that
							// throws inside configData does not block later reloads.
							setLoading(false);
							dismissDialog();
							configData(new String(responseBody));
						} catch (Exception e) {
							e.printStackTrace();
							CMLog.i("TAG", "=====Exception===="+ e.getLocalizedMessage());	
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						setLoading(false);
						dismissDialog();
					}
				});
			}
		}
	}

	// 解析首次进来数据
	private void configData(String result) throws Exception{
		// The list is cleared in place rather than replaced because the adapter created below
		// keeps this same list, and notifyDataSetChanged relies on that shared reference.
		if(null ==carItems){
			carItems = new ArrayList<CarItem>();
		}else {
			carItems.clear();
		}
		CMLog.i("TAG","======XIANGQING===="+ "RESUTL=======" +result);	
		
		JSONObject jsonObject1 = new JSONObject(result);
		// Every response carries error.code. A non-zero code shows error.msg, and code 9930101
		// additionally opens the login screen.
		JSONObject object1 = jsonObject1.getJSONObject("error");
		int code = object1.getInt("code");
		if(code==0){
			JSONObject config =jsonObject1.getJSONObject("data");
			// In the detail response config_version sits inside "data"; the follow response read
			// by the two-argument configData carries it in a top-level "config" object.
			int v= config.getInt("config_version");
			getConfigData(v);
			
			JSONObject jsonObject = jsonObject1.getJSONObject("data");
			JSONObject objectQuestion = jsonObject.getJSONObject("question");
			String aid = objectQuestion.getString("qid");
			share_url =objectQuestion.getString("share_url");
			shareTitle =objectQuestion.getString("title");
			
			configPlatforms();
			String description ="";
			// Only a question that has a description is re-rendered. Entities are decoded, the
			// text is wrapped in <p> when no <p> is present (getHtmlList reads only <p> elements),
			// and newlines become <br>, e.g. "hi\nthere" becomes "<p>hi<br>there</p>".
			if(objectQuestion.has("description")){
			
			description=objectQuestion.getString("description");
 
			description = delWithSpecialString(description);
			if(!description.contains("<p>")){
				 description = "<p>"+description +"</p>";
			}
		    description = description.replaceAll("\n", "<br>");
			parceHtml(description);
			}
			
			List<String> carInfos = new ArrayList<String>();
			
			JSONArray jsonArray = objectQuestion.getJSONArray("tags");
			for (int m = 0; m < jsonArray.length(); m++) {
				carInfos.add(jsonArray.get(m).toString());
			}
			Drawable drawable;
			// is_followed 0 shows the follow label with the add icon; any other value shows the
			// followed label with no icon.
			if(objectQuestion.getInt("is_followed")==0){
				drawable = getResources().getDrawable(R.drawable.add_details);
				// setCompoundDrawables draws a drawable only within its bounds, so the intrinsic
				// size is set first or the icon would not appear.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				btGuanzhu.setText(getString(R.string.guanzhu));
				btGuanzhu.setCompoundDrawables(drawable, null, null, null);
			}else{
				btGuanzhu.setText(getString(R.string.guanzhued));
				btGuanzhu.setCompoundDrawables(null, null, null, null);
			}
			
			tvCarTitle.setText(shareTitle);
			JSONObject objectUserddd = objectQuestion.getJSONObject("user_info");
			
			tvTitle.setText(objectUserddd.getString("username")+ "提问");
			// An asker uid of 0 shows a blank time instead of the formatted timeline.
			if(Integer.parseInt(""+objectUserddd.getInt("uid")) ==0){
				tvTime.setText(" ");
			}else{
				tvTime.setText(Util.getDetailsFormatString(objectQuestion.getString("timeline")));
			}
			showTagViews(carInfos);
			JSONArray arrayAnswer = objectQuestion.getJSONArray("answer_list");
			int sizeAnswer = arrayAnswer.length();  
			if(sizeAnswer>0){
				for (int i = 0; i < sizeAnswer; i++) {
					CMAnswer cmAnswer = new CMAnswer();
					cmAnswer.setAid(aid);
					  JSONObject object =arrayAnswer.getJSONObject(i);
					  JSONObject objectUser =object.getJSONObject("user_info");
					  String userID = ""+ objectUser.getInt("uid");
					  cmAnswer.setAid(object.getString("aid"));
					  cmAnswer.setId(userID);
					  cmAnswer.setContent(object.getString("content"));
					  cmAnswer.setTime(Util.getDetailsFormatString(object.getString("timeline")));
					  cmAnswer.setUrl(objectUser.getString("avatar"));
					  // A missing or empty gender gives sex index 1; otherwise the string is
					  // parsed as an int, and a non-numeric value throws out of configData to the
					  // caller's catch.
					  String gender =null;
					  if(objectUser.has("gender")){
						  gender =objectUser.getString("gender");
					  }
					  if(Util.isEmpty(gender)){
						  cmAnswer.setSexIndex(1);
					  }else{
						  cmAnswer.setSexIndex(Integer.parseInt(gender));
					  }
					  String is_certified ="";
					  if(objectUser.has("is_certified")){
						  is_certified=objectUser.getString("is_certified");
					  }
					  if(Util.isEmpty(is_certified)){
						  cmAnswer.setCertifidIndicate(0);
					  }else{
						  int certified = Integer.parseInt(is_certified);
						  cmAnswer.setCertifidIndicate(certified);
						  // For certified users the label joins company and title with two spaces,
						  // e.g. "Acme" and "Engineer" give "Acme  Engineer", "Acme" alone gives
						  // "Acme  ", and both empty give " ". The cert website becomes the
						  // partner URL.
						  if(certified ==1){
							  String company = objectUser.getJSONObject("cert").getString("company");
							  String certTitle =objectUser.getJSONObject("cert").getString("title");
							  String certContent;
							  if(Util.isEmpty(company)){
								  if(Util.isEmpty(certTitle)){
									  certContent =" ";
								  }else {
									  certContent = certTitle+"  ";
								  }
							  }else{
								  if(Util.isEmpty(certTitle)){
									  certContent = company + "  ";
								  }else {
									  certContent = company + "  " + certTitle;
								  }
							  }
							  cmAnswer.setCertifiContent(certContent);
							  cmAnswer.setPartenerUrl(objectUser.getJSONObject("cert").getString("website"));
						  }
					  }
					  
					  cmAnswer.setName(objectUser.getString("username"));
					  JSONArray arrayReplyList =object.getJSONArray("reply_list");
					  int sizeReplyList = arrayReplyList.length();
					  
					  List<CarReplyItem> items =new ArrayList<CarReplyItem>() ;
					  // Replies with an empty username are skipped, and so are replies whose uid
					  // equals the answer author's uid; both uids are compared as ints.
					  for (int j = 0; j < sizeReplyList; j++) {
						  JSONObject object2 = arrayReplyList.getJSONObject(j);
						  CarReplyItem carReplyItem = new CarReplyItem();
						  String replyUid = ""+ object2.getInt("uid");
						  String userName =  object2.getString("username");
						  if(!Util.isEmpty(userName)){
							
							  if(Integer.parseInt(userID) ==Integer.parseInt(replyUid)){
								  
							  }else{
							     carReplyItem.setUid(replyUid);
							     carReplyItem.setUsername(userName);
								 items.add(carReplyItem);
							  }
						  }
						}
					  cmAnswer.setListReply(items);
					 // The answer's voted value is stored through setClose.
					 cmAnswer.setClose( object.getInt("voted"));
					  carItems.add(cmAnswer);
				}
			}
			
			
			// The footer list is rebuilt on every load. Each similar question's qid is stored as
			// uid and its title as username for CMSimilarAdapter.
			if(null ==carReplyItemsFooter){
				carReplyItemsFooter = new ArrayList<CarReplyItem>();
			}else {
				carReplyItemsFooter.clear();
			}
			JSONArray array = jsonObject.getJSONArray("similar");
			for (int i = 0; i < array.length(); i++) {
				 CarReplyItem item = new CarReplyItem();
				JSONObject object = array.getJSONObject(i);
				item.setUid(""+object.getInt("qid"));
				item.setUsername(object.getString("title"));
				carReplyItemsFooter.add(item);
			}
			
			// The first parse creates the adapter around carItems; later parses only notify,
			// because the list contents were already replaced in place.
			if( null ==adapter){
				adapter = new CMDetailsAdapter(context, carItems,this);
				listView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
			
			// The footer with similar questions is attached once, when the "similar" array is
			// non-empty.
			if(carReplyItemsFooter.size()>0){
				cmListViewFooter.setAdapter(new CMSimilarAdapter(context, carReplyItemsFooter));
				if(listView.getFooterViewsCount()==0){
					listView.addFooterView(viewFooter);
				}
			}
		
		}else{
			showToast(context, object1.getString("msg"));
			// Code 9930101 additionally routes to the login fragment, with this fragment as the
			// callback target.
			if(code ==9930101){
				//跳转到登陆界面
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
		
	}
	
	/**
	 * Each flattened segment from getHtmlList becomes one cm_question_details row: an image before
	 * the text, a text view, and an image after it. A row is added only when its segment is
	 * non-empty after entity decoding. If the description yields no segments, llContent is hidden
	 * and keeps its old children.
	 */
	private void parceHtml(String description) {
		
		List<String> htmlList = getHtmlList(description);
		int size11 = htmlList.size();
		if(size11>0){
			llContent.setVisibility(View.VISIBLE);
			llContent.removeAllViews();
			for (int i = 0; i < size11; i++) {
				View viewDetails = layoutInflater.inflate(R.layout.cm_question_details,null);
				ImageView  ivImageViewBefore = (ImageView) viewDetails.findViewById(R.id.ivImageViewBefore);
				ivImageViewBefore.setVisibility(View.GONE);
				TextView  textView = (TextView) viewDetails.findViewById(R.id.tvDesc);
				textView.setVisibility(View.GONE);
				ImageView  ivImageViewAfter = (ImageView) viewDetails.findViewById(R.id.ivImageViewAfter);
				ivImageViewAfter.setVisibility(View.GONE);
				
				String content =htmlList.get(i);
				 content = delWithSpecialString(content);
				if(!Util.isEmpty(content)){
					// Segments end with the segment marker, and Java's split drops trailing empty
					// strings. So "a.jpg" plus the marker splits into one piece; an image entry
					// from parseNext, which has a marker on both sides, yields an empty first
					// piece that is skipped.
					String[] pieces = content.split("TONYTONYTONY");
					boolean isFirstImage =true;
					int size = pieces.length;
					
					for (int j = 0; j < pieces.length; j++) {
						String contentHtml = pieces[j];
						CMLog.i("TAG","--------adasd-----"+contentHtml);	
						if(!Util.isEmpty(contentHtml)){
							// A piece counts as an image if it contains any of these extensions
							// anywhere in its text; everything else takes the text path.
							if(contentHtml.contains("jpg")||contentHtml.contains("png")||contentHtml.contains("jpeg")||contentHtml.contains("gif")){
								String imageUrl;
								// picUrl is final so each click listener opens the image URL that
								// was current when the listener was set.
								final String picUrl ;
								// Images met before any text in the row go to the upper image
								// view, each one replacing the last. After the first text piece,
								// images go to the lower view instead.
								if(isFirstImage){
										imageUrl = Util.getStrongImageUrl(contentHtml);
										picUrl  =imageUrl;
									ivImageViewBefore.setVisibility(View.VISIBLE);
									ImageLoader.getInstance().displayImage(imageUrl, ivImageViewBefore);
									ivImageViewBefore.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											showTupian(picUrl);
										}
									});
									
								}else{
									imageUrl = Util.getStrongImageUrl(contentHtml);
									
									 picUrl  =imageUrl;
									ImageLoader.getInstance().displayImage(imageUrl, ivImageViewAfter);
									ivImageViewAfter.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											showTupian(picUrl);
										}
									});
									ivImageViewAfter.setVisibility(View.VISIBLE);
								}
								
							}else{
								// A text piece hides the upper image, so that image stays visible
								// only in rows with no text piece.
								ivImageViewBefore.setVisibility(View.GONE);
								isFirstImage =false;
								String textx = textView.getText().toString();
								
								if(Util.isEmpty(textx)){
									// Only when the piece contains the link terminator marker does
									// it go through setLinkText, and only when it is the last
									// piece; an earlier piece is set as raw text.
									if(contentHtml.contains("A2fW2Fff")){
										if(j ==size-1){
											
											setLinkText(textView, contentHtml);
											
										
										} else{
											textView.setText(contentHtml);	
										}
										
									}else{
										// The last piece is appended to the text gathered so far
										// and rendered, through setLinkText if the combined text
										// contains the link marker, otherwise as HTML with
										// newlines turned back into <br>. Earlier pieces add a
										// newline for <br> content or are appended raw.
										if(j ==size-1){
											 String shownText = textView.getText()+contentHtml;
											 if(shownText.contains("A2fW2Fff")){
												 setLinkText(textView, shownText);
											 }else{
												 textView.setText(Html.fromHtml(shownText.replace("\n", "<br>")));
											 }
											}else{
												if(contentHtml.contains("<br>")){
													textx =textx+"\n";
												}else{
													textx =textx+contentHtml;
												}
												textView.setText(textx);
											}
									}
								}else{
									if(j ==size-1){
										 String shownText = textView.getText()+contentHtml;
										 if(shownText.contains("A2fW2Fff")){
											 setLinkText(textView, shownText);
										 }else{
											 textView.setText(Html.fromHtml(shownText.replace("\n", "<br>")));
										 }
									}else{
										if(contentHtml.contains("<br>")){
											textx =textx+"\n";
										}else{
											textx =textx+contentHtml;
										}
										textView.setText(textx);
									}
								}
								textView.setVisibility(View.VISIBLE);
							}
						}
					
					}
					llContent.addView(viewDetails);
				}
				
			}
		}else{
			llContent.setVisibility(View.GONE);
			
		}
		}
	
	/**
	 * Decodes five HTML entities in a fixed order. Because &quot; is replaced before &amp;, the
	 * text "&amp;quot;" ends up as "&quot;" rather than a quote character. Reordering these
	 * replacements changes the output for such double-escaped input.
	 */
	private String delWithSpecialString(String description) {
		if(description.contains("&quot;")){
			description = description.replace("&quot;","\"");
		}
		if(description.contains("&amp;")){
			description = description.replace("&amp;","&");
		}
		if(description.contains("&lt;")){
			description = description.replace("&lt;","<");
		}
		if(description.contains("&gt;")){
			description = description.replace("&gt;",">");
		}
		
		if(description.contains("&nbsp;")){
			description = description.replace("&nbsp;"," ");
		}
		
		return description;
	}
	
	private void setLinkText(TextView textView, String textx) {
		String adada[] = textx.split("A2fW2Fff");
		List<CMLinkMode> showTextAll = new ArrayList<CMLinkMode>();
		 String showTextzZz =new String();
		 for (String text : adada) {
			
			 final  String[] parts = text.split("RJEJEJAJEJQ2JJ");
			CMLinkMode cmLinkMode = new CMLinkMode();
			String link ,showText ;
			if(parts.length==1){
			    link =parts[0];
			    if(link.contains("<br>")){
			    link   = link.replace("<br>", "\n");
			    }
			    showText =link;
			}else{
				 link =parts[0];
				    if(link.contains("<br>")){
				    link   = link.replace("<br>", "\n");
				    }
				 showText =parts[1];
				 if(showText.contains("<br>")){
					showText =  showText.replace("<br>", "\n");
					    }
			}
			
			if(!Util.isEmpty(showText)){
				showTextzZz =showTextzZz+showText;
				cmLinkMode.setLink(link);
				cmLinkMode.setName(showText);
				showTextAll.add(cmLinkMode);
			}
		}
		 // <strong> is removed from the displayed text and each </strong> becomes a space.
		 if( showTextzZz.contains("<strong>")){
			 showTextzZz = showTextzZz.replace("<strong>", "");
			 showTextzZz = showTextzZz.replace("</strong>", " ");
		 }
		SpannableString spannableString= new SpannableString(showTextzZz);
				
				int length =0;
				
				for (int i = 0; i < showTextAll.size(); i++) {
					CMLinkMode mode =  showTextAll.get(i);
					String link = mode.getLink();
					String name =  mode.getName();
					if(name.contains("<strong>")){
						 int indexLast = name.indexOf("</strong>");
						 // 8 is the length of "<strong>", so the substring keeps only the text
						 // between the opening and closing tags.
						 name = name.substring(8, indexLast);
						 spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
					// Spans are laid end to end: each one starts where the previous label ended,
					// tracked by length.
					spannableString.setSpan(new MyURLSpan(link), length, length+ name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					length =length + name.length();
				}
			
				
				// LinkMovementMethod is what routes taps on the text view to the ClickableSpan
				// instances.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(spannableString);
	}
	
	 /**
	  * Clickable span that opens the stored URL in CMWebFragment, passed under the "url" argument,
	  * when the host context is MainActivity.
	  */
	 private  class MyURLSpan extends ClickableSpan {
		  
         //网址 

         private String mUrl; 
  
         public MyURLSpan(String url) { 
        	
                 mUrl = url; 
         } 
  
         //对点击区域进行处理
         
         @Override 
         public void onClick(View widget) { 
                 //跳转到网页

        	 if (context instanceof MainActivity) {
        		 CMWebFragment fragment = CMWebFragment.getInstance();
        		 Bundle bundle  =new Bundle();
        		 bundle.putString("url", mUrl);
        		 fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
         } 
 }


	
	/**
	 * Newlines become <br/> before parsing. Only the direct children of <p> elements are
	 * flattened, so content outside any <p> produces no segment.
	 */
	private List<String> getHtmlList(String description) {
		String s = description.replaceAll("\n", "<br/>");
		List<String> list = new ArrayList<String>();
		Document document = Jsoup.parse(s);
		Elements elements = document.getElementsByTag("p");
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Element element = elements.get(i);
			parseElement(element,list);
		}
		return list;
	}

	/**
	 * Each child node of the <p> becomes at most one list entry. A node with src adds its src plus
	 * the segment marker. A node with href adds "href plus a space", the link/text separator, a
	 * fixed label and the link terminator. Text containing "strong" is handed to parseNext, a bare
	 * "<br>" is dropped, an empty text adds a space plus the marker, and any other node adds its
	 * outer HTML plus the marker.
	 */
	protected void parseElement(Element element,List<String> list) {
		int nodesize = element.childNodeSize();
		CMLog.i("TAG","====ELEMENT-----"+ element.toString());
		for (int i = 0; i < nodesize; i++) {
			StringBuilder builder = new StringBuilder();
			boolean isText=false;
			Node element3 = element.childNode(i);
			if(element3.hasAttr("src")){
				builder.append(element3.attr("src")).append("TONYTONYTONY");
				list.add(builder.toString());
			}else{
				isText=true;
				if(element3.hasAttr("href")){
					isText=false;
					String link =element3.attr("href")+ " ";
					// Stripping these attributes leaves the anchor's outer HTML, which only
					// decides whether the fixed 网页链接 label or a bare link entry is used.
					String linkText = element3.removeAttr("href").removeAttr("target").removeAttr("title").toString();
					if(Util.isEmpty(linkText)){
						builder.append(link).append("TONYTONYTONY");
					}else{
						int index = linkText.lastIndexOf("<");
						linkText.substring(3, index);
						linkText = "网页链接";
						builder.append(link).append("RJEJEJAJEJQ2JJ").append(linkText).append("A2fW2Fff");
					}
				}else{
					if(isText){
						isText =true;
					}
				}
			 if(isText){
				String text = element3.toString();
				if(Util.isEmpty(text)){
					builder.append(" ").append("TONYTONYTONY");
					list.add(builder.toString());
				}else{
					if(text.contains("strong")){
						parseNext(text,list);
					}else{
						if(text.equals("<br>")){
						   
						}else {
							builder.append(text).append("TONYTONYTONY");
							list.add(builder.toString());
						}
					}
				}
			   }else {
				   // Link entries end with the link terminator instead of the segment marker,
				   // which is how parceHtml sends them to setLinkText.
				   list.add(builder.toString());
				}
			}
		}
	}
	

	/**
	 * Re-parses a fragment that contains "strong" and flattens the children of every <strong>
	 * element. Text is wrapped back in <strong> tags, images get the segment marker on both sides,
	 * and links carry a bold fixed label. If the word appears without a <strong> element, no
	 * entries are added. A <br> child adds an empty entry, which parceHtml skips.
	 */
	private void parseNext(String textContent, List<String> list) {
		 Document document = Jsoup.parse(textContent);
		 Elements elements = document.getElementsByTag("strong");
		 for (int j = 0; j < elements.size(); j++) {
			boolean isText;
			Element element = elements.get(j);
			Node element2 ;
			int nodesize = element.childNodeSize();
			for (int i = 0; i < nodesize; i++) {
				StringBuilder builder = new StringBuilder();
				isText =true;
				 element2 = element.childNode(i);
				if(element2.hasAttr("src")){
					isText =false;
					builder.append("TONYTONYTONY").append(element2.attr("src")).append("TONYTONYTONY");
				}
				if(element2.hasAttr("href")){
					isText =false;
					String link =element2.attr("href");
					String linkText = element2.removeAttr("href").removeAttr("target").removeAttr("title").toString();
					if(Util.isEmpty(linkText)){
						builder.append(link).append("TONYTONYTONY");
					}else{
						int index = linkText.lastIndexOf("<");
						linkText.substring(3, index);
						linkText = "网页链接";
						builder.append(link).append("RJEJEJAJEJQ2JJ").append("<strong>").append(linkText).append("</strong>").append("A2fW2Fff");
						}
				}else {
					if(isText){
						isText =true;
					}
				}
				if(isText){
					String text = element2.toString();
					if(Util.isEmpty(text)){
						builder.append(" ").append("TONYTONYTONY");
					}else{
						if(text.equals("<br>")){}else {
							builder.append("<strong>").append(text).append("</strong>").append("TONYTONYTONY");
						}
					}
				}
				list.add(builder.toString());
			}
		}
	}
	
	/**
	 * listView must be assigned before initHeardView, which adds the header to it. The header is
	 * added before any adapter is set, which older ListView versions require.
	 */
	private void initView(View view) {
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		listView = (ListView) view.findViewById(R.id.lvAnswers);
		view.findViewById(R.id.ivABack).setOnClickListener(this);
		view.findViewById(R.id.ivShare).setOnClickListener(this);
		initHeardView();
		initFooterView();
	}
	
	protected void initFooterView() {
		// The footer is inflated here but attached only when a load returns similar questions.
		viewFooter = LayoutInflater.from(context).inflate(R.layout.cm_details_footer,null);
		cmListViewFooter = (CMListView) viewFooter.findViewById(R.id.cmListView);
	}
	
	private void initHeardView() {
		View view = layoutInflater.inflate(R.layout.cm_details_header, null);
		llContent = (LinearLayout) view.findViewById(R.id.llContent);

		btGuanzhu = (TextView) view.findViewById(R.id.btGuanzhu);
		btGuanzhu.setOnClickListener(this);
		view.findViewById(R.id.btAnswer).setOnClickListener(this);

		diandianView = view.findViewById(R.id.diandianView);
		tvTag1 = (TextView) view.findViewById(R.id.tvTag1);
		tvTag2 = (TextView) view.findViewById(R.id.tvTag2);
		tvTag3 = (TextView) view.findViewById(R.id.tvTag3);
		tvTag4 = (TextView) view.findViewById(R.id.tvTag4);
		
		views.add(tvTag1);
		views.add(tvTag2);
		views.add(tvTag3);
		views.add(tvTag4);
		
		tvCarTitle = (TextView) view.findViewById(R.id.tvCarTitle);
		tvTime = (TextView) view.findViewById(R.id.tvTime);
		listView.addHeaderView(view);
	}
	
	/**
	 * At most four tags are shown and any extra are ignored; e.g. two tags show tvTag1 and tvTag2
	 * and hide the other two. diandianView is hidden when there are no tags.
	 */
	private void showTagViews(List<String> infos) {
		int count = infos.size();
		if(count ==0){
			diandianView.setVisibility(View.GONE);	
		}else {
			diandianView.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < 4; i++) {
			if (i < count) {
				views.get(i).setVisibility(View.VISIBLE);
				views.get(i).setText(infos.get(i));
			}else{
				views.get(i).setVisibility(View.GONE);
				
			}
		}
	}
	
	private void configData(String result,int index) throws Exception {
		// Handles the follow/unfollow response. Version checks come from the top-level "config"
		// object, and index 1 flips the current label rather than reading a followed state from
		// the response.
		JSONObject jsonObject = new JSONObject(result);
		JSONObject object1 = jsonObject.getJSONObject("error");
		int code = object1.getInt("code");
		if(code==0){
			JSONObject config =jsonObject.getJSONObject("config");
			int v= config.getInt("config_version");
			getConfigData(v);
			int v2 =config.getInt("offline_version");
			getOffLineata(v2);
			if(index==1){
				Drawable drawable ;
				drawable = getResources().getDrawable(R.drawable.add_details);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				if(btGuanzhu.getText().equals(getString(R.string.guanzhu))){
					btGuanzhu.setText(getString(R.string.guanzhued));
					btGuanzhu.setCompoundDrawables(null, null, null, null);
				}else{
					btGuanzhu.setText(getString(R.string.guanzhu));
					btGuanzhu.setCompoundDrawables(drawable, null, null, null);
				}
			}
		}else{
			showToast(context, jsonObject.getJSONObject("error").getString("msg"));
			if(code ==9930101){
				//跳转到登陆界面
				if (context instanceof MainActivity) {
					CMLoginFragment fragment = CMLoginFragment.getInstance(this);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		}
	}
	
	
	private void getOffLineata(int code) {
		// Starts the offline service when the stored offline version differs from the server's;
		// the stored version is not updated here.
		int version = preference.getGloaleOffLineVersion();
		
		if(version !=code){
			MainActivity.getInstance().startOffLineService(code,url);
		}
	
		
	}

	//获取系统配置
		protected void getConfigData(final int code) {
			// Requests v2/config/system only when the stored config version differs. It stores the
			// version with the whole response only when that response's error.code is 0; JSON
			// errors are just printed.
			int version= preference.getGloaleConfigVersion();
			if(version !=code){
				RequestParams params = new RequestParams();
				CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody)); 
							JSONObject object1 =jsonObject.getJSONObject("error");
							int co1de = object1.getInt("code");
							if(co1de ==0){
								preference.setGloaleConfig(code, jsonObject.toString());
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		
	/**
	 * Creates an instance whose fragment field stays null.
	 */
	public static CMShareFragment getInstance() {
		return new CMShareFragment();
	}
	
	public void showHuifuDialog(String name,String uid,String aid) {
			if (context instanceof MainActivity) {
				// The input fragment receives this fragment as its callback. draftId is keyed by
				// the answer's aid when replying to an answer and by the question's url/qid
				// otherwise, matching the key postHuiFu clears.
				CMInputContentFragment fragment = CMInputContentFragment.getInstance(this);
				Bundle bundle=new Bundle();
				bundle.putString("name", name);
				bundle.putString("uid", uid);
				bundle.putString("aid", aid);
				bundle.putString("url", url);
				
				if (Util.isEmpty(aid)) {
					draftId = url;
				} else {
					draftId = aid;
				}
				
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
	}
	
	
	
	public void postHuiFu(String content,String name,String uid,String aid) {
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, context.getResources().getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
		} else {
			showDialog(context);// 显示对话框
			RequestParams params = new RequestParams();
			
			params.put("content", content);
			params.put("qid", url);
			// reply_list is sent only when a target uid is given, while aid is always sent, even
			// when it is empty.
			if(!Util.isEmpty(uid)){
				params.put("reply_list", uid);
			}
			params.put("aid", aid);

			if(Util.isEmpty(aid)){
				draftId = url;
			}else{
				draftId = aid;
			}
			
			
			CMHttpClient.getInstance().post("v2/question/reply", params, new CMHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								// The draft is cleared as soon as the HTTP call succeeds, before
								// the response's error.code is checked.
								draftPreference.setDraft(draftId, null);
								dismissDialog();
								configHuifuData(new String(responseBody));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								Throwable error) {
							CMLog.i("TAG", "=======configHuifuData====Throwable===="+ error.getLocalizedMessage());
							super.onFailure(statusCode, headers, responseBody, error);
							dismissDialog();
						}
					});
		}
	}
	//显示图片
	private void showTupian(String contentHtml) {
		 // Wraps the single tapped URL in a one-item list for ImagePagerView.
		 List<String> imageUrlList = new ArrayList<String>();
		 imageUrlList.add(contentHtml);
		 ImagePagerView imagePagerView = new ImagePagerView(context, imageUrlList);
		 imagePagerView.show();
	}
	
	private void configHuifuData(String result) throws Exception{
		CMLog.i("TAG","=======configHuifuData========"+ result);
		JSONObject jsonObject = new JSONObject(result);
		JSONObject object1 = jsonObject.getJSONObject("error");
		int code = object1.getInt("code");
		// A successful reply reloads the whole detail through getData; carItems is emptied first
		// so the reload starts from an empty answer list.
		if(code==0){
			isDel=10;
			carItems.clear();
			getData();
		}else{
			showToast(context, jsonObject.getJSONObject("error").getString("msg"));
		}
	}
	
	public static CMShareFragment getInstance(BaseFragment fragment) {
		return new CMShareFragment(fragment);
	}
	@Override
	public void onCMBack(Bundle bundle) {
		isDel=10;
		carItems.clear();
		getData();
	
	}
	
}
