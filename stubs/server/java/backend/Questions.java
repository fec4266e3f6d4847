package backend;

import static backend.Backend.m;
import static backend.Backend.refuse;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Questions, answers and replies, follows, search, feeds and the reply notifications. */
final class Questions {
	static final String SHARED_TAG = "技师分享";

	static final class Question {
		int qid, uid, brand_id, series_id, model_id, user_car_id = -1;
		String title = "", content = "", timeline = "";
		List<String> tags = new ArrayList<>();
		List<Answer> answers = new ArrayList<>();
	}

	static final class Answer {
		int aid, uid, voted;
		String content = "", timeline = "";
		List<Reply> replies = new ArrayList<>();
	}

	static final class Reply {
		int uid, to_uid;
		String content = "", timeline = "";
	}

	static final class Message {
		int mid, uid, qid;
		String title = "", content = "", timeline = "";
		boolean is_read;
	}

	private static final class Seed {
		List<Question> questions;
		List<Message> messages;
	}

	private final Backend b;
	final Map<Integer, Question> questions = new LinkedHashMap<>();
	private final List<Message> messages;
	private int nextQid = 1, nextAid = 1, nextMid = 1;

	Questions(Backend b) {
		this.b = b;
		Seed seed = b.load("questions.json", Seed.class);
		for (Question q : seed.questions) {
			questions.put(q.qid, q);
			nextQid = Math.max(nextQid, q.qid + 1);
			for (Answer a : q.answers) {
				nextAid = Math.max(nextAid, a.aid + 1);
			}
		}
		messages = seed.messages;
		for (Message msg : messages) {
			nextMid = Math.max(nextMid, msg.mid + 1);
		}
		b.on("v2/question/add", this::add);
		b.on("v2/question/similar", r -> m("similar", similar(question(r.i("qid", 0)))));
		b.on("v2/question/detail", this::detail);
		b.on("v2/question/reply", this::reply);
		b.on("v2/question/follow", r -> {
			r.user().follows.add(question(r.i("qid", 0)).qid);
			r.msg = "关注成功";
			return m();
		});
		b.on("v2/question/unfollow", r -> {
			r.user().follows.remove(question(r.i("qid", 0)).qid);
			r.msg = "已取消关注";
			return m();
		});
		b.on("v2/search", r -> {
			List<Object> all = new ArrayList<>();
			for (Question q : search(r.s("q"), r.i("series_id", 0))) {
				all.add(m("qid", q.qid, "title", q.title));
			}
			return m("list", Backend.page(all, r.page(), 10), "has_next", Backend.hasNext(all, r.page(), 10));
		});
		b.on("v2/search/suggest", r -> {
			List<String> titles = new ArrayList<>();
			for (Question q : Backend.page(search(r.s("q"), r.i("series_id", 0)), 1, 10)) {
				titles.add(q.title);
			}
			return m("list", m("question", titles));
		});
		b.on("v2/user/asked", r -> userList(r, "asked"));
		b.on("v2/user/answered", r -> userList(r, "answered"));
		b.on("v2/user/followed", r -> userList(r, "followed"));
		b.on("v2/expert/info", this::expert);
		b.on("v2/index/front", r -> {
			List<Object> recommend = new ArrayList<>();
			for (Question q : Backend.page(feed(r.i("series_id", 0), true, true), 1, 10)) {
				recommend.add(item(q));
			}
			return m("carousel", b.content.data.get("carousel"), "recommend", recommend,
					"topic", b.content.data.get("topic"), "hot", b.content.data.get("hot"));
		});
		b.on("v2/question/new_recommend", r -> feedPage(r, true));
		b.on("v2/question/timeline", r -> feedPage(r, false));
		b.on("v2/notification/message", r -> {
			List<Object> all = new ArrayList<>();
			for (Message msg : messages) {
				if (msg.uid == r.user().uid) {
					all.add(0, m("mid", msg.mid, "title", msg.title, "content", msg.content, "qid", msg.qid,
							"is_read", msg.is_read, "timeline", msg.timeline));
				}
			}
			return m("has_next", Backend.hasNext(all, r.page(), 10), "list", Backend.page(all, r.page(), 10));
		});
		b.on("v2/notification/read_message", r -> {
			message(r).is_read = true;
			r.msg = "已读";
			return m();
		});
		b.on("v2/notification/delete_message", r -> {
			messages.remove(message(r));
			r.msg = "删除成功";
			return m();
		});
		b.on("v2/common/ping", r -> m("counter", m("msg_unread", r.user == null ? 0 : unread(r.user.uid)),
				"push_latest_timeline", b.content.latestNotice()));
	}

