/* Stand-in for the app's backend (not the real server): answers every /transfer request number from the in-memory Store. */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Rec;
import static stubserver.Store.rec;

/**
 * 按请求号处理请求，结果是回复的键值表：成功时没有errno，拒绝时errno为正数并带errmsg
 */
final class Backend {

	static final int E_LOGIN = 1;
	static final int E_PARAM = 2;
	static final int E_NOT_FOUND = 3;
	static final int E_DENIED = 4;
	static final int E_MEDAL = 5;
	static final int E_UNKNOWN = 6;

	/** 注册名额，请求28返回剩余数 */
	private static final int REG_LIMIT = 10000;

	/** 拒绝请求，成为回复的errno/errmsg */
	static final class Refusal extends RuntimeException {
		final int errno;

		Refusal(int errno, String msg) {
			super(msg);
			this.errno = errno;
		}
	}

	/** multipart请求里的一个文件 */
	static final class Upload {
		final String name;
		final byte[] data;

		Upload(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}
	}

	final Store db = new Store();
	private Rec mCaller;
	private boolean mBadLogin;
	private List<Upload> mFiles;
	private long mNow;

	Backend() {
		db.seed(System.currentTimeMillis());
	}

	/** body为请求的JSON(请求12是数组)；user、psw取自X-user(已解码)、X-psw */
	synchronized Rec handle(int reqNo, Object body, String user, String psw, List<Upload> files) {
		mNow = System.currentTimeMillis();
		mFiles = files;
		mCaller = user == null ? null : db.first("user", u -> u.s("account").equals(user) && u.s("password").equals(psw));
		mBadLogin = user != null && mCaller == null;
		try {
			JSONObject q = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
			if (mBadLogin && reqNo != 2) {
				me();
			}
			return dispatch(reqNo, q, body);
		} catch (Refusal e) {
			return rec("errno", e.errno, "errmsg", e.getMessage());
		}
	}

	synchronized byte[] file(String name) {
		return db.files.get(name);
	}

