package backend;

import static backend.Backend.m;
import static backend.Backend.refuse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/** Users, sessions, SMS codes, profile, uploads, credits and coupons. */
final class Accounts {
	static final class User {
		int uid, is_certified;
		String username = "", mobile = "", password = "", avatar = "", real_name = "", gender = "3", birthday = "",
				province = "", city = "", description = "", qq = "", email = "", invite_from = "", oauth = "";
		boolean can_change_username = true;
		Cert cert = new Cert();
		JsonObject default_car = new JsonObject();
		List<Cars.Car> cars = new ArrayList<>();
		Set<Integer> follows = new LinkedHashSet<>();
		List<Integer> partners = new ArrayList<>();
		List<Credit> credits = new ArrayList<>();
		List<Coupon> coupons = new ArrayList<>();
	}

	static final class Cert {
		int partner_id, accept_appointment;
		String company = "", title = "", company_province_name = "", brand_list = "", experience = "";
	}

	static final class Credit {
		int num;
		String log_type_readable, timeline, symbol;
	}

	static final class Coupon {
		int type, status = 1;
		String code, name, discount, ttl, business_name, bg_img;
		boolean used;
	}

	private static final class Seed {
		List<User> users;
		List<Coupon> codes;
	}

	private final Backend b;
	final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, String> sms = new HashMap<>();
	private final Set<String> usedSms = new java.util.HashSet<>();
	final Map<String, Integer> devices = new LinkedHashMap<>();
	private final Map<String, Coupon> codes = new LinkedHashMap<>();
	private final Random random = new SecureRandom();
	private int nextUid, uploads;

