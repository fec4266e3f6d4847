package backend;

import static backend.Backend.m;
import static backend.Backend.refuse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 4S shops, the user's shops, bookings and their reviews, the booking choosers and the service page. */
final class Partners {
	static final class Partner {
		int partner_id, vendor_id, province_id, city_id, ratings;
		String name = "", logo = "", address = "", phone = "", service_phone_24 = "", coordinate = "", description = "";
		boolean is_certified, accept_appointment;
		List<Integer> events = new ArrayList<>();
	}

	static final class Event {
		int event_id;
		String title, summary, description, image, url;
	}

	static final class City {
		int city_id;
		String city_name;
	}

	static final class Province {
		int province_id;
		String province_name;
		List<City> city;
	}

	static final class Appointment {
		int id, uid, partner_id, serveritem, status = 1, is_comment;
		String bespeaktime, name, mobile, carnumber, car_number_province_id, carmileage, buycartime, description,
				model_name, model_id, province_name, city_name, events_list;
	}

	static final class Review {
		int uid;
		double score;
		String content, timeline;
	}

	private static final class Seed {
		List<Province> provinces;
		List<Event> events;
		List<Partner> partners;
	}

	private final Backend b;
	final Map<Integer, Partner> partners = new LinkedHashMap<>();
	final Map<Integer, Event> events = new LinkedHashMap<>();
	final Map<Integer, List<Review>> reviews = new LinkedHashMap<>();
	private final List<Province> provinces;
	private final List<Appointment> appointments = new ArrayList<>();

	Partners(Backend b) {
		this.b = b;
		Seed seed = b.load("partners.json", Seed.class);
		provinces = seed.provinces;
		for (Event e : seed.events) {
			events.put(e.event_id, e);
		}
		for (Partner p : seed.partners) {
			partners.put(p.partner_id, p);
			reviews.put(p.partner_id, new ArrayList<>());
		}
		b.on("v2/partner/search", this::search);
		b.on("v2/partner/detail", this::detail);
		b.on("v2/user/getUserPartners", r -> {
			List<Object> list = new ArrayList<>();
			for (int id : r.user().partners) {
				Partner p = partners.get(id);
				list.add(m("partner_id", p.partner_id, "name", p.name, "phone", p.phone, "address", p.address, "logo", p.logo,
						"is_certified", p.is_certified ? 1 : 0));
			}
			return m("list", Backend.page(list, r.page(), 20), "has_next", Backend.hasNext(list, r.page(), 20));
		});
		b.on("v2/user/addUserPartner", r -> {
			Partner p = partner(r.i("partner_id", 0));
			if (r.user().partners.contains(p.partner_id)) {
				throw refuse("您已添加过该4S店");
			}
			r.user().partners.add(p.partner_id);
			r.msg = "添加成功";
			return m();
		});
		b.on("v2/user/delUserPartner", r -> {
			if (!r.user().partners.remove((Integer) r.i("partner_id", 0))) {
				throw refuse("您未添加该4S店");
			}
			r.msg = "删除成功";
			return m();
		});
		b.on("v2/partner/appointment", this::appointment);
		b.on("v2/partner/appointmentEvents", r -> m("list", eventList(partner(r.i("partner_id", 0)))));
		b.on("v2/partner/check_appointment_time", r -> {
			if (!r.s("partner_id").isEmpty()) {
				bookable(partner(r.i("partner_id", 0)));
			}
			checkTime(r.s("bespeaktime"));
			r.msg = "该时间可以预约";
			return m();
		});
		b.on("v2/partner/addAppointment", this::addAppointment);
		b.on("v2/user/appointment_list", r -> {
			List<Object> all = new ArrayList<>();
			for (Appointment a : appointments) {
				if (a.uid == r.user().uid) {
					Partner p = partners.get(a.partner_id);
					all.add(0, m("id", a.id, "partner_id", p.partner_id, "partner_name", p.name, "bespeaktime", a.bespeaktime,
							"serveritem", a.serveritem, "status", a.status, "is_comment", a.is_comment,
							"partner_info", m("partner_id", p.partner_id, "is_certified", p.is_certified ? 1 : 0)));
				}
			}
			return m("has_next", Backend.hasNext(all, r.page(), 10), "list", Backend.page(all, r.page(), 10));
		});
		b.on("v2/user/refreshAppointmentStatus", r -> {
			Appointment a = own(r, r.i("id", 0));
			int status = r.i("status", 0);
			if (status != 2 && status != 3) {
				throw refuse("预约状态无效");
			}
			if (a.status != 1) {
				throw refuse(a.status == 2 ? "该预约已完成" : "该预约已取消");
			}
			a.status = status;
			r.msg = status == 3 ? "预约已取消" : "服务已完成";
			return m();
		});
		b.on("v2/user/addPartnerComment", this::comment);
		b.on("v2/partner/allowedAppointmentCity", r -> m("list", provinces));
		b.on("v2/partner/getPartnerList", r -> {
			String[] area = r.s("area").split("-");
			int vendor = b.cars.vendorIdOfBrand(r.i("brand_id", 0));
			List<Object> list = new ArrayList<>();
			for (Partner p : partners.values()) {
				if (p.accept_appointment && (vendor == 0 || p.vendor_id == vendor)
						&& (area.length < 2 || area[1].equals(String.valueOf(p.city_id)))) {
					list.add(m("partner_id", p.partner_id, "name", p.name));
				}
			}
			return m("list", list);
		});
		b.on("v2/partner/getShortProvinceName", r -> {
			List<Object> list = new ArrayList<>();
			for (String pair : b.content.data.get("car_plate").getAsString().split(",")) {
				list.add(m("id", pair.split("=")[0], "name", pair.split("=")[1]));
			}
			return m("list", list);
		});
		b.on("v2/partner/technicianList", r -> {
			Partner p = partner(r.i("partner_id", 0));
			List<Object> list = new ArrayList<>();
			for (Accounts.User u : technicians(p)) {
				list.add(m("uid", u.uid, "username", u.username));
			}
			return m("list", list);
		});
		b.on("v2/service/navigation", this::navigation);
	}