	private Rec dispatch(int no, JSONObject q, Object body) {
		switch (no) {
		case 2:
			return login(q);
		case 3: {
			long last = q.optLong("lastRequest");
			List<Rec> weibos = new ArrayList<Rec>();
			for (Rec b : db.find("sns", b -> b.l("userId") == myId() && mCaller != null)) {
				weibos.add(snsView(b));
			}
			return rec("lastRequest", mNow / 1000, "locations", db.find("location", r -> r.l("lastModTime") > last),
					"tags", db.find("tag", r -> r.l("lastModTime") > last), "weibos", weibos);
		}
		case 4:
			return setUserInfo(q);
		case 5:
			return userView(userOf(q, "userId"));
		case 6: {
			Set<Long> tagIds = longs(q.optJSONArray("tagIds"));
			String city = q.optString("city");
			List<Rec> users = db.find("user", u -> u.id() != myId() && inCity(cityOf(u), city)
					&& (tagIds.isEmpty() || anyTag(interests(u.id()), tagIds)));
			users.sort(Comparator.comparingInt((Rec u) -> -fans(u.id()).size()));
			return rec("users", map(users, this::userView));
		}
		case 7:
			return follow(q);
		case 8: {
			long uid = userOf(q, "userId").id();
			boolean fans = q.optInt("type") == 1;
			List<Rec> edges = newest(fans ? fans(uid) : db.find("follow", f -> f.l("from") == uid), "time");
			return page(q, edges, "users", f -> userView(db.get("user", fans ? f.l("from") : f.l("to"))));
		}
		case 9:
			return statistics(userOf(q, "userId"));
		case 10: {
			long me = me().id();
			List<Rec> list = db.find("notification", n -> n.l("userId") == me && n.i("status") != 2);
			return page(q, newest(list, "createTime"), "notifications", this::notificationView);
		}
		case 11: {
			int type = q.optInt("type", -1);
			if (type < 0 || type > 4) {
				throw new Refusal(E_PARAM, "未知的计数类型");
			}
			((Rec) me().get("cleared")).put(String.valueOf(type), mNow);
			return new Rec();
		}
		case 12: {
			long me = me().id();
			JSONArray items = body instanceof JSONArray ? (JSONArray) body : new JSONArray();
			for (int k = 0; k < items.length(); k++) {
				JSONObject item = items.optJSONObject(k);
				Rec n = item == null ? null : db.get("notification", item.optLong("id"));
				if (n != null && n.l("userId") == me) {
					n.put("status", item.optInt("status"));
				}
			}
			return new Rec();
		}
		case 13: {
			long me = me().id();
			Map<Long, Long> lastUse = new LinkedHashMap<Long, Long>();
			for (Rec s : newest(sharings(s -> s.l("userId") == me && s.l("tradeTgtId") > 0), "time")) {
				lastUse.putIfAbsent(s.l("tradeTgtId"), s.l("time"));
			}
			List<Rec> tgts = new ArrayList<Rec>();
			for (long id : lastUse.keySet()) {
				tgts.add(db.get("tradeTgt", id));
			}
			return page(q, tgts, "tradeTgts", t -> targetView(t, lastUse.get(t.id())));
		}
		case 14:
			return publish(q);
		case 15: {
			long me = me().id();
			Rec s = sharing(q.opt("sharingId"));
			int mood = q.optInt("mood", -1);
			if (mood != 0 && mood != 1) {
				throw new Refusal(E_PARAM, "未知的心情");
			}
			Rec m = db.first("mood", r -> r.l("userId") == me && r.l("sharingId") == s.id());
			if (m == null) {
				m = db.add("mood", rec("userId", me, "sharingId", s.id()));
			}
			m.put("mood", mood);
			m.put("time", mNow);
			return new Rec();
		}
		case 16:
			return countView(sharing(q.opt("sharingId")));
		case 17:
			return comment(q);
		case 18: {
			JSONObject c = q.optJSONObject("condition") == null ? new JSONObject() : q.optJSONObject("condition");
			String city = c.optString("city");
			long lat = c.optLong("latitude");
			long lng = c.optLong("longitude");
			double dist = c.optDouble("distance", 0);
			List<Rec> list = sharings(s -> s.i("type") == 0 && inCity(s.s("city"), city)
					&& (dist <= 0 || lat <= 0 || lng <= 0 || meters(s.l("latitude"), s.l("longitude"), lat, lng) <= dist));
			newest(list, "time");
			if (c.optInt("sort") != 1) {
				list.sort(Comparator.comparingInt((Rec s) -> -score(s)));
			}
			return page(q, list, "sharings", s -> sharingView(s, true));
		}
		case 19: {
			long me = me().id();
			List<Rec> list = sharings(s -> s.l("userId") == me || follows(me, s.l("userId")));
			return page(q, newest(list, "time"), "sharings", s -> sharingView(s, true));
		}
		case 20:
			return page(q, newest(mentions(me()), "time"), "sharings", s -> sharingView(s, true));
		case 21: {
			long me = me().id();
			List<Rec> list = comments(c -> c.l("toUserId") == me && c.l("userId") != me);
			return page(q, newest(list, "time"), "sharings", this::commentAsSharing);
		}
		case 22: {
			long id = sharing(q.opt("sharingId")).id();
			return page(q, newest(comments(c -> c.l("sharingId") == id), "time"), "comments", this::commentView);
		}
		case 23:
			return page(q, newest(favors(sharing(q.opt("sharingId")).id()), "time"), "moods", this::moodView);
		case 24:
			return findFriends(q);
		case 25:
			return bindWeibo(q);
		case 26: {
			Rec me = me();
			me.put("latitude", q.optLong("latitude"));
			me.put("longitude", q.optLong("longitude"));
			return new Rec();
		}
		case 27: {
			Rec s = sharing(q.opt("id"));
			s.put("views", s.l("views") + Math.max(0, q.optInt("count")));
			return new Rec();
		}
		case 28:
			return rec("remain", Math.max(0, REG_LIMIT - db.count("user", u -> true)));
		case 29: {
			long uid = userOf(q, "userId").id();
			return page(q, newest(sharings(s -> s.l("userId") == uid), "time"), "sharings", s -> sharingView(s, true));
		}
		case 30: {
			String content = q.optString("content").trim();
			if (content.isEmpty()) {
				throw new Refusal(E_PARAM, "反馈内容不能为空");
			}
			db.add("feedback", rec("userId", myId(), "content", content, "time", mNow));
			return new Rec();
		}
		case 31:
			return sharingView(sharing(q.opt("id")), true);
		case 32: {
			Rec s = sharing(q.opt("sharingId"));
			db.add("report", rec("userId", myId(), "sharingId", s.id(), "content", q.optString("content"), "time", mNow));
			return new Rec();
		}
		case 33:
			return page(q, newest(forwardings(sharing(q.opt("sharingId")).id()), "time"), "forwardings",
					s -> sharingView(s, false));
		case 34: {
			Rec s = sharing(q.opt("sharingId"));
			Rec m = myMood(s.id());
			return m == null ? new Rec() : moodView(m);
		}
		case 35: {
			long uid = userOf(q, "userId").id();
			List<Rec> list = new ArrayList<Rec>();
			for (Rec m : newest(db.find("mood", m -> m.l("userId") == uid && m.i("mood") == 1), "time")) {
				Rec s = live("sharing", m.l("sharingId"));
				if (s != null) {
					list.add(s);
				}
			}
			return page(q, list, "sharings", s -> sharingView(s, true));
		}
		case 36: {
			String filter = q.optString("filter").trim();
			Set<Long> tagIds = longs(q.optJSONArray("tagIds"));
			List<Rec> list = sharings(s -> s.i("type") == 0 && (q.has("filter") ? matches(s, filter)
					: tagIds.isEmpty() || anyTag(tagsOf(s), tagIds)));
			return page(q, newest(list, "time"), "sharings", s -> sharingView(s, true));
		}
		case 37:
			return medals(q);
		case 38:
			return claimMedal(q);
		case 39: {
			String current = q.optString("version");
			boolean newer = compareVersions(Store.LATEST_VERSION, current) > 0;
			return rec("newVersion", newer ? Store.LATEST_VERSION : "", "url", newer ? Store.APK_URL : "");
		}
		case 40:
			return page(q, db.find("tradeTgt", t -> t.b("online")), "tradeTgts", t -> targetView(t, 0));
		case 41: {
			String city = q.optString("city");
			List<Rec> list = db.find("topic", t -> t.s("city").isEmpty() || inCity(t.s("city"), city));
			if (q.optInt("order") == 1) {
				list.sort(Comparator.comparingInt((Rec t) -> -(topicSharings(t).size() + topicFans(t.id()).size())));
			}
			return page(q, list, "tags", this::topicView);
		}
		case 42:
			return topicView(topic(q.opt("id")));
		case 43:
			return targetView(target(q.optLong("storeId")), 0);
		case 44:
			return page(q, newest(topicSharings(topic(q.opt("id"))), "time"), "sharings", s -> sharingView(s, true));
		case 45:
			return followTopics(q);
		case 46:
			return page(q, newest(topicFans(topic(q.opt("id")).id()), "time"), "users",
					f -> userView(db.get("user", f.l("userId"))));
		case 50: {
			long id = target(q.optLong("tradeTgtId")).id();
			return page(q, newest(sharings(s -> s.l("tradeTgtId") == id), "time"), "sharings", s -> sharingView(s, true));
		}
		case 51: {
			long uid = userOf(q, "userId").id();
			return page(q, newest(comments(c -> c.l("userId") == uid), "time"), "sharings", this::commentAsSharing);
		}
		default:
			throw new Refusal(E_UNKNOWN, "不支持的请求：" + no);
		}
	}

