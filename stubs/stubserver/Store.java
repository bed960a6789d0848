/* Stand-in for the app's backend (not the real server): in-memory tables and the seed data a server would hold. */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 内存中的数据表：每张表按id存放记录，记录是键值表，回复时直接转成JSON
 */
final class Store {

	/** 一条记录；set遇到null不写，取值缺省为0或"" */
	static final class Rec extends LinkedHashMap<String, Object> {
		Rec set(String key, Object value) {
			if (value != null) {
				put(key, value);
			}
			return this;
		}

		long l(String key) {
			Object v = get(key);
			return v instanceof Number ? ((Number) v).longValue() : 0;
		}

		int i(String key) {
			return (int) l(key);
		}

		double d(String key) {
			Object v = get(key);
			return v instanceof Number ? ((Number) v).doubleValue() : 0;
		}

		String s(String key) {
			Object v = get(key);
			return v == null ? "" : v.toString();
		}

		boolean b(String key) {
			return Boolean.TRUE.equals(get(key));
		}

		long id() {
			return l("id");
		}
	}

	static Rec rec(Object... kv) {
		Rec r = new Rec();
		for (int i = 0; i < kv.length; i += 2) {
			r.set((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	private final Map<String, Map<Long, Rec>> mTables = new HashMap<String, Map<Long, Rec>>();
	private final Map<String, Long> mLastIds = new HashMap<String, Long>();
	/** 上传的文件，按文件名 */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private Map<Long, Rec> rows(String table) {
		Map<Long, Rec> rows = mTables.get(table);
		if (rows == null) {
			rows = new LinkedHashMap<Long, Rec>();
			mTables.put(table, rows);
		}
		return rows;
	}

	/** 记录没有id时取该表下一个id */
	Rec add(String table, Rec r) {
		long last = mLastIds.containsKey(table) ? mLastIds.get(table) : 0;
		long id = r.containsKey("id") ? r.id() : last + 1;
		mLastIds.put(table, Math.max(last, id));
		r.put("id", id);
		rows(table).put(id, r);
		return r;
	}

	Rec get(String table, long id) {
		return rows(table).get(id);
	}

	/** 按加入顺序 */
	List<Rec> find(String table, Predicate<Rec> p) {
		List<Rec> ret = new ArrayList<Rec>();
		for (Rec r : rows(table).values()) {
			if (p.test(r)) {
				ret.add(r);
			}
		}
		return ret;
	}

	Rec first(String table, Predicate<Rec> p) {
		for (Rec r : rows(table).values()) {
			if (p.test(r)) {
				return r;
			}
		}
		return null;
	}

	int count(String table, Predicate<Rec> p) {
		return find(table, p).size();
	}

	void remove(String table, long id) {
		rows(table).remove(id);
	}

	// ---------------------------------------------------------------- 初始数据

	static final String SITE = "http://www.site.example";
	static final String APK_URL = SITE + "/download/expenser.apk";
	/** 服务器上的最新版本 */
	static final String LATEST_VERSION = "2.0.0";

	/** 省市区、标签、商户、话题、勋章；lastModTime取服务启动时刻(秒) */
	void seed(long nowMs) {
		long sec = nowMs / 1000;
		add("location", rec("id", 1L, "name", "中国", "code", 86, "grade", 0, "parentId", 0L, "lastModTime", sec));
		String[][] tree = {
				// 省, 市, 区...（编码, 名称）
				{ "330000", "浙江省" }, { "330100", "杭州市", "330106", "西湖区", "330102", "上城区", "330108", "滨江区" },
				{ "330200", "宁波市", "330203", "海曙区", "330205", "江北区" },
				{ "110000", "北京" }, { "110100", "北京市", "110101", "东城区", "110102", "西城区", "110105", "朝阳区", "110108", "海淀区" },
				{ "310000", "上海" }, { "310100", "上海市", "310101", "黄浦区", "310104", "徐汇区", "310115", "浦东新区" },
				{ "440000", "广东省" }, { "440100", "广州市", "440106", "天河区", "440104", "越秀区" },
				{ "440300", "深圳市", "440305", "南山区", "440304", "福田区" },
				{ "510000", "四川省" }, { "510100", "成都市", "510104", "锦江区", "510107", "武侯区" } };
		long province = 0;
		for (String[] row : tree) {
			if (row.length == 2) {
				province = Long.parseLong(row[0]);
				addLocation(province, row[1], 1, 1, sec);
			} else {
				long city = Long.parseLong(row[0]);
				addLocation(city, row[1], 2, province, sec);
				for (int k = 2; k < row.length; k += 2) {
					addLocation(Long.parseLong(row[k]), row[k + 1], 3, city, sec);
				}
			}
		}

		String[] tags = { "美食", "火锅", "咖啡", "甜点", "小吃", "购物", "服饰", "数码", "电影", "KTV", "旅游", "酒店", "健身", "丽人" };
		for (int k = 0; k < tags.length; k++) {
			add("tag", rec("tag", tags[k], "isDefault", k < 4, "isBlack", false, "isDeleted", false,
					"isRecommended", true, "lastModTime", sec, "orderNo", k + 1));
		}

		// 商户：经纬度为度×1e6，sourceType 1街旁 2爱帮
		addTarget("湖畔咖啡馆", 120150000, 30258000, "杭州市西湖区北山街12号", "0571-87000001", "美食;咖啡", 4, 45, "杭州市", false);
		addTarget("河坊街小吃铺", 120170000, 30244000, "杭州市上城区河坊街88号", "0571-87000002", "美食;小吃", 4, 30, "杭州市", false);
		addTarget("湖滨购物中心", 120164000, 30259000, "杭州市上城区延安路200号", "0571-87000003", "购物;服饰", 5, 300, "杭州市", false);
		addTarget("老城火锅", 116404000, 39915000, "北京市东城区王府井大街50号", "010-65000001", "美食;火锅", 4, 120, "北京市", false);
		addTarget("外滩影城", 121490000, 31240000, "上海市黄浦区中山东一路20号", "021-63000001", "电影", 4, 80, "上海市", false);
		addTarget("春熙健身会所", 104080000, 30657000, "成都市锦江区春熙路30号", "028-86000001", "健身", 3, 150, "成都市", false);
		addTarget("网上数码商城", 0, 0, "", "400-800-0001", "购物;数码", 5, 0, "", true);
		addTarget("网上鲜花店", 0, 0, "", "400-800-0002", "购物", 4, 0, "", true);

		// 编辑：话题的发起人
		long editor = add("user", rec("account", "editor", "nick", "小编", "snsNick", "", "email", "", "gender", 3,
				"createTime", nowMs, "cleared", new Rec(),
				"userExt", rec("signature", "", "education", 0, "realName", "", "address", "", "birthday", 0L))).id();
		// 话题：tgtIds为话题下的商户；id从101起，与标签分开(兴趣可引用二者)
		addTopic(101, "西湖边喝咖啡", "杭州市", "咖啡", new long[] { 1 }, editor, nowMs);
		addTopic(102, "河坊街吃什么", "杭州市", "小吃", new long[] { 2 }, editor, nowMs);
		addTopic(103, "周末逛街", "", "购物", new long[] { 3, 7, 8 }, editor, nowMs);
		addTopic(104, "冬天的火锅", "", "火锅", new long[] { 4 }, editor, nowMs);

		// 勋章：rule为计算进度的数据，need为需要的数量
		addMedal("新人报到", "欢迎来到示例应用", "注册即可领取", "login", 1, nowMs);
		addMedal("初次分享", "发表了第一条消费记录", "发表1条消费记录", "sharing", 1, nowMs);
		addMedal("评论达人", "积极参与讨论", "发表5条评论", "comment", 5, nowMs);
		addMedal("交友广泛", "关注了不少朋友", "关注5位用户", "follow", 5, nowMs);
		addMedal("人气之星", "分享受到大家喜欢", "消费记录被喜欢10次", "popular", 10, nowMs);
	}

	private void addLocation(long id, String name, int grade, long parentId, long sec) {
		add("location", rec("id", id, "name", name, "code", (int) id, "grade", grade, "parentId", parentId, "lastModTime", sec));
	}

	private void addTarget(String name, long lng, long lat, String addr, String phone, String cate, int rate,
			int cost, String city, boolean online) {
		Rec t = add("tradeTgt", rec("name", name, "longitude", lng, "latitude", lat, "address", addr, "phone", phone,
				"cate", cate, "desc", name + "，" + cate.replace(';', '、'), "rate", rate, "cost", cost, "city", city,
				"online", online, "sourceType", 0, "sourceId", ""));
		t.put("image", SITE + "/img/target" + t.id() + ".png");
	}

	private void addTopic(long topicId, String name, String city, String tag, long[] tgtIds, long userId, long nowMs) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : tgtIds) {
			ids.add(id);
		}
		Rec t = add("topic", rec("id", topicId, "tag", name, "city", city, "keyword", tag, "tgtIds", ids, "userId", userId, "time", nowMs));
		t.put("image", SITE + "/img/topic" + t.id() + ".png");
	}

	private void addMedal(String name, String descr, String ruleDesc, String rule, int need, long nowMs) {
		Rec m = add("medal", rec("name", name, "descr", descr, "ruleDesc", ruleDesc, "expireDes", "长期有效",
				"rule", rule, "need", need, "time", nowMs));
		m.put("imgUrl", SITE + "/img/medal" + m.id() + ".png");
	}
}