	private Question question(int qid) {
		Question q = questions.get(qid);
		if (q == null) {
			throw refuse("问题不存在");
		}
		return q;
	}

	private Message message(Backend.Req r) {
		Accounts.User u = r.user();
		if (r.s("mid").isEmpty()) {
			throw refuse("系统通知不能删除");
		}
		for (Message msg : messages) {
			if (msg.uid == u.uid && String.valueOf(msg.mid).equals(r.s("mid"))) {
				return msg;
			}
		}
		throw refuse("消息不存在");
	}

	int unread(int uid) {
		int n = 0;
		for (Message msg : messages) {
			n += msg.uid == uid && !msg.is_read ? 1 : 0;
		}
		return n;
	}

	/** Questions asked by the user, newest first. */
	List<Question> asked(int uid) {
		List<Question> list = new ArrayList<>();
		for (Question q : questions.values()) {
			if (q.uid == uid) {
				list.add(0, q);
			}
		}
		return list;
	}

	/** Questions the user answered, latest answer first. */
	List<Question> answered(int uid) {
		List<Question> list = new ArrayList<>(questions.values());
		list.removeIf(q -> lastAnswerBy(q, uid) == null);
		list.sort(Comparator.comparingInt((Question q) -> lastAnswerBy(q, uid).aid).reversed());
		return list;
	}

	private static Answer lastAnswerBy(Question q, int uid) {
		Answer last = null;
		for (Answer a : q.answers) {
			if (uid == 0 || a.uid == uid) {
				last = a;
			}
		}
		return last;
	}

	static String text(String html) {
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
	}

	private static Set<String> bigrams(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toLowerCase().toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		Set<String> set = new HashSet<>();
		for (int i = 0; i + 2 <= sb.length(); i++) {
			set.add(sb.substring(i, i + 2));
		}
		return set;
	}

	private static int overlap(Set<String> a, Set<String> c) {
		int n = 0;
		for (String s : a) {
			n += c.contains(s) ? 1 : 0;
		}
		return n;
	}

	private Object add(Backend.Req r) {
		Accounts.User u = r.user();
		String html = r.s("content");
		String text = text(html);
		if (text.isEmpty() && !html.contains("<img")) {
			throw refuse("内容不能为空");
		}
		Question q = new Question();
		q.qid = nextQid++;
		q.uid = u.uid;
		q.content = html;
		q.timeline = Backend.now();
		q.brand_id = r.i("brand_id", 0);
		q.series_id = r.i("series_id", 0);
		q.model_id = r.i("model_id", 0);
		q.user_car_id = r.i("user_car_id", -1);
		try {
			for (JsonElement t : JsonParser.parseString(r.s("tags")).getAsJsonArray()) {
				if (!t.getAsString().trim().isEmpty() && !q.tags.contains(t.getAsString().trim())) {
					q.tags.add(t.getAsString().trim());
				}
			}
		} catch (RuntimeException e) {
			for (String t : r.s("tags").split(",")) {
				if (!t.trim().isEmpty()) {
					q.tags.add(t.trim());
				}
			}
		}
		String title = r.s("title").isEmpty() ? text.replaceFirst("(?s)^\\s*([^。？！?!\n]*[。？！?!]?).*", "$1").trim() : r.s("title");
		q.title = title.isEmpty() ? "图片提问" : title.length() > 30 ? title.substring(0, 30) + "…" : title;
		questions.put(q.qid, q);
		b.accounts.addCredit(u, 5, "提问");
		r.msg = "提问成功";
		return m("qid", q.qid);
	}