	// ---------------------------------------------------------------- 账户

	/** 第三方登录：按来源系统和来源id找到或新建账户 */
	private Rec login(JSONObject q) {
		int ss = q.optInt("sourceSystem");
		String sid = q.optString("sourceId").trim();
		if (ss <= 0 || sid.isEmpty()) {
			throw new Refusal(E_PARAM, "缺少微博账号信息");
		}
		Rec sns = db.first("sns", b -> b.i("sourceSystem") == ss && b.s("sourceId").equals(sid));
		boolean registed = sns != null;
		Rec u;
		if (sns == null) {
			String nick = snsNick(ss, sid);
			u = db.add("user", rec("account", (ss == 1 ? "sina" : ss == 2 ? "tencent" : "sns" + ss) + "_" + sid,
					"password", UUID.randomUUID().toString().replace("-", "").substring(0, 16), "nick", nick,
					"snsNick", nick, "email", "", "gender", 3, "createTime", mNow, "cleared", new Rec(),
					"userExt", rec("signature", "", "education", 0, "realName", "", "address", "", "birthday", 0L)));
			sns = db.add("sns", rec("userId", u.id(), "sourceSystem", ss, "sourceId", sid, "snsNick", nick));
			notify(u.id(), 0, "欢迎加入！完善个人资料，关注感兴趣的朋友吧。");
		} else {
			u = db.get("user", sns.l("userId"));
		}
		sns.put("token", q.optString("token"));
		sns.put("tokenSecrect", q.optString("tokenSecrect"));
		sns.put("expireTime", q.optLong("expireTime"));
		sns.put("lastModTime", mNow / 1000);
		u.put("lastLoginTime", mNow);
		String city = q.optString("city");
		if (!city.isEmpty()) {
			u.put("city", city);
			Rec place = db.first("location", r -> r.i("grade") == 2 && r.s("name").equals(city));
			if (place != null && u.l("cityId") == 0) {
				u.put("countryId", 1L);
				u.put("stateId", place.l("parentId"));
				u.put("cityId", place.id());
			}
		}
		return rec("id", u.id(), "account", u.s("account"), "password", u.s("password"), "snsNick", sns.s("snsNick"),
				"registed", registed);
	}

	private static String snsNick(int ss, String sid) {
		return (ss == 1 ? "微博用户" : "腾讯用户") + sid;
	}

	private Rec setUserInfo(JSONObject q) {
		Rec u = me();
		if (q.has("nick")) {
			String nick = q.optString("nick").trim();
			if (nick.isEmpty()) {
				throw new Refusal(E_PARAM, "昵称不能为空");
			}
			u.put("nick", nick);
		}
		if (q.has("email")) {
			u.put("email", q.optString("email"));
		}
		if (q.has("gender")) {
			u.put("gender", q.optInt("gender"));
		}
		for (String key : new String[] { "countryId", "stateId", "cityId", "regionId" }) {
			if (q.optLong(key) > 0) {
				u.put(key, q.optLong(key));
			}
		}
		JSONObject ext = q.optJSONObject("userExt");
		if (ext != null) {
			u.put("userExt", rec("signature", ext.optString("signature"), "education", ext.optInt("education"),
					"realName", ext.optString("realName"), "address", ext.optString("address"), "birthday", ext.optLong("birthday")));
		}
		for (Upload f : mFiles) {
			u.put("avatar", store("avatar" + u.id(), f));
		}
		JSONArray refs = q.optJSONArray("userInterest");
		if (refs != null) {
			// 兴趣按id引用标签或话题，自定义的只有名称：没有这个名称的标签就新建一个
			List<Rec> chosen = new ArrayList<Rec>();
			for (int k = 0; k < refs.length(); k++) {
				long id = refs.optJSONObject(k).optLong("id");
				String name = refs.optJSONObject(k).optString("tag");
				Rec tag = id > 0 ? db.get("tag", id) : db.first("tag", t -> t.s("tag").equals(name));
				Rec topic = db.get("topic", id);
				if (tag == null && topic != null) {
					tag = rec("id", id, "tag", topic.s("tag"));
				} else if (tag == null && !name.isEmpty()) {
					tag = db.add("tag", rec("tag", name, "isDefault", false, "isBlack", false, "isDeleted", false,
							"isRecommended", false, "lastModTime", mNow / 1000, "orderNo", 0));
				}
				if (tag != null) {
					chosen.add(tag);
				}
			}
			u.put("interests", chosen);
		}
		return new Rec();
	}

	/** 保存上传文件，返回其地址 */
	private String store(String prefix, Upload f) {
		String name = prefix + "_" + (db.files.size() + 1) + ".jpg";
		db.files.put(name, f.data);
		return Store.SITE + "/files/" + name;
	}

	private Rec follow(JSONObject q) {
		Rec me = me();
		JSONArray items = q.optJSONArray("follows");
		if (items == null) {
			throw new Refusal(E_PARAM, "缺少关注对象");
		}
		for (int k = 0; k < items.length(); k++) {
			long to = items.optJSONObject(k).optLong("userId");
			user(to);
			if (to == me.id()) {
				throw new Refusal(E_PARAM, "不能关注自己");
			}
		}
		for (int k = 0; k < items.length(); k++) {
			long to = items.optJSONObject(k).optLong("userId");
			Rec edge = db.first("follow", f -> f.l("from") == me.id() && f.l("to") == to);
			if (items.optJSONObject(k).optBoolean("following")) {
				if (edge == null) {
					db.add("follow", rec("from", me.id(), "to", to, "time", mNow));
					notify(to, me.id(), me.s("nick") + " 关注了你");
				}
			} else if (edge != null) {
				db.remove("follow", edge.id());
			}
		}
		return new Rec();
	}