	Accounts(Backend b) {
		this.b = b;
		for (User u : b.load("users.json", Seed.class).users) {
			for (Cars.Car c : u.cars) {
				b.cars.fill(c, c.model_id);
			}
			if (!u.cars.isEmpty()) {
				u.default_car = Cars.json(u.cars.get(0));
			}
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, u.uid + 1);
		}
		for (Coupon c : b.load("coupons.json", Seed.class).codes) {
			codes.put(c.code.toUpperCase(), c);
		}
		b.on("v2/captcha/send_sms", this::sendSms);
		b.on("v2/user/mobile_login", r -> {
			String mobile = r.s("mobile");
			checkSms(mobile, 1, r.s("code"));
			User u = byMobile(mobile);
			if (u == null) {
				u = create("车主" + mobile.substring(mobile.length() - 4));
				u.mobile = mobile;
			}
			return login(r, u);
		});
		b.on("v2/user/login", this::passwordLogin);
		for (String provider : new String[] { "weibo", "tencent", "weixin" }) {
			b.on("cooperator/" + provider + "/oauth/login", r -> oauth(r, provider));
		}
		b.on("v2/user/set_bind_mobile", this::bindMobile);
		b.on("v2/user/device_register", r -> {
			if (r.s("token").isEmpty()) {
				throw refuse("设备标识不能为空");
			}
			devices.put(r.s("token"), r.user == null ? 0 : r.user.uid);
			return m();
		});
		b.on("v2/user/logout", r -> {
			sessions.remove(r.cookies.get("sid"));
			devices.remove(r.s("pushToken"));
			for (String c : new String[] { "uid", "username", "sid" }) {
				r.setCookies.add(c + "=; Path=/; Max-Age=0");
			}
			r.msg = "已退出登录";
			return m();
		});
		b.on("v2/user/password", this::password);
		b.on("v2/user/info", r -> m("user_info", info(r.user()), "events_url", b.baseUrl() + "web/events",
				"more_events_url", b.baseUrl() + "web/events/more", "mall_url", b.baseUrl() + "web/mall"));
		b.on("v2/user/profile", r -> {
			User u = user(r.i("uid", 0));
			return m("user_info", m("uid", u.uid, "avatar", avatar(u), "username", u.username, "description", u.description,
					"car", carName(u), "counter", counter(u), "province", u.province, "city", u.city,
					"gender", u.gender, "is_certified", u.is_certified));
		});
		b.on("v2/user/edit", this::edit);
		b.on("v2/upload/image_form", r -> upload(r, false));
		b.on("v2/upload/avatar_form", r -> upload(r, true));
		b.on("v2/user/credit_list", this::creditList);
		b.on("v2/coupon/couponList", this::couponList);
		b.on("v2/coupon/redeem", this::redeem);
	}

	String smsCode(String mobile, int type) {
		return sms.get(mobile + "#" + type);
	}

	User session(String sid) {
		Integer uid = sid == null ? null : sessions.get(sid);
		return uid == null ? null : users.get(uid);
	}

	User user(int uid) {
		User u = users.get(uid);
		if (u == null) {
			throw refuse("用户不存在");
		}
		return u;
	}

	private User byMobile(String mobile) {
		for (User u : users.values()) {
			if (!mobile.isEmpty() && mobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	private User create(String nick) {
		User u = new User();
		u.uid = nextUid++;
		u.username = nick;
		users.put(u.uid, u);
		addCredit(u, 20, "注册奖励");
		return u;
	}

	void addCredit(User u, int num, String readable) {
		Credit c = new Credit();
		c.num = Math.abs(num);
		c.symbol = num < 0 ? "-" : "+";
		c.log_type_readable = readable;
		c.timeline = Backend.now();
		u.credits.add(c);
	}

	private Object sendSms(Backend.Req r) {
		String mobile = r.s("mobile");
		int type = r.i("type", 0);
		if (!mobile.matches("1\\d{10}")) {
			throw refuse("手机号格式不正确");
		}
		if (type < 1 || type > 4) {
			throw refuse("验证码类型错误");
		}
		int digits = 4 + random.nextInt(3);
		String code = String.valueOf((int) Math.pow(10, digits - 1) + random.nextInt(9 * (int) Math.pow(10, digits - 1)));
		sms.put(mobile + "#" + type, code);
		usedSms.remove(mobile + "#" + type);
		// Unlike a real SMS service, this sends no text message: the code is only printed to
		// standard output and kept in memory, where Backend.smsCode reads it back.
		System.out.println("SMS to " + mobile + ": " + code);
		r.msg = "验证码已发送";
		return m();
	}

	void checkSms(String mobile, int type, String code) {
		String key = mobile + "#" + type;
		if (code.isEmpty() || !code.equals(sms.get(key)) || usedSms.contains(key)) {
			throw refuse("验证码错误");
		}
		usedSms.add(key);
	}

	private Object login(Backend.Req r, User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.uid);
		r.setCookies.add("uid=" + u.uid + "; Path=/");
		r.setCookies.add("username=" + URLEncoder.encode(u.username, StandardCharsets.UTF_8) + "; Path=/");
		r.setCookies.add("sid=" + sid + "; Path=/; HttpOnly");
		r.user = u;
		r.msg = "登录成功";
		return m("uid", u.uid, "username", u.username, "is_bind", !u.mobile.isEmpty(), "config", m("default_car", u.default_car));
	}

	private Object passwordLogin(Backend.Req r) {
		User u = null;
		if (!r.s("mobile").isEmpty()) {
			u = byMobile(r.s("mobile"));
		} else {
			for (User x : users.values()) {
				if (!r.s("username").isEmpty() && x.username.equals(r.s("username"))) {
					u = x;
				}
			}
		}
		if (u == null) {
			throw refuse("用户不存在");
		}
		if (r.s("password").isEmpty()) {
			throw refuse("请输入密码");
		}
		if (u.password.isEmpty() || !u.password.equalsIgnoreCase(r.s("password"))) {
			throw refuse("密码错误");
		}
		return login(r, u);
	}

	private Object oauth(Backend.Req r, String provider) {
		String token = r.s(provider.equals("weixin") ? "code" : "access_token");
		if (token.isEmpty()) {
			throw refuse("授权失败，请重试");
		}
		// A WeChat code is "openid.nonce": the exchange resolves it to the WeChat user.
		String key = provider + ":" + (provider.equals("weixin") ? token.split("\\.")[0] : token);
		for (User u : users.values()) {
			if (key.equals(u.oauth)) {
				return login(r, u);
			}
		}
		User u = create((provider.equals("weibo") ? "微博用户" : provider.equals("tencent") ? "QQ用户" : "微信用户") + nextUid);
		u.oauth = key;
		return login(r, u);
	}

	private Object bindMobile(Backend.Req r) {
		User u = r.user();
		String mobile = r.s("mobile");
		if (!mobile.matches("1\\d{10}")) {
			throw refuse("手机号格式不正确");
		}
		User other = byMobile(mobile);
		if (other != null && other != u) {
			throw refuse("该手机号已绑定其他账号");
		}
		checkSms(mobile, 4, r.s("code"));
		u.mobile = mobile;
		r.msg = "绑定成功";
		return m();
	}

	private Object password(Backend.Req r) {
		User u = r.user();
		String mobile = r.s("mobile");
		boolean bind = "bind".equals(r.s("action"));
		if (!bind && !mobile.equals(u.mobile)) {
			throw refuse("手机号与绑定手机不一致");
		}
		if (bind && byMobile(mobile) != null && byMobile(mobile) != u) {
			throw refuse("该手机号已绑定其他账号");
		}
		if (r.s("passwd").isEmpty()) {
			throw refuse("密码不能为空");
		}
		checkSms(mobile, bind ? 4 : 2, r.s("code"));
		u.password = r.s("passwd").toLowerCase();
		if (bind) {
			u.mobile = mobile;
		}
		r.msg = "密码修改成功";
		return m();
	}

	private Map<String, Object> info(User u) {
		return m("uid", u.uid, "avatar", avatar(u), "username", u.username, "car", carName(u),
				"counter", counter(u), "real_name", u.real_name, "gender", u.gender, "birthday", u.birthday,
				"province", u.province, "city", u.city, "description", u.description, "mobile", u.mobile, "qq", u.qq,
				"email", u.email, "invite_from", !u.invite_from.isEmpty(), "can_change_username", u.can_change_username,
				"is_certified", u.is_certified, "exchange_rule_url", b.baseUrl() + "web/rules/exchange",
				"credit_rule_url", b.baseUrl() + "web/rules/credit", "credit", credit(u));
	}

	private Map<String, Object> counter(User u) {
		int coupons = 0;
		for (Coupon c : u.coupons) {
			coupons += status(c) == 1 ? 1 : 0;
		}
		return m("question", b.questions.asked(u.uid).size(), "answer", b.questions.answered(u.uid).size(),
				"favorite", u.follows.size(), "msg_unread", b.questions.unread(u.uid), "coupon_count", coupons);
	}

	private Map<String, Object> credit(User u) {
		int balance = 0, earn = 0;
		for (Credit c : u.credits) {
			balance += "-".equals(c.symbol) ? -c.num : c.num;
			earn += "-".equals(c.symbol) ? 0 : c.num;
		}
		return m("balance", balance, "earn", earn);
	}

	String avatar(User u) {
		return u.avatar.isEmpty() ? b.baseUrl() + "img/avatar/" + u.uid + ".png" : u.avatar;
	}

	static String carName(User u) {
		JsonObject c = u.default_car;
		return c.has("brand_name") ? c.get("brand_name").getAsString() + " " + c.get("series_name").getAsString() : "";
	}

	Map<String, Object> cert(User u) {
		Cert c = u.cert;
		return m("company", c.company, "title", c.title, "partner_id", c.partner_id == 0 ? "" : c.partner_id,
				"website", c.partner_id == 0 ? "" : b.baseUrl() + "web/partner/" + c.partner_id + "?third_origin=app",
				"accept_appointment", c.accept_appointment, "company_province_name", c.company_province_name,
				"brand_list", c.brand_list, "experience", c.experience);
	}

	/** The user_info object of lists and answers. */
	Map<String, Object> brief(int uid) {
		User u = users.get(uid);
		Map<String, Object> info = m("uid", uid, "username", u == null ? "" : u.username,
				"avatar", u == null ? "" : avatar(u), "is_certified", u == null ? 0 : u.is_certified,
				"gender", u == null ? "3" : u.gender);
		if (u != null && u.is_certified == 1) {
			info.put("cert", cert(u));
		}
		return info;
	}

	private Object edit(Backend.Req r) {
		User u = r.user();
		if (r.has("config")) {
			JsonElement car;
			try {
				car = JsonParser.parseString(r.s("config"));
			} catch (RuntimeException e) {
				car = null;
			}
			if (car == null || !car.isJsonObject()) {
				throw refuse("车辆信息格式错误");
			}
			u.default_car = car.getAsJsonObject();
		}
		if (r.has("gender") && !r.s("gender").matches("[123]")) {
			throw refuse("性别参数错误");
		}
		for (String k : new String[] { "birthday", "gender", "city", "real_name", "qq", "email", "description" }) {
			if (r.has(k)) {
				try {
					User.class.getDeclaredField(k).set(u, r.s(k));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		if (r.has("username")) {
			String name = r.s("username");
			if (name.isEmpty()) {
				throw refuse("昵称不能为空");
			}
			if (!u.can_change_username) {
				throw refuse("昵称只能修改一次");
			}
			for (User x : users.values()) {
				if (x != u && x.username.equals(name)) {
					throw refuse("昵称已被使用");
				}
			}
			u.username = name;
			u.can_change_username = false;
			r.setCookies.add("username=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "; Path=/");
		}
		if (r.has("invite_from")) {
			String mobile = r.s("invite_from");
			User inviter = byMobile(mobile);
			if (!u.invite_from.isEmpty()) {
				throw refuse("已填写过邀请人");
			}
			if (!mobile.matches("1\\d{10}")) {
				throw refuse("请输入正确的邀请人手机号");
			}
			if (inviter == null) {
				throw refuse("邀请人不存在");
			}
			if (inviter == u) {
				throw refuse("不能填写自己的手机号");
			}
			u.invite_from = mobile;
			addCredit(inviter, 10, "邀请好友");
		}
		r.msg = "保存成功";
		return m("config_version", Backend.CONFIG_VERSION);
	}

	private Object upload(Backend.Req r, boolean avatar) {
		User u = r.user();
		byte[] data = r.files.get("filedata");
		if (data == null || data.length == 0) {
			throw refuse("请选择图片");
		}
		boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		String url = b.putBlob("upload/" + (++uploads) + (png ? ".png" : ".jpg"), data, png ? "image/png" : "image/jpeg");
		if (avatar) {
			u.avatar = url;
		}
		r.msg = "上传成功";
		return m("url", url);
	}

	private Object creditList(Backend.Req r) {
		User u = r.user();
		List<Credit> all = new ArrayList<>(u.credits);
		java.util.Collections.reverse(all);
		return m("has_next", Backend.hasNext(all, r.page(), 10), "mall_url", b.baseUrl() + "web/mall",
				"order_url", b.baseUrl() + "web/order", "credit", credit(u), "credit_list", Backend.page(all, r.page(), 10));
	}

	private static int status(Coupon c) {
		return c.status == 1 && c.ttl.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0 ? 3 : c.status;
	}

	private Object couponList(Backend.Req r) {
		List<Object> all = new ArrayList<>();
		for (Coupon c : r.user().coupons) {
			all.add(0, m("code", c.code, "status", status(c), "type", c.type, "name", c.name, "discount", c.discount,
					"ttl", c.ttl, "business_name", c.business_name, "bg_img", c.bg_img));
		}
		return m("has_next", Backend.hasNext(all, r.page(), 10), "list", Backend.page(all, r.page(), 10));
	}

	private Object redeem(Backend.Req r) {
		User u = r.user();
		String code = r.s("code").toUpperCase();
		if (code.isEmpty()) {
			throw refuse("请输入兑换码");
		}
		Coupon c = codes.get(code);
		if (c == null) {
			throw refuse("兑换码不存在");
		}
		if (c.used) {
			throw refuse("兑换码已被使用");
		}
		c.used = true;
		Coupon mine = Backend.GSON.fromJson(Backend.GSON.toJson(c), Coupon.class);
		mine.status = 1;
		u.coupons.add(mine);
		r.msg = "兑换成功";
		return m("name", c.name);
	}
}