	private List<Object> similar(Question q) {
		Map<Question, Integer> scores = new LinkedHashMap<>();
		Set<String> mine = bigrams(q.title);
		for (Question o : questions.values()) {
			int score = overlap(mine, bigrams(o.title));
			for (String t : o.tags) {
				score += q.tags.contains(t) && !t.equals(SHARED_TAG) ? 3 : 0;
			}
			if (o != q && score > 0) {
				scores.put(o, score);
			}
		}
		List<Question> list = new ArrayList<>(scores.keySet());
		list.sort(Comparator.comparingInt((Question o) -> scores.get(o)).thenComparingInt(o -> o.qid).reversed());
		List<Object> out = new ArrayList<>();
		for (Question o : Backend.page(list, 1, 5)) {
			out.add(m("qid", o.qid, "title", o.title));
		}
		return out;
	}

	private List<Question> search(String query, int seriesId) {
		Map<Question, Integer> scores = new LinkedHashMap<>();
		String qLower = query.trim().toLowerCase();
		Set<String> grams = bigrams(qLower);
		for (Question q : questions.values()) {
			String hay = (q.title + " " + text(q.content) + " " + String.join(" ", q.tags)).toLowerCase();
			int score = overlap(grams, bigrams(hay));
			for (String term : qLower.split("\\s+")) {
				score += !term.isEmpty() && hay.contains(term) ? 10 * term.length() : 0;
			}
			if (score > 0 && (seriesId == 0 || q.series_id == seriesId)) {
				scores.put(q, score);
			}
		}
		List<Question> list = new ArrayList<>(scores.keySet());
		list.sort(Comparator.comparingInt((Question q) -> scores.get(q)).thenComparingInt(q -> q.qid).reversed());
		return list;
	}

	private Object detail(Backend.Req r) {
		Question q = question(r.i("qid", 0));
		List<Object> answers = new ArrayList<>();
		for (Answer a : q.answers) {
			List<Object> replies = new ArrayList<>();
			for (Reply rep : a.replies) {
				Map<String, Object> item = b.accounts.brief(rep.uid);
				item.put("content", rep.content);
				item.put("timeline", rep.timeline);
				item.put("to_uid", rep.to_uid);
				item.put("to_username", b.accounts.brief(rep.to_uid).get("username"));
				replies.add(item);
			}
			answers.add(m("aid", a.aid, "content", a.content, "timeline", a.timeline, "voted", a.voted,
					"user_info", b.accounts.brief(a.uid), "reply_list", replies));
		}
		boolean followed = r.user != null && r.user.follows.contains(q.qid);
		return m("config_version", Backend.CONFIG_VERSION, "question", m("qid", q.qid, "share_url", b.baseUrl() + "web/question/" + q.qid,
				"title", q.title, "description", q.content, "tags", q.tags, "is_followed", followed ? 1 : 0,
				"timeline", q.timeline, "answer_count", q.answers.size(), "series_id", q.series_id,
				"user_info", b.accounts.brief(q.uid), "answer_list", answers), "similar", similar(q));
	}

	private Object reply(Backend.Req r) {
		Accounts.User u = r.user();
		Question q = question(r.i("qid", 0));
		String html = r.s("content");
		if (text(html).isEmpty() && !html.contains("<img")) {
			throw refuse("内容不能为空");
		}
		if (r.s("aid").isEmpty()) {
			Answer a = new Answer();
			a.aid = nextAid++;
			a.uid = u.uid;
			a.content = html;
			a.timeline = Backend.now();
			q.answers.add(a);
			b.accounts.addCredit(u, 2, "回答问题");
			notify(q.uid, u, q, "您的问题有了新回答", u.username + "回答了您的问题：" + q.title);
			r.msg = "回答成功";
			return m("qid", q.qid, "aid", a.aid);
		}
		Answer a = null;
		for (Answer x : q.answers) {
			a = String.valueOf(x.aid).equals(r.s("aid")) ? x : a;
		}
		if (a == null) {
			throw refuse("回答不存在");
		}
		Reply rep = new Reply();
		rep.uid = u.uid;
		rep.to_uid = r.i("reply_list", a.uid);
		rep.content = text(html);
		rep.timeline = Backend.now();
		a.replies.add(rep);
		notify(a.uid, u, q, "您的回答有了新回复", u.username + "回复了您在“" + q.title + "”中的回答：" + rep.content);
		if (rep.to_uid != a.uid) {
			notify(rep.to_uid, u, q, "您收到了新回复", u.username + "回复了您：" + rep.content);
		}
		r.msg = "回复成功";
		return m("qid", q.qid, "aid", a.aid);
	}