	private Rec statistics(Rec u) {
		long uid = u.id();
		int score = 0;
		for (Rec s : sharings(s -> s.l("userId") == uid)) {
			score += score(s);
		}
		Rec v = rec("followCount", db.count("follow", f -> f.l("from") == uid), "fanCount", fans(uid).size(),
				"sharingCount", sharings(s -> s.l("userId") == uid).size(),
				"moodCount", db.count("mood", m -> m.l("userId") == uid && m.i("mood") == 1 && live("sharing", m.l("sharingId")) != null),
				"collectionCount", received(uid, 0).size(), "commentCount", comments(c -> c.l("userId") == uid).size(),
				"popularDegreeScore", score);
		// 新消息计数只给本人，按各类型上次清零之后计
		if (uid == myId()) {
			v.set("newMentionCount", countAfter(mentions(u), "time", cleared(u, 0)));
			v.set("newCommentCount", countAfter(comments(c -> c.l("toUserId") == uid && c.l("userId") != uid), "time", cleared(u, 1)));
			v.set("newNotificationCount", countAfter(db.find("notification", n -> n.l("userId") == uid && n.i("status") == 0),
					"createTime", cleared(u, 2)));
			v.set("newFanCount", countAfter(fans(uid), "time", cleared(u, 3)));
			v.set("newCollectionCount", received(uid, cleared(u, 4)).size());
			v.set("newMedalCount", db.count("medal", m -> claimable(uid, m)));
		}
		return v;
	}

	private Rec findFriends(JSONObject q) {
		List<Rec> list;
		if (q.has("tagIds")) {
			Set<Long> tagIds = longs(q.optJSONArray("tagIds"));
			list = db.find("user", u -> anyTag(interests(u.id()), tagIds));
		} else if (q.has("sourceSystem")) {
			int ss = q.optInt("sourceSystem");
			list = db.find("user", u -> db.first("sns", b -> b.l("userId") == u.id() && b.i("sourceSystem") == ss) != null);
		} else {
			String nick = q.optString("nick").trim().toLowerCase();
			list = db.find("user", u -> u.s("nick").toLowerCase().contains(nick));
		}
		list.removeIf(u -> u.id() == myId());
		return page(q, list, "users", this::userView);
	}

	/** 没有token表示解绑 */
	private Rec bindWeibo(JSONObject q) {
		long me = me().id();
		int ss = q.optInt("sourceSystem");
		String sid = q.optString("sourceId").trim();
		Rec mine = db.first("sns", b -> b.l("userId") == me && b.i("sourceSystem") == ss);
		String token = q.optString("token");
		if (token.isEmpty()) {
			if (mine != null) {
				db.remove("sns", mine.id());
			}
			return rec("id", 0L, "sourceSystem", ss, "sourceId", sid, "token", "", "tokenSecrect", "", "expireTime", 0L,
					"snsNick", "");
		}
		if (sid.isEmpty()) {
			throw new Refusal(E_PARAM, "缺少微博账号信息");
		}
		if (db.first("sns", b -> b.i("sourceSystem") == ss && b.s("sourceId").equals(sid) && b.l("userId") != me) != null) {
			throw new Refusal(E_DENIED, "该微博账号已绑定其他用户");
		}
		if (mine == null) {
			mine = db.add("sns", rec("userId", me, "sourceSystem", ss));
		}
		mine.put("sourceId", sid);
		mine.put("snsNick", snsNick(ss, sid));
		mine.put("token", token);
		mine.put("tokenSecrect", q.optString("tokenSecrect"));
		mine.put("expireTime", q.optLong("expireTime"));
		mine.put("lastModTime", mNow / 1000);
		return snsView(mine);
	}

	// ---------------------------------------------------------------- 消费记录、评论

	/** 删除、转发或发表 */
	private Rec publish(JSONObject q) {
		Rec me = me();
		if (q.optBoolean("isDeleted")) {
			Rec s = sharing(q.opt("id"));
			if (s.l("userId") != me.id()) {
				throw new Refusal(E_DENIED, "只能删除自己的消费记录");
			}
			s.put("isDeleted", true);
			return new Rec();
		}
		String content = q.optString("content");
		Rec s = rec("userId", me.id(), "content", content, "time", mNow, "views", 0L);
		List<Rec> imgs = new ArrayList<Rec>();
		if (q.has("sharingId")) {
			Rec root = sharing(q.opt("sharingId"));
			Rec parent = q.has("forwardingId") ? sharing(q.opt("forwardingId")) : root;
			s.set("type", 1).set("rootId", root.id()).set("parentId", parent.id())
					.set("toUserId", q.has("toUserId") ? q.optLong("toUserId") : parent.l("userId"));
		} else {
			String image = q.optString("image");
			String audio = q.optString("audio");
			if (content.trim().isEmpty() && image.isEmpty() && audio.isEmpty() && mFiles.isEmpty()) {
				throw new Refusal(E_PARAM, "内容不能为空");
			}
			List<String> cats = new ArrayList<String>();
			JSONArray jcats = q.optJSONArray("cats");
			for (int k = 0; jcats != null && k < jcats.length(); k++) {
				cats.add(jcats.optString(k));
			}
			s.set("type", 0).set("longitude", q.optLong("longitude")).set("latitude", q.optLong("latitude"))
					.set("city", q.optString("city")).set("cats", cats).set("snsTargets", longs(q.optJSONArray("snsTargets")));
			if (!image.isEmpty()) {
				Rec img = rec("url", image);
				double ratio = q.optDouble("imageRatio", 0);
				if (ratio > 0 && !Double.isInfinite(ratio)) {
					img.put("ratio", ratio);
				}
				imgs.add(img);
			}
			if (!audio.isEmpty()) {
				s.put("audio", audio);
				s.put("audioDuration", finite(q.optDouble("audioDuration", 0)));
			}
			JSONObject tt = q.optJSONObject("tradeTgt");
			if (tt != null) {
				s.put("tradeTgtId", tradeTarget(tt, q.optString("city"), String.join(";", cats)).id());
			}
		}
		for (Upload f : mFiles) {
			imgs.add(rec("url", store("sharing" + me.id(), f)));
		}
		s.put("imgs", imgs);
		db.add("sharing", s);
		return new Rec();
	}

