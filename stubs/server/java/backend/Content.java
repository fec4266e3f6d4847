package backend;

import static backend.Backend.m;
import static backend.Backend.refuse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Editorial content (home, exploration, system notices, service page items), config/system and the web pages. */
final class Content {
	private final Backend b;
	final JsonObject data;
	/** Violation records by plate. */
	private final JsonObject violations;
	/** Static web pages: path under web/ to {title, body html}. */
	private final Map<String, String[]> pages = new LinkedHashMap<>();

	Content(Backend b) {
		this.b = b;
		data = b.load("content.json");
		violations = b.load("violations.json");
		for (JsonElement p : data.getAsJsonArray("pages")) {
			JsonObject o = p.getAsJsonObject();
			pages.put(o.get("path").getAsString(), new String[] { o.get("title").getAsString(), o.get("body").getAsString() });
		}
		collectPages(data);
		b.on("v2/exploration/information", r -> m("has_next", hasNext(r, "information"), "list", page(r, "information"),
				"carousel_list", data.get("information_carousel")));
		b.on("v2/exploration/headline", r -> m("has_next", hasNext(r, "headline"), "list", page(r, "headline")));
		b.on("v2/exploration/topic", r -> {
			List<Object> list = new ArrayList<>();
			for (JsonElement t : data.getAsJsonArray("topics")) {
				JsonObject o = t.getAsJsonObject();
				list.add(m("article_id", o.get("article_id").getAsInt(), "title", o.get("title").getAsString(),
						"summary", o.get("summary").getAsString(), "title_img_url", o.get("title_img_url").getAsString()));
			}
			return m("has_next", Backend.hasNext(list, r.page(), 10), "list", Backend.page(list, r.page(), 10));
		});
		b.on("v2/exploration/topic_content", r -> {
			for (JsonElement t : data.getAsJsonArray("topics")) {
				JsonObject o = t.getAsJsonObject();
				if (o.get("article_id").getAsString().equals(r.s("article_id"))) {
					List<JsonElement> all = o.getAsJsonArray("list").asList();
					return m("topic_info", m("topic_image", o.get("topic_image").getAsString(), "title", o.get("title").getAsString(),
							"summary", o.get("summary").getAsString()), "list", Backend.page(all, r.page(), 10),
							"has_next", Backend.hasNext(all, r.page(), 10));
				}
			}
			throw refuse("专题不存在");
		});
		b.on("v2/notification/system", r -> {
			List<JsonElement> all = new ArrayList<>(data.getAsJsonArray("notices").asList());
			java.util.Collections.reverse(all);
			return m("has_next", Backend.hasNext(all, r.page(), 10), "list", Backend.page(all, r.page(), 10));
		});
		b.on("v2/config/system", r -> m("config_version", Backend.CONFIG_VERSION, "config", m("tags", data.get("tags"),
				"car_plate", data.get("car_plate").getAsString(), "offline_version", Backend.OFFLINE_VERSION,
				"resource_url", b.resourceUrl())));
	}

	private List<JsonElement> all(String key) {
		return data.getAsJsonArray(key).asList();
	}

	private List<JsonElement> page(Backend.Req r, String key) {
		return Backend.page(all(key), r.page(), 10);
	}

	private boolean hasNext(Backend.Req r, String key) {
		return Backend.hasNext(all(key), r.page(), 10);
	}

	String latestNotice() {
		String latest = "";
		for (JsonElement n : data.getAsJsonArray("notices")) {
			String t = n.getAsJsonObject().get("timeline").getAsString();
			latest = t.compareTo(latest) > 0 ? t : latest;
		}
		return latest;
	}