	private void notify(int uid, Accounts.User from, Question q, String title, String content) {
		if (uid != from.uid && b.accounts.users.containsKey(uid)) {
			Message msg = new Message();
			msg.mid = nextMid++;
			msg.uid = uid;
			msg.qid = q.qid;
			msg.title = title;
			msg.content = content;
			msg.timeline = Backend.now();
			messages.add(msg);
		}
	}

	private Object userList(Backend.Req r, String which) {
		Accounts.User u = r.s("uid").isEmpty() ? r.user() : b.accounts.user(r.i("uid", 0));
		List<Question> list;
		if (which.equals("asked")) {
			list = asked(u.uid);
		} else if (which.equals("answered")) {
			list = answered(u.uid);
		} else {
			list = new ArrayList<>();
			for (int qid : u.follows) {
				if (questions.containsKey(qid)) {
					list.add(0, questions.get(qid));
				}
			}
		}
		List<Object> items = new ArrayList<>();
		for (Question q : Backend.page(list, r.page(), 10)) {
			items.add(m("qid", q.qid, "title", q.title, "content", q.title, "timeline", q.timeline,
					"answer_count", q.answers.size(), "user_info", b.accounts.brief(q.uid)));
		}
		return m("has_next", Backend.hasNext(list, r.page(), 10), "list", items);
	}

	private Object expert(Backend.Req r) {
		Accounts.User u = b.accounts.user(r.i("uid", 0));
		List<Question> shared = asked(u.uid);
		shared.removeIf(q -> !q.tags.contains(SHARED_TAG));
		List<Question> answered = answered(u.uid);
		List<Question> list = "shared".equals(r.s("action")) ? shared : answered;
		List<Object> items = new ArrayList<>();
		for (Question q : Backend.page(list, r.page(), 10)) {
			Answer last = lastAnswerBy(q, 0);
			items.add(m("question_id", q.qid, "title", q.title, "last_answered_time", last == null ? q.timeline : last.timeline,
					"answered_num", q.answers.size(), "user_info", b.accounts.brief(q.uid)));
		}
		Map<String, Object> info = b.accounts.brief(u.uid);
		info.put("cert", b.accounts.cert(u));
		info.put("counter", m("answer", answered.size(), "shared", shared.size()));
		return m("has_next", Backend.hasNext(list, r.page(), 10), "user_info", info, "list", items);
	}

	/**
	 * The Q&A feed: answered questions by latest answer (recommend) or all questions newest first; a series
	 * filters, except for the home page (answered), which puts that series first.
	 */
	private List<Question> feed(int seriesId, boolean answeredOnly, boolean seriesFirst) {
		List<Question> list = new ArrayList<>(questions.values());
		list.removeIf(q -> answeredOnly && q.answers.isEmpty() || !seriesFirst && seriesId != 0 && q.series_id != seriesId);
		Comparator<Question> order = answeredOnly ? Comparator.comparingInt((Question q) -> lastAnswerBy(q, 0).aid)
				: Comparator.comparingInt((Question q) -> q.qid);
		list.sort(order.reversed());
		if (seriesFirst && seriesId != 0) {
			list.sort(Comparator.comparing((Question q) -> q.series_id != seriesId));
		}
		return list;
	}

	private Object feedPage(Backend.Req r, boolean answeredOnly) {
		List<Question> list = feed(r.i("series_id", 0), answeredOnly, false);
		List<Object> items = new ArrayList<>();
		for (Question q : Backend.page(list, r.page(), 10)) {
			items.add(item(q));
		}
		return m("list", items, "has_next", Backend.hasNext(list, r.page(), 10));
	}

	/** A feed item: the question with its latest answer (the asker and empty content when unanswered). */
	private Map<String, Object> item(Question q) {
		Answer last = lastAnswerBy(q, 0);
		return m("qid", q.qid, "title", q.title, "answer_count", q.answers.size(), "tags", q.tags, "timeline", q.timeline,
				"user_info", b.accounts.brief(q.uid), "answer", m("content", last == null ? "" : text(last.content),
						"timeline", last == null ? "" : last.timeline, "user_info", b.accounts.brief(last == null ? q.uid : last.uid)));
	}
}