	/** 按id，或按来源、名称找商户，找不到就新建 */
	private Rec tradeTarget(JSONObject tt, String city, String cate) {
		if (tt.optLong("id") > 0) {
			return target(tt.optLong("id"));
		}
		String name = tt.optString("name").trim();
		if (name.isEmpty()) {
			throw new Refusal(E_PARAM, "商户名称不能为空");
		}
		int st = tt.optInt("sourceType");
		String sid = tt.optString("sourceId");
		Rec t = db.first("tradeTgt", r -> (st > 0 && !sid.isEmpty() && r.i("sourceType") == st && r.s("sourceId").equals(sid))
				|| r.s("name").equals(name));
		if (t == null) {
			t = db.add("tradeTgt", rec("name", name, "longitude", tt.optLong("longitude"), "latitude", tt.optLong("latitude"),
					"address", tt.optString("address"), "phone", tt.optString("phone"), "cate", cate, "desc", "",
					"rate", finite(tt.optDouble("rate", 0)), "cost", tt.optInt("cost"), "city", city, "online", false,
					"sourceType", st, "sourceId", sid, "image", ""));
		}
		return t;
	}

	/** 新评论、回复或删除 */
	private Rec comment(JSONObject q) {
		Rec me = me();
		if (q.optBoolean("isDeleted")) {
			Rec c = live("comment", num(q.opt("id")));
			if (c == null) {
				throw new Refusal(E_NOT_FOUND, "评论不存在或已删除");
			}
			Rec s = db.get("sharing", c.l("sharingId"));
			if (c.l("userId") != me.id() && s.l("userId") != me.id()) {
				throw new Refusal(E_DENIED, "只能删除自己的评论或自己消费记录下的评论");
			}
			c.put("isDeleted", true);
			return new Rec();
		}
		Rec to = null;
		if (q.has("toCommentId")) {
			to = live("comment", num(q.opt("toCommentId")));
			if (to == null) {
				throw new Refusal(E_NOT_FOUND, "回复的评论不存在或已删除");
			}
		}
		if (!q.has("sharingId") && to == null) {
			throw new Refusal(E_PARAM, "缺少评论的消费记录");
		}
		Rec s = sharing(q.has("sharingId") ? q.opt("sharingId") : to.l("sharingId"));
		String content = q.optString("content");
		String audio = q.optString("audio");
		if (content.trim().isEmpty() && audio.isEmpty()) {
			throw new Refusal(E_PARAM, "评论内容不能为空");
		}
		Rec c = rec("userId", me.id(), "sharingId", s.id(), "content", content, "time", mNow,
				"toCommentId", to == null ? 0L : to.id(),
				"toUserId", q.has("toUserId") ? q.optLong("toUserId") : (to != null ? to : s).l("userId"));
		if (!audio.isEmpty()) {
			c.put("audio", audio);
			c.put("audioDuration", finite(q.optDouble("audioDuration", 0)));
		}
		db.add("comment", c);
		return new Rec();
	}

	// ---------------------------------------------------------------- 勋章、话题

	private Rec medals(JSONObject q) {
		long uid = q.optLong("userId");
		int type = q.optInt("type");
		long ts = q.optLong("timestamp");
		if (uid > 0) {
			user(uid);
		}
		List<Rec> list = db.find("medal", m -> uid <= 0 || type == 0 || (earned(uid, m) != null) == (type == 1));
		Rec reply = page(q, list, "medals", m -> medalView(m, uid, ts));
		reply.put("timestamp", mNow);
		return reply;
	}

	private Rec claimMedal(JSONObject q) {
		Rec me = me();
		Rec m = db.get("medal", q.optLong("id"));
		if (m == null) {
			throw new Refusal(E_NOT_FOUND, "勋章不存在");
		}
		if (earned(me.id(), m) != null) {
			throw new Refusal(E_MEDAL, "已经领取过这枚勋章");
		}
		if (!claimable(me.id(), m)) {
			throw new Refusal(E_MEDAL, "还没有达到领取条件：" + m.s("ruleDesc"));
		}
		db.add("userMedal", rec("userId", me.id(), "medalId", m.id(), "time", mNow));
		notify(me.id(), 0, "恭喜获得勋章「" + m.s("name") + "」");
		return new Rec();
	}

	private Rec earned(long uid, Rec m) {
		return db.first("userMedal", e -> e.l("userId") == uid && e.l("medalId") == m.id());
	}

	private boolean claimable(long uid, Rec m) {
		return earned(uid, m) == null && progress(uid, m.s("rule")) >= m.i("need");
	}

	/** 勋章条件的进度，由存储的数据算出 */
	private int progress(long uid, String rule) {
		switch (rule) {
		case "login":
			return 1;
		case "sharing":
			return sharings(s -> s.l("userId") == uid && s.i("type") == 0).size();
		case "comment":
			return comments(c -> c.l("userId") == uid).size();
		case "follow":
			return db.count("follow", f -> f.l("from") == uid);
		case "popular":
			return received(uid, 0).size();
		default:
			return 0;
		}
	}

	private Rec followTopics(JSONObject q) {
		long me = me().id();
		JSONArray items = q.optJSONArray("follows");
		if (items == null) {
			throw new Refusal(E_PARAM, "缺少话题");
		}
		for (int k = 0; k < items.length(); k++) {
			topic(items.optJSONObject(k).opt("id"));
		}
		for (int k = 0; k < items.length(); k++) {
			long id = topic(items.optJSONObject(k).opt("id")).id();
			Rec f = db.first("topicFollow", r -> r.l("userId") == me && r.l("topicId") == id);
			if (items.optJSONObject(k).optBoolean("following")) {
				if (f == null) {
					db.add("topicFollow", rec("userId", me, "topicId", id, "time", mNow));
				}
			} else if (f != null) {
				db.remove("topicFollow", f.id());
			}
		}
		return new Rec();
	}