	/** Every content item with a title and a link to this server's web/ gets a page with its title and summary. */
	private void collectPages(JsonElement e) {
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				collectPages(x);
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (Map.Entry<String, JsonElement> field : o.entrySet()) {
				JsonElement v = field.getValue();
				String prefix = b.baseUrl() + "web/";
				if (o.has("title") && v.isJsonPrimitive() && v.getAsString().startsWith(prefix)) {
					pages.putIfAbsent(v.getAsString().substring(prefix.length()), new String[] { o.get("title").getAsString(),
							"<p>" + esc(o.has("summary") ? o.get("summary").getAsString() : "") + "</p>" });
				}
				collectPages(v);
			}
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	/** The page at web/{path}, or null. */
	String web(String path, Map<String, String> query) {
		String[] parts = path.split("/");
		if (path.equals("baoyang")) {
			return baoyang(query);
		}
		if (path.equals("weizhang")) {
			// The query (city, plate, engine, chassis) is in the address's hash: the page carries the records and lists the plate's.
			return html("违章查询", "<div id=\"car\"></div><div id=\"result\">查询中…</div><script>var r=" + violations
					+ ";var p=decodeURIComponent(location.hash.substring(1)).split(',');var ok=p.length>=4&&p[1];var l=ok&&r[p[1]]||[];"
					+ "var res=document.getElementById('result');document.getElementById('car').innerText=(p[0]||'')+' '+(p[1]||'');"
					+ "res.innerText=!ok?'请先完善车牌、发动机号和车架号':l.length?'共'+l.length+'条违章记录':'暂无违章记录';"
					+ "l.forEach(function(v){var e=document.createElement('p');e.innerText=v.time+' '+v.address+' '+v.act+' 罚款'+v.fine+'元 扣'+v.points+'分';"
					+ "res.appendChild(e);});</script>");
		}
		try {
			if (parts[0].equals("question") && parts.length == 2) {
				Questions.Question q = b.questions.questions.get(Integer.parseInt(parts[1]));
				if (q == null) {
					return null;
				}
				StringBuilder body = new StringBuilder(q.content);
				for (Questions.Answer a : q.answers) {
					body.append("<hr><p><b>").append(esc(b.accounts.brief(a.uid).get("username").toString())).append("</b>：</p>")
							.append(a.content);
				}
				return html(q.title, body.toString());
			}
			if (parts[0].equals("partner") && parts.length >= 2) {
				return partner(b.partners.partners.get(Integer.parseInt(parts[1])), parts.length > 2 ? parts[2] : "");
			}
			if (parts[0].equals("event") && parts.length == 2) {
				Partners.Event e = b.partners.events.get(Integer.parseInt(parts[1]));
				return e == null ? null : html(e.title, "<p>" + esc(e.summary) + "</p><p>" + esc(e.description) + "</p>");
			}
		} catch (NumberFormatException e) {
			return null;
		}
		String[] page = pages.get(path);
		return page == null ? null : html(page[0], page[1]);
	}

	private String partner(Partners.Partner p, String sub) {
		if (p == null) {
			return null;
		}
		StringBuilder body = new StringBuilder();
		if (sub.equals("reviews")) {
			for (Partners.Review rv : b.partners.reviews.get(p.partner_id)) {
				body.append("<p><b>").append(esc(b.accounts.brief(rv.uid).get("username").toString())).append("</b> ")
						.append(rv.score).append("分 ").append(rv.timeline).append("<br>").append(esc(rv.content)).append("</p>");
			}
			return html(p.name + " 用户评价", body.length() == 0 ? "<p>暂无评价</p>" : body.toString());
		}
		if (sub.equals("events")) {
			for (int id : p.events) {
				Partners.Event e = b.partners.events.get(id);
				body.append("<p><a href=\"").append(e.url).append("\">").append(esc(e.title)).append("</a> ").append(esc(e.summary))
						.append("</p>");
			}
			return html(p.name + " 优惠活动", body.toString());
		}
		return sub.isEmpty() ? html(p.name, "<p>" + esc(p.address) + "</p><p>电话：" + esc(p.phone) + "</p>" + p.description) : null;
	}

	private String baoyang(Map<String, String> query) {
		Accounts.User u;
		Cars.Car car = null;
		try {
			u = b.accounts.users.get(Integer.parseInt(query.getOrDefault("uid", "")));
			for (Cars.Car c : u == null ? new ArrayList<Cars.Car>() : u.cars) {
				car = String.valueOf(c.car_id).equals(query.get("car_id")) ? c : car;
			}
		} catch (NumberFormatException e) {
			car = null;
		}
		int mile;
		try {
			mile = Integer.parseInt(query.getOrDefault("now_mile", "0"));
		} catch (NumberFormatException e) {
			mile = 0;
		}
		int next = (mile / 5000 + 1) * 5000;
		StringBuilder body = new StringBuilder();
		body.append("<p>").append(car == null ? "未找到车辆" : esc(car.brand_name + " " + car.series_name + " " + car.model_name))
				.append("</p><p>当前里程：").append(mile).append("公里，购车日期：").append(esc(query.getOrDefault("buy_date", "")))
				.append("</p><p>下次保养：").append(next).append("公里</p><ul><li>更换机油、机油滤芯</li>");
		if (next % 20000 == 0) {
			body.append("<li>更换空气滤芯、空调滤芯</li>");
		}
		if (next % 40000 == 0) {
			body.append("<li>更换刹车油、火花塞</li>");
		}
		return html("保养查询", body.append("</ul>").toString());
	}
}