	Partner partner(int id) {
		Partner p = partners.get(id);
		if (p == null) {
			throw refuse("4S店不存在");
		}
		return p;
	}

	private String vendorName(Partner p) {
		return b.cars.vendor(p.vendor_id).get("vendor_name").getAsString();
	}

	/** The app filters by the vendor's name (brand picker) or by a brand's name (the default car's). */
	private boolean ofVendor(Partner p, String name) {
		JsonObject v = b.cars.vendor(p.vendor_id);
		boolean match = v.get("vendor_name").getAsString().equals(name);
		for (JsonElement br : v.getAsJsonArray("brands")) {
			match |= br.getAsJsonObject().get("brand_name").getAsString().equals(name);
		}
		return match;
	}

	private String brandLogo(Partner p) {
		return b.cars.vendor(p.vendor_id).get("logo").getAsString();
	}

	String cityName(Partner p) {
		for (Province pr : provinces) {
			for (City c : pr.city) {
				if (c.city_id == p.city_id) {
					return c.city_name;
				}
			}
		}
		return "";
	}

	private String provinceName(Partner p) {
		for (Province pr : provinces) {
			if (pr.province_id == p.province_id) {
				return pr.province_name;
			}
		}
		return "";
	}

	int ratings(Partner p) {
		List<Review> list = reviews.get(p.partner_id);
		if (list.isEmpty()) {
			return p.ratings;
		}
		double sum = 0;
		for (Review rv : list) {
			sum += rv.score;
		}
		return (int) Math.round(sum / list.size());
	}

	List<Accounts.User> technicians(Partner p) {
		List<Accounts.User> list = new ArrayList<>();
		for (Accounts.User u : b.accounts.users.values()) {
			if (u.is_certified == 1 && u.cert.partner_id == p.partner_id) {
				list.add(u);
			}
		}
		return list;
	}