	/** 话题下的消费记录：内容或类别提到话题，或在话题的商户 */
	private List<Rec> topicSharings(Rec t) {
		List<?> tgtIds = (List<?>) t.get("tgtIds");
		return sharings(s -> s.i("type") == 0 && (s.s("content").contains(t.s("tag")) || s.s("content").contains(t.s("keyword"))
				|| String.valueOf(s.get("cats")).contains(t.s("keyword")) || tgtIds.contains(s.l("tradeTgtId"))));
	}

	/** 消费记录所在的话题：客户端把它们当作记录的标签显示，点开是话题页(id、名称、商户) */
	private List<Rec> topicsOf(Rec s) {
		List<Rec> ret = new ArrayList<Rec>();
		for (Rec t : db.find("topic", t -> topicSharings(t).contains(s))) {
			Rec v = topicView(t);
			ret.add(rec("id", v.get("id"), "tag", v.get("tag"), "stores", v.get("stores")));
		}
		return ret;
	}

	private List<Rec> topicFans(long topicId) {
		return db.find("topicFollow", f -> f.l("topicId") == topicId);
	}

	// ---------------------------------------------------------------- 查找

	private Rec me() {
		if (mCaller == null) {
			throw new Refusal(E_LOGIN, mBadLogin ? "账号或密码错误，请重新登录" : "请先登录");
		}
		return mCaller;
	}

	private long myId() {
		return mCaller == null ? 0 : mCaller.id();
	}

	private Rec user(long id) {
		Rec u = db.get("user", id);
		if (u == null) {
			throw new Refusal(E_NOT_FOUND, "用户不存在");
		}
		return u;
	}

	/** 请求里的用户，没有时为登录用户 */
	private Rec userOf(JSONObject q, String key) {
		return q.optLong(key) > 0 ? user(q.optLong(key)) : me();
	}

	private Rec sharing(Object id) {
		Rec s = live("sharing", num(id));
		if (s == null) {
			throw new Refusal(E_NOT_FOUND, "消费记录不存在或已删除");
		}
		return s;
	}

	private Rec target(long id) {
		Rec t = db.get("tradeTgt", id);
		if (t == null) {
			throw new Refusal(E_NOT_FOUND, "商户不存在");
		}
		return t;
	}

	private Rec topic(Object id) {
		Rec t = db.get("topic", num(id));
		if (t == null) {
			throw new Refusal(E_NOT_FOUND, "话题不存在");
		}
		return t;
	}

	/** 未删除的记录 */
	private Rec live(String table, long id) {
		Rec r = db.get(table, id);
		return r == null || r.b("isDeleted") ? null : r;
	}

	private List<Rec> sharings(Predicate<Rec> p) {
		return db.find("sharing", s -> !s.b("isDeleted") && p.test(s));
	}

	private List<Rec> comments(Predicate<Rec> p) {
		return db.find("comment", c -> !c.b("isDeleted") && live("sharing", c.l("sharingId")) != null && p.test(c));
	}

	private List<Rec> forwardings(long id) {
		return sharings(s -> s.i("type") == 1 && (s.l("parentId") == id || s.l("rootId") == id));
	}

	/** 喜欢(心情1)的记录 */
	private List<Rec> favors(long sharingId) {
		return db.find("mood", m -> m.l("sharingId") == sharingId && m.i("mood") == 1);
	}

	/** 别人在after之后对uid的消费记录表示的喜欢 */
	private List<Rec> received(long uid, long after) {
		return db.find("mood", m -> m.i("mood") == 1 && m.l("userId") != uid && m.l("time") > after
				&& db.first("sharing", s -> s.id() == m.l("sharingId") && s.l("userId") == uid && !s.b("isDeleted")) != null);
	}

	private List<Rec> fans(long uid) {
		return db.find("follow", f -> f.l("to") == uid);
	}

	private boolean follows(long from, long to) {
		return db.first("follow", f -> f.l("from") == from && f.l("to") == to) != null;
	}

	/** 别人转发给u的，或内容里@了u的 */
	private List<Rec> mentions(Rec u) {
		String at = "@" + u.s("nick");
		return sharings(s -> s.l("userId") != u.id() && (s.l("toUserId") == u.id() || s.s("content").contains(at)));
	}

	private Rec myMood(long sharingId) {
		long me = myId();
		return db.first("mood", m -> m.l("sharingId") == sharingId && m.l("userId") == me);
	}

	/** 内容、类别或商户类别里出现的标签 */
	private List<Rec> tagsOf(Rec s) {
		Rec t = db.get("tradeTgt", s.l("tradeTgtId"));
		String text = s.s("content") + " " + s.get("cats") + " " + (t == null ? "" : t.s("cate"));
		return db.find("tag", tag -> !tag.b("isDeleted") && text.contains(tag.s("tag")));
	}

	/** 用户的兴趣：设置过(请求4)的用设置的，否则取其消费记录的标签 */
	private List<Rec> interests(long uid) {
		if (db.get("user", uid).containsKey("interests")) {
			return castRecs(db.get("user", uid).get("interests"));
		}
		Set<Rec> ret = new LinkedHashSet<Rec>();
		for (Rec s : sharings(s -> s.l("userId") == uid)) {
			ret.addAll(tagsOf(s));
		}
		return new ArrayList<Rec>(ret);
	}

	private boolean matches(Rec s, String filter) {
		Rec t = db.get("tradeTgt", s.l("tradeTgtId"));
		return s.s("content").contains(filter) || String.valueOf(s.get("cats")).contains(filter)
				|| (t != null && t.s("name").contains(filter));
	}

	private String cityOf(Rec u) {
		return u.l("cityId") > 0 ? placeName(u.l("cityId")) : u.s("city");
	}

	private String placeName(long id) {
		Rec r = db.get("location", id);
		return r == null ? "" : r.s("name");
	}

	private long cleared(Rec u, int type) {
		return ((Rec) u.get("cleared")).l(String.valueOf(type));
	}

	private void notify(long owner, long from, String content) {
		db.add("notification", rec("userId", owner, "fromId", from, "content", content, "status", 0, "createTime", mNow));
	}

	/** 热度：浏览数加上评论、转发、喜欢的加权 */
	private int score(Rec s) {
		return countView(s).i("popularDegreeScore");
	}

	// ---------------------------------------------------------------- 回复的JSON

	private Rec userView(Rec u) {
		int relation = 0;
		if (mCaller != null && follows(myId(), u.id())) {
			relation |= 1;
		}
		if (mCaller != null && follows(u.id(), myId())) {
			relation |= 2;
		}
		int sharingCount = sharings(s -> s.l("userId") == u.id()).size();
		return rec("id", u.id(), "nick", u.s("nick"), "snsNick", u.s("snsNick"), "email", u.s("email"),
				"gender", u.i("gender"), "relation", relation, "countryId", u.l("countryId"),
				"countryName", placeName(u.l("countryId")), "stateId", u.l("stateId"), "cityId", u.l("cityId"),
				"regionId", u.l("regionId"), "avatar", u.s("avatar"), "userExt", u.get("userExt"),
				"userGrade", rec("grade", Math.min(10, 1 + sharingCount / 5)),
				"userLoginLog", rec("lastLoginTime", u.l("lastLoginTime") / 1000), "userInterest", interests(u.id()));
	}

	private Rec snsView(Rec b) {
		return rec("id", b.id(), "sourceSystem", b.i("sourceSystem"), "expireTime", b.l("expireTime"),
				"sourceId", b.s("sourceId"), "token", b.s("token"), "tokenSecrect", b.s("tokenSecrect"), "snsNick", b.s("snsNick"));
	}

	private Rec countView(Rec s) {
		int comments = comments(c -> c.l("sharingId") == s.id()).size();
		int forwards = forwardings(s.id()).size();
		int favors = favors(s.id()).size();
		int hates = db.count("mood", m -> m.l("sharingId") == s.id() && m.i("mood") == 0);
		long views = s.l("views");
		// 客户端把moodCount当作喜欢数显示，心情列表也只列喜欢
		return rec("commentCount", comments, "forwardingCount", forwards, "favorCount", favors, "hateCount", hates,
				"collectionCount", favors, "viewCount", views,
				"popularDegreeScore", (int) views + 2 * comments + 3 * forwards + 3 * favors, "moodCount", favors);
	}

	/** full时带上最近的评论和喜欢 */
	private Rec sharingView(Rec s, boolean full) {
		Rec v = rec("id", String.valueOf(s.id()), "type", s.i("type"), "content", s.s("content"), "time", s.l("time"),
				"longitude", s.l("longitude"), "latitude", s.l("latitude"), "city", s.s("city"),
				"user", userView(db.get("user", s.l("userId"))), "sharingCount", countView(s), "tags", topicsOf(s),
				"imgs", s.get("imgs"), "cats", s.get("cats"), "audio", s.get("audio"), "audioDuration", s.get("audioDuration"));
		Rec t = db.get("tradeTgt", s.l("tradeTgtId"));
		if (t != null) {
			v.put("tradeTgt", targetView(t, 0));
		}
		Rec root = s.i("type") == 1 ? live("sharing", s.l("rootId")) : null;
		if (root != null) {
			v.put("sharing", sharingView(root, false));
		}
		Rec mood = mCaller == null ? null : myMood(s.id());
		if (mood != null) {
			v.put("mood", moodView(mood));
		}
		if (full) {
			List<Rec> comments = newest(comments(c -> c.l("sharingId") == s.id()), "time");
			v.put("comments", map(comments.subList(0, Math.min(2, comments.size())), this::commentView));
			List<Rec> favors = newest(favors(s.id()), "time");
			v.put("moods", map(favors.subList(0, Math.min(8, favors.size())), this::moodView));
		}
		return v;
	}

	private Rec commentView(Rec c) {
		Rec v = rec("id", c.id(), "type", c.l("toCommentId") > 0 ? 3 : 2, "time", c.l("time"), "content", c.s("content"),
				"user", userView(db.get("user", c.l("userId"))), "sharingId", String.valueOf(c.l("sharingId")),
				"audio", c.get("audio"), "audioDuration", c.get("audioDuration"));
		Rec s = live("sharing", c.l("sharingId"));
		if (s != null) {
			v.put("sharing", sharingView(s, false));
		}
		Rec to = live("comment", c.l("toCommentId"));
		if (to != null) {
			v.put("comment", rec("id", to.id(), "type", to.l("toCommentId") > 0 ? 3 : 2, "time", to.l("time"),
					"content", to.s("content"), "user", userView(db.get("user", to.l("userId")))));
		}
		return v;
	}

	/** 评论按消费记录的样子返回(type 2)：sharing为被评论的记录，它是转发时originSharing为原记录 */
	private Rec commentAsSharing(Rec c) {
		Rec v = rec("id", String.valueOf(c.id()), "type", 2, "content", c.s("content"), "time", c.l("time"),
				"user", userView(db.get("user", c.l("userId"))), "audio", c.get("audio"), "audioDuration", c.get("audioDuration"));
		Rec s = live("sharing", c.l("sharingId"));
		if (s != null) {
			v.put("sharing", sharingView(s, false));
			Rec root = s.i("type") == 1 ? live("sharing", s.l("rootId")) : null;
			if (root != null) {
				v.put("originSharing", sharingView(root, false));
			}
		}
		return v;
	}