	private static double[] latLng(String coordinate) {
		try {
			String[] parts = coordinate.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (RuntimeException e) {
			return new double[] { 39.915, 116.404 };
		}
	}

	private static double km(double[] a, double[] c) {
		double dLat = Math.toRadians(c[0] - a[0]), dLng = Math.toRadians(c[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(c[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	private Object search(Backend.Req r) {
		double[] from = latLng(r.s("coordinate"));
		String vendor = r.s("vendor_name");
		List<Partner> list = new ArrayList<>();
		for (Partner p : partners.values()) {
			if (vendor.isEmpty() || ofVendor(p, vendor)) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparingDouble(p -> km(from, latLng(p.coordinate))));
		List<Object> out = new ArrayList<>();
		for (Partner p : Backend.page(list, r.page(), 20)) {
			out.add(m("partner_id", p.partner_id, "name", p.name, "is_certified", p.is_certified, "logo", p.logo,
					"brand_logo", brandLogo(p), "vendor_name", vendorName(p), "distance",
					String.format("%.1fkm", km(from, latLng(p.coordinate))), "address", p.address,
					"coordinate", p.coordinate, "phone", p.phone));
		}
		return m("partners", out);
	}

	private Object detail(Backend.Req r) {
		Partner p = partner(r.i("partner_id", 0));
		List<Object> techs = new ArrayList<>();
		for (Accounts.User u : technicians(p)) {
			techs.add(m("uid", u.uid, "avatar", b.accounts.avatar(u), "username", u.username, "cert", m("title", u.cert.title)));
		}
		List<Object> ev = new ArrayList<>();
		for (int id : p.events) {
			Event e = events.get(id);
			ev.add(m("image", e.image, "title", e.title, "summary", e.summary, "url", e.url));
		}
		return m("partner_info", m("partner_id", p.partner_id, "partner_name", p.name, "accept_appointment", p.accept_appointment,
				"province_name", provinceName(p), "city_name", cityName(p), "coordinate", p.coordinate, "logo", p.logo,
				"brand_logo", brandLogo(p), "vendor_name", vendorName(p), "is_certified", p.is_certified,
				"ratings", ratings(p), "address", p.address, "phone", p.phone, "service_phone_24", p.service_phone_24,
				"description", p.description), "review_list_url", b.baseUrl() + "web/partner/" + p.partner_id + "/reviews",
				"technician_list", techs, "events", ev);
	}

	private List<Object> eventList(Partner p) {
		List<Object> list = new ArrayList<>();
		for (int id : p.events) {
			list.add(m("description", events.get(id).description, "event_id", id));
		}
		return list;
	}

	private static void bookable(Partner p) {
		if (!p.accept_appointment) {
			throw refuse("该4S店暂不接受预约");
		}
	}

	private static void checkTime(String text) {
		Date when = null;
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" }) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(pattern);
				f.setLenient(false);
				when = when != null ? when : f.parse(text);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		if (when == null) {
			throw refuse("请选择预约时间");
		}
		if (when.before(new Date())) {
			throw refuse("预约时间已过，请重新选择");
		}
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		int minutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		if (minutes < 8 * 60 || minutes > 18 * 60) {
			throw refuse("预约时间须在08:00-18:00之间");
		}
	}

	private Object appointment(Backend.Req r) {
		Partner chosen = r.s("partner_id").isEmpty() ? null : partner(r.i("partner_id", 0));
		int vendor = b.cars.vendorIdOfBrand(r.i("brand_id", 0));
		List<Object> list = new ArrayList<>();
		if (chosen != null && chosen.accept_appointment) {
			list.add(m("partner_id", chosen.partner_id, "name", chosen.name));
		}
		for (Partner p : partners.values()) {
			if (p != chosen && p.accept_appointment && (vendor == 0 || p.vendor_id == vendor)) {
				list.add(m("partner_id", p.partner_id, "name", p.name));
			}
		}
		List<Object> cities = new ArrayList<>();
		for (Province pr : provinces) {
			List<Object> city = new ArrayList<>();
			for (City c : pr.city) {
				city.add(m("city_id", c.city_id, "city_name", c.city_name, "selected", chosen != null && chosen.city_id == c.city_id));
			}
			cities.add(m("province_id", pr.province_id, "province_name", pr.province_name, "city", city));
		}
		return m("allowed_appointment_city", cities, "partners", list,
				"event_list", chosen == null ? new ArrayList<>() : eventList(chosen));
	}

	private Object addAppointment(Backend.Req r) {
		Accounts.User u = r.user();
		Partner p = partner(r.i("partner_id", 0));
		bookable(p);
		if (r.s("name").isEmpty()) {
			throw refuse("请填写联系人姓名");
		}
		if (!r.s("mobile").matches("1\\d{10}")) {
			throw refuse("手机号格式不正确");
		}
		int item = r.i("serveritem", 0);
		if (item < 1 || item > 3) {
			throw refuse("请选择服务项目");
		}
		checkTime(r.s("bespeaktime"));
		b.accounts.checkSms(r.s("mobile"), 3, r.s("captcha"));
		Appointment a = Backend.GSON.fromJson(Backend.GSON.toJsonTree(r.p), Appointment.class);
		a.id = appointments.size() + 1;
		a.uid = u.uid;
		a.status = 1;
		a.is_comment = 0;
		appointments.add(a);
		b.accounts.addCredit(u, 10, "预约保养");
		r.msg = "预约成功";
		return m("id", a.id);
	}

	private Appointment own(Backend.Req r, int id) {
		for (Appointment a : appointments) {
			if (a.id == id && a.uid == r.user().uid) {
				return a;
			}
		}
		throw refuse("预约不存在");
	}

	private Object comment(Backend.Req r) {
		Appointment a = own(r, r.i("appointment_id", 0));
		double score;
		try {
			score = Double.parseDouble(r.s("score"));
		} catch (NumberFormatException e) {
			score = 0;
		}
		if (a.status != 2) {
			throw refuse("服务完成后才能评价");
		}
		if (a.is_comment == 1) {
			throw refuse("您已评价过该服务");
		}
		if (r.s("content").isEmpty()) {
			throw refuse("评价内容不能为空");
		}
		if (score < 1 || score > 5) {
			throw refuse("请给服务打分");
		}
		Review rv = new Review();
		rv.uid = r.user().uid;
		rv.score = score;
		rv.content = r.s("content");
		rv.timeline = Backend.now();
		reviews.get(a.partner_id).add(0, rv);
		a.is_comment = 1;
		r.msg = "评价成功";
		return m();
	}

	private Object navigation(Backend.Req r) {
		JsonObject data = b.content.data;
		List<Object> mine = new ArrayList<>();
		for (int id : r.user == null ? new ArrayList<Integer>() : r.user.partners) {
			Partner p = partners.get(id);
			mine.add(m("partner_id", p.partner_id, "partner_name", p.name, "phone", p.phone, "address", p.address, "logo", p.logo,
					"is_certified", p.is_certified, "service_phone_24", p.service_phone_24,
					"events_url", b.baseUrl() + "web/partner/" + p.partner_id + "/events", "province_name", provinceName(p),
					"accept_appointment", p.accept_appointment));
		}
		Map<String, Object> tools = m("baoyang", m("event_type", 1, "url", b.baseUrl() + "web/baoyang"),
				"weizhang", m("event_type", 1, "url", b.baseUrl() + "web/weizhang"));
		return m("events", data.get("service_events"), "events_list_url", b.baseUrl() + "web/events", "partners", mine,
				"tools", tools, "hot_event_center", data.get("hot_event_center"), "navigation", data.get("navigation"));
	}
}