	private Rec moodView(Rec m) {
		return rec("id", m.id(), "time", m.l("time"), "mood", m.i("mood"), "user", userView(db.get("user", m.l("userId"))));
	}

	private Rec notificationView(Rec n) {
		Rec from = db.get("user", n.l("fromId"));
		return rec("id", n.id(), "content", n.s("content"), "status", n.i("status"), "createTime", n.l("createTime"),
				"user", from == null ? null : userView(from));
	}

	private Rec targetView(Rec t, long lastUse) {
		return rec("id", t.id(), "name", t.s("name"), "longitude", t.l("longitude"), "latitude", t.l("latitude"),
				"lng", t.l("longitude"), "lat", t.l("latitude"), "address", t.s("address"), "phone", t.s("phone"),
				"cate", t.s("cate"), "desc", t.s("desc"), "rate", t.d("rate"), "cost", t.i("cost"), "image", t.s("image"),
				"lastUseTime", lastUse > 0 ? lastUse : null);
	}

	/** stores为话题商户：<name>..</name><addr>..</addr><lat>..</lat><lon>..</lon></loc> 连写 */
	private Rec topicView(Rec t) {
		List<Rec> imgs = new ArrayList<Rec>();
		imgs.add(rec("url", t.s("image")));
		for (Rec s : newest(topicSharings(t), "time")) {
			imgs.addAll(castRecs(s.get("imgs")));
		}
		StringBuilder stores = new StringBuilder();
		for (Object id : (List<?>) t.get("tgtIds")) {
			Rec tgt = db.get("tradeTgt", (Long) id);
			if (tgt.l("latitude") != 0) {
				stores.append("<name>").append(tgt.s("name")).append("</name><addr>").append(tgt.s("address"))
						.append("</addr><lat>").append(tgt.l("latitude")).append("</lat><lon>").append(tgt.l("longitude"))
						.append("</lon></loc>");
			}
		}
		long me = myId();
		boolean followed = db.first("topicFollow", f -> f.l("userId") == me && f.l("topicId") == t.id()) != null;
		return rec("id", String.valueOf(t.id()), "tag", t.s("tag"), "user", userView(db.get("user", t.l("userId"))), "relation", followed ? 1 : 0,
				"date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(t.l("time"))),
				"imgs", imgs.subList(0, Math.min(4, imgs.size())), "stores", stores.toString());
	}

	private Rec medalView(Rec m, long uid, long timestamp) {
		Rec e = uid > 0 ? earned(uid, m) : null;
		long since = e != null ? e.l("time") : m.l("time");
		return rec("id", m.id(), "name", m.s("name"), "descr", m.s("descr"), "flag", uid > 0 && claimable(uid, m) ? 1 : 0,
				"isNew", since > timestamp ? 1 : 0, "expireDes", m.s("expireDes"), "ruleDesc", m.s("ruleDesc"),
				"imgUrl", m.s("imgUrl"));
	}

	// ---------------------------------------------------------------- 小工具

	/** 分页：startIndex从1起，size条；totalSize为总数 */
	private Rec page(JSONObject q, List<Rec> items, String key, Function<Rec, Rec> view) {
		int start = Math.max(1, q.optInt("startIndex", 1));
		int size = q.optInt("size", 20) > 0 ? q.optInt("size", 20) : 20;
		int from = Math.min(start - 1, items.size());
		return rec("totalSize", items.size(), key, map(items.subList(from, Math.min(items.size(), from + size)), view));
	}

	private static List<Rec> map(List<Rec> items, Function<Rec, Rec> view) {
		List<Rec> ret = new ArrayList<Rec>();
		for (Rec r : items) {
			ret.add(view.apply(r));
		}
		return ret;
	}

	/** 按key从新到旧，同时刻的后加入者在前 */
	private static List<Rec> newest(List<Rec> list, String key) {
		list.sort(Comparator.comparingLong((Rec r) -> r.l(key)).thenComparingLong(Rec::id).reversed());
		return list;
	}

	private static int countAfter(List<Rec> list, String key, long after) {
		int n = 0;
		for (Rec r : list) {
			if (r.l(key) > after) {
				n++;
			}
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private static List<Rec> castRecs(Object list) {
		return list == null ? new ArrayList<Rec>() : (List<Rec>) list;
	}

	private static boolean anyTag(List<Rec> tags, Set<Long> ids) {
		for (Rec t : tags) {
			if (ids.contains(t.id())) {
				return true;
			}
		}
		return false;
	}

	/** 城市为空或"全国"时不限 */
	private static boolean inCity(String value, String city) {
		return city == null || city.isEmpty() || "全国".equals(city) || city.equals(value);
	}

	private static Set<Long> longs(JSONArray a) {
		Set<Long> ret = new LinkedHashSet<Long>();
		for (int k = 0; a != null && k < a.length(); k++) {
			ret.add(a.optLong(k));
		}
		return ret;
	}

	/** 数字或数字串，其他为0 */
	private static long num(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v == null ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double finite(double d) {
		return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
	}

	/** 两点距离(米)，坐标为度×1e6 */
	private static double meters(long lat1, long lng1, long lat2, long lng2) {
		double a1 = Math.toRadians(lat1 / 1e6), a2 = Math.toRadians(lat2 / 1e6);
		double dLat = a2 - a1, dLng = Math.toRadians((lng2 - lng1) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** 按数字段比较版本名，如"1.10" > "1.9" */
	static int compareVersions(String a, String b) {
		String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			long p = k < x.length && !x[k].isEmpty() ? Long.parseLong(x[k]) : 0;
			long r = k < y.length && !y[k].isEmpty() ? Long.parseLong(y[k]) : 0;
			if (p != r) {
				return p < r ? -1 : 1;
			}
		}
		return 0;
	}
}
