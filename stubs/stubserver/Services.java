/* Stand-in for the outside web services the app calls (UpYun storage, the Google geocoder, Jiepang and Aibang place
 * search, Sina/Tencent weibo sign-in and posting, the software-recommendation page): not the real services. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;

import stubserver.Store.Rec;
import static stubserver.Store.rec;

/**
 * 外部服务，每次登记都是新的数据：又拍云存取文件，地址解析，街旁/爱帮找商户，微博授权和发图片微博，软件推荐页
 */
final class Services {

	/** 地址解析用的地点：国家代码|国家|省|市|区|街道|纬度|经度 */
	private static final String[] PLACES = { "CN|中国|浙江省|杭州市|西湖区|北山街|30.258|120.150",
			"CN|中国|浙江省|杭州市|上城区|河坊街|30.244|120.170", "CN|中国|浙江省|杭州市|滨江区|江南大道|30.208|120.212",
			"CN|中国|浙江省|宁波市|海曙区|中山西路|29.870|121.550", "CN|中国|北京市|北京市|东城区|王府井大街|39.915|116.404",
			"CN|中国|北京市|北京市|海淀区|中关村大街|39.983|116.316", "CN|中国|上海市|上海市|黄浦区|中山东一路|31.240|121.490",
			"CN|中国|上海市|上海市|浦东新区|世纪大道|31.228|121.525", "CN|中国|广东省|广州市|天河区|天河路|23.132|113.327",
			"CN|中国|广东省|深圳市|福田区|深南大道|22.541|114.057", "CN|中国|四川省|成都市|锦江区|春熙路|30.657|104.080",
			"CN|中国|海南省|三亚市|吉阳区|解放路|18.253|109.512", "CN|中国|湖北省|武汉市|江汉区|江汉路|30.580|114.290",
			"CN|中国|湖南省|长沙市|芙蓉区|五一大道|28.196|112.977", "CN|中国|江苏省|南京市|玄武区|中山路|32.050|118.790",
			"CN|中国|天津市|天津市|和平区|南京路|39.117|117.200", "CN|中国|甘肃省|兰州市|城关区|庆阳路|36.061|103.834",
			"CN|中国|陕西省|西安市|碑林区|东大街|34.260|108.947", "CN|中国|广西壮族自治区|桂林市|秀峰区|中山中路|25.282|110.290",
			"CN|中国|云南省|丽江市|古城区|新华街|26.872|100.233", "CN|中国|黑龙江省|哈尔滨市|道里区|中央大街|45.773|126.617",
			"HK|香港|香港|香港|中西區|皇后大道中|22.282|114.158" };
	/** 离最近的地点超过这么远(米)就答不出地址 */
	private static final double GEO_RANGE = 100000;
	/** 授权得到的token的有效期(秒) */
	private static final long EXPIRES_IN = 7 * 24 * 3600;

	/** 存的文件："空间/路径" -> (Content-Type, 内容) */
	private final Map<String, SimpleEntry<String, byte[]>> mFiles = new ConcurrentHashMap<String, SimpleEntry<String, byte[]>>();
	/** 有坐标的商户，取后台的初始数据 */
	private final List<Rec> mTargets;
	/** 发出的微博：site、token、picBytes(图片字节数)、post(回复里的微博) */
	final List<Rec> posts = Collections.synchronizedList(new ArrayList<Rec>());

	private Services() {
		Store s = new Store();
		s.seed(System.currentTimeMillis());
		mTargets = s.find("tradeTgt", t -> !t.b("online"));
	}

	/** 把各主机的处理器放进hosts */
	static void register(Map<String, HttpHandler> hosts) {
		Services s = new Services();
		hosts.put("v0.api.upyun.com", ex -> s.upyunPut(ex, hosts));
		hosts.put("maps.google.com", s::geocode);
		hosts.put("api.jiepang.com", s::jiepang);
		hosts.put("openapi.aibang.com", s::aibang);
		hosts.put("api.weibo.com", s::sina);
		hosts.put("open.t.qq.com", s::tencent);
		hosts.put("auth.example", ex -> html(ex, 200, "授权完成", "<p>授权完成，可以关闭此页。</p>"));
		hosts.put(StubServer.SITE_HOST, s::softRecommend);
	}

	// ---------------------------------------------------------------- 又拍云

	/** PUT /空间/路径：存下内容，图片回复x-upyun-width/height；空间的访问域名<空间>.b0.upaiyun.com从此由这里回答 */
	private void upyunPut(HttpExchange ex, Map<String, HttpHandler> hosts) throws IOException {
		String path = ex.getRequestURI().getPath();
		int slash = path.indexOf('/', 1);
		// No Authorization header is read, so any PUT with a bucket and file name is stored here.
		// The real UpYun API rejects uploads that lack a valid signature or credentials.
		if (!ex.getRequestMethod().equals("PUT")) {
			text(ex, 405, "method not allowed");
			return;
		}
		if (slash < 2 || slash == path.length() - 1) {
			text(ex, 404, "no bucket or file name");
			return;
		}
		String bucket = path.substring(1, slash);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] data = ex.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("image/")) {
			int[] size = imageSize(data);
			if (size == null) {
				text(ex, 406, "not an image");
				return;
			}
			ex.getResponseHeaders().set("x-upyun-width", String.valueOf(size[0]));
			ex.getResponseHeaders().set("x-upyun-height", String.valueOf(size[1]));
			// The frame count is always "1", even for an animated image. Real UpYun reports the
			// image's actual number of frames in this header.
			ex.getResponseHeaders().set("x-upyun-frames", "1");
		}
		mFiles.put(bucket + path.substring(slash), new SimpleEntry<String, byte[]>(type == null ? "application/octet-stream" : type, data));
		hosts.put(bucket + ".b0.upaiyun.com", e -> upyunGet(e, bucket));
		StubServer.reply(ex, 200, "text/plain", new byte[0]);
	}

	/** GET <空间>.b0.upaiyun.com/路径，带!60、!200之类的缩略图后缀时给同一份内容 */
	private void upyunGet(HttpExchange ex, String bucket) throws IOException {
		// A thumbnail suffix such as !60 is stripped, and the original bytes come back unchanged.
		// Real UpYun serves a version of the image that is scaled for that suffix.
		SimpleEntry<String, byte[]> f = mFiles.get(bucket + ex.getRequestURI().getPath().replaceFirst("![^/]+$", ""));
		if (f == null) {
			text(ex, 404, "file not found");
		} else {
			// 按普通字节流给出：app把URLConnection.getContent()当InputStream用
			StubServer.reply(ex, 200, "application/octet-stream", f.getValue());
		}
	}

	/** 图片的宽高，只读文件头；不是能识别的图片时返回null */
	private static int[] imageSize(byte[] data) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader r = readers.next();
				r.setInput(in);
				int w = r.getWidth(0), h = r.getHeight(0);
				r.dispose();
				return w > 0 && h > 0 ? new int[] { w, h } : null;
			}
		} catch (IOException e) {
			// 坏文件按不是图片
		}
		return null;
	}

	// ---------------------------------------------------------------- 地址解析

	/** GET /maps/geo?q=纬度,经度&output=xml：最近的地点的kml，离所有地点都太远时状态602 */
	private void geocode(HttpExchange ex) throws IOException {
		String q = query(ex).getOrDefault("q", "");
		String[] ll = q.split(",");
		double lat = ll.length == 2 ? num(ll[0]) : Double.NaN, lon = ll.length == 2 ? num(ll[1]) : Double.NaN;
		String[] best = null;
		// Only the fixed PLACES table is searched, and a point farther than GEO_RANGE from every
		// entry gets no address. The real geocoder resolves coordinates anywhere.
		double bestM = GEO_RANGE;
		for (String row : PLACES) {
			String[] p = row.split("\\|");
			double m = meters(lat, lon, num(p[6]), num(p[7]));
			if (m <= bestM) {
				best = p;
				bestM = m;
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<kml xmlns=\"http://earth.google.com/kml/2.0\"><Response><name>")
				.append(xml(q)).append("</name><Status><code>").append(best == null ? (ll.length == 2 ? 602 : 601) : 200)
				.append("</code><request>geocode</request></Status>");
		if (best != null) {
			boolean cn = best[0].equals("CN");
			String locality = "<Locality><LocalityName>" + best[3] + "</LocalityName><DependentLocality><DependentLocalityName>"
					+ best[4] + "</DependentLocalityName><Thoroughfare><ThoroughfareName>" + best[5]
					+ "</ThoroughfareName></Thoroughfare></DependentLocality></Locality>";
			sb.append("<Placemark id=\"p1\"><address>")
					.append(best[1].equals(best[2]) ? best[1] : best[1] + best[2]).append(best[2].equals(best[3]) ? "" : best[3])
					.append(best[4]).append(best[5]).append("</address><AddressDetails Accuracy=\"6\" xmlns=\"urn:oasis:names:tc:ciq:xsdschema:xAL:2.0\">")
					.append("<Country><CountryNameCode>").append(best[0]).append("</CountryNameCode><CountryName>").append(best[1])
					.append("</CountryName><AdministrativeArea><AdministrativeAreaName>").append(best[2]).append("</AdministrativeAreaName>")
					.append(cn ? locality : "<SubAdministrativeArea><SubAdministrativeAreaName>" + best[3] + "</SubAdministrativeAreaName>"
							+ locality + "</SubAdministrativeArea>")
					.append("</AdministrativeArea></Country></AddressDetails><Point><coordinates>").append(best[7]).append(',')
					.append(best[6]).append(",0</coordinates></Point></Placemark>");
		}
		sb.append("</Response></kml>");
		StubServer.reply(ex, 200, "application/vnd.google-earth.kml+xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- 找商户

	/** GET /v1/locations/search?lat&lon&page&count&q&source：按距离排的商户，q为名称、地址或分类里的字，page从1起 */
	private void jiepang(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		if (!ex.getRequestURI().getPath().equals("/v1/locations/search")) {
			json(ex, 404, rec("error", "not found"));
			return;
		}
		// Any non-empty source value is accepted. Results come from the seeded Store records, not
		// from real venues.
		if (q.getOrDefault("source", "").isEmpty()) {
			json(ex, 400, rec("error", "source is required"));
			return;
		}
		String word = q.getOrDefault("q", "");
		List<Rec> found = near(num(q.get("lat")), num(q.get("lon")), t -> matches(t, word));
		int count = (int) num(q.getOrDefault("count", "20")), page = (int) num(q.getOrDefault("page", "1"));
		List<Rec> items = new ArrayList<Rec>();
		for (Rec t : slice(found, (page - 1) * count, page * count)) {
			items.add(rec("guid", Integer.toHexString(t.s("name").hashCode()), "name", t.s("name"), "addr", t.s("address"),
					"lat", t.l("latitude") / 1e6, "lon", t.l("longitude") / 1e6, "dist", t.s("dist")));
		}
		json(ex, 200, rec("items", items));
	}

	/**
	 * GET /search?app_key&city&lat&lng&(q|cate&as)&from&to&alt=json：城市里的商户，按距离排；
	 * cate为";"分隔的分类，as为离(lat,lng)的最远米数，from、to为从1起的名次(含两端)
	 */
	private void aibang(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		if (!ex.getRequestURI().getPath().equals("/search")) {
			json(ex, 404, rec("error", "not found"));
			return;
		}
		String city = q.getOrDefault("city", "").replaceFirst("市$", "");
		// Any non-empty app_key is accepted without checking it, unlike the real service, which
		// validates the key.
		if (q.getOrDefault("app_key", "").isEmpty() || city.isEmpty()) {
			json(ex, 400, rec("error", "app_key and city are required"));
			return;
		}
		String word = q.getOrDefault("q", "");
		String[] cates = q.getOrDefault("cate", "").split(";");
		double range = q.containsKey("as") ? num(q.get("as")) : Double.NaN;
		List<Rec> found = near(num(q.get("lat")), num(q.get("lng")), t -> t.s("city").startsWith(city) && matches(t, word)
				&& (cates[0].isEmpty() || cate(t, cates)) && !(t.d("m") > range));
		int from = (int) num(q.getOrDefault("from", "1")), to = (int) num(q.getOrDefault("to", "10"));
		List<Rec> biz = new ArrayList<Rec>();
		for (Rec t : slice(found, from - 1, to)) {
			biz.add(rec("id", String.valueOf(t.id()), "name", t.s("name"), "addr", t.s("address"), "tel", t.s("phone"),
					"cate", t.s("cate").replace(';', ' '), "rate", t.s("rate"), "cost", t.s("cost"),
					"lat", t.l("latitude") / 1e6, "lng", t.l("longitude") / 1e6, "dist", t.s("dist")));
		}
		json(ex, 200, rec("total", found.size(), "bizs", rec("biz", biz)));
	}

	/**
	 * 商户的副本，带离(lat,lon)的米数m和显示用的dist("350m"、"1.2km")，按距离排；没有位置时dist为""、保持原顺序。
	 * 条件p在算好距离后判断
	 */
	private List<Rec> near(double lat, double lon, Predicate<Rec> p) {
		List<Rec> ret = new ArrayList<Rec>();
		for (Rec t : mTargets) {
			Rec c = rec();
			c.putAll(t);
			double m = meters(lat, lon, t.l("latitude") / 1e6, t.l("longitude") / 1e6);
			if (!Double.isNaN(m)) {
				c.put("m", m);
			}
			c.put("dist", Double.isNaN(m) ? "" : m < 1000 ? Math.round(m) + "m" : String.format(Locale.US, "%.1fkm", m / 1000));
			if (p.test(c)) {
				ret.add(c);
			}
		}
		ret.sort(Comparator.comparingDouble(r -> r.d("m")));
		return ret;
	}

	/** 名称、地址或分类里有word；word为空时都算 */
	private static boolean matches(Rec t, String word) {
		return t.s("name").contains(word) || t.s("address").contains(word) || t.s("cate").contains(word);
	}

	/** 商户的分类与请求的分类有一个相合(一方含另一方，如"运动健身"与"健身") */
	private static boolean cate(Rec t, String[] cates) {
		for (String mine : t.s("cate").split(";")) {
			for (String c : cates) {
				if (!c.isEmpty() && (c.contains(mine) || mine.contains(c))) {
					return true;
				}
			}
		}
		return false;
	}

	private static <T> List<T> slice(List<T> list, int from, int to) {
		from = Math.max(0, from);
		to = Math.min(list.size(), to);
		return from < to ? list.subList(from, to) : new ArrayList<T>();
	}

	// ---------------------------------------------------------------- 微博

	/** 新浪：/oauth2/authorize授权，/2/statuses/upload.json发图片微博 */
	private void sina(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauth2/authorize")) {
			// A token and a random uid are issued at once, with no sign-in page and no check of
			// client_id beyond being non-empty. The real weibo service makes the user sign in and
			// verifies the app key first.
			authorize(ex, "&uid=" + (1000000000L + ThreadLocalRandom.current().nextLong(9000000000L)));
		} else if (path.equals("/2/statuses/upload.json") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = form(ex);
			// Any non-empty access_token is accepted, so a token this server never issued still
			// posts. The real API checks that the token is valid and unexpired.
			if (f.getOrDefault("access_token", "").isEmpty()) {
				json(ex, 403, rec("error", "auth faild!", "error_code", 21301, "request", path));
			} else if (!f.containsKey("pic")) {
				json(ex, 400, rec("error", "pic is required", "error_code", 20007, "request", path));
			} else {
				long id = 3000000000000000L + posts.size() + 1;
				Rec post = rec("id", id, "idstr", String.valueOf(id), "text", f.getOrDefault("status", ""),
						"created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
				posts.add(rec("site", "sina", "token", f.get("access_token"), "picBytes", f.get("pic").length(), "post", post));
				json(ex, 200, post);
			}
		} else {
			json(ex, 404, rec("error", "not found", "request", path));
		}
	}

	/** 腾讯：/cgi-bin/oauth2/authorize授权，/api/t/add_pic发图片微博；出错也是200，看ret */
	private void tencent(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/cgi-bin/oauth2/authorize")) {
			// As with the Sina flow, no sign-in page is shown and any non-empty client_id is
			// taken, and the openid and openkey are fresh random values each time.
			authorize(ex, "&openid=" + hex().toUpperCase() + "&openkey=" + hex().toUpperCase());
		} else if (path.equals("/api/t/add_pic") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = form(ex);
			Rec answer;
			// Only the presence of access_token is checked. The openid and the request signature
			// that the real Tencent API verifies are not validated.
			if (f.getOrDefault("access_token", "").isEmpty()) {
				answer = rec("ret", 3, "errcode", 1, "msg", "check sign error");
			} else if (!f.containsKey("pic")) {
				answer = rec("ret", 1, "errcode", 0, "msg", "pic is required");
			} else {
				Rec data = rec("id", String.valueOf(100000000000000L + posts.size() + 1), "time", System.currentTimeMillis() / 1000);
				posts.add(rec("site", "tencent", "token", f.get("access_token"), "openid", f.get("openid"), "picBytes",
						f.get("pic").length(), "post", rec("text", f.getOrDefault("content", ""), "data", data)));
				answer = rec("ret", 0, "errcode", 0, "msg", "ok", "data", data);
			}
			json(ex, 200, answer);
		} else {
			json(ex, 404, rec("ret", 4, "msg", "not found"));
		}
	}

	/** 授权：编一个新的登录，302到redirect_uri#access_token=...&expires_in=...再加extra */
	private static void authorize(HttpExchange ex, String extra) throws IOException {
		Map<String, String> q = query(ex);
		String redirect = q.getOrDefault("redirect_uri", "");
		if (q.getOrDefault("client_id", "").isEmpty() || redirect.isEmpty()) {
			html(ex, 400, "授权失败", "<p>缺少client_id或redirect_uri</p>");
			return;
		}
		ex.getResponseHeaders().set("Location", redirect + "#access_token=" + hex() + "&expires_in=" + EXPIRES_IN + extra);
		html(ex, 302, "授权", "<p>正在跳转…</p>");
	}

	/** multipart表单：字段名 -> 内容(文本按UTF-8；文件按ISO-8859-1，长度即字节数) */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> ret = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!b.find()) {
			return ret;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split("\r?\n?--" + Pattern.quote(b.group(1)))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (name.find()) {
				String data = part.substring(head + 4);
				ret.put(name.group(1), part.substring(0, head).contains("filename=") ? data
						: new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------- 软件推荐

	/** 站点上后台不管的路径：/wap/softRecommend.jsp?platform=2&mc=市场号，列出安卓安装包 */
	private void softRecommend(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/wap/softRecommend.jsp")) {
			text(ex, 404, "not found");
			return;
		}
		Map<String, String> q = query(ex);
		String mc = q.getOrDefault("mc", "");
		html(ex, 200, "软件推荐", "2".equals(q.get("platform"))
				? "<ul><li><a href=\"" + xml(Store.APK_URL + (mc.isEmpty() ? "" : "?mc=" + mc)) + "\">Expenser " + Store.LATEST_VERSION
						+ " 安卓版下载</a></li></ul>"
				: "<p>暂无适合此平台的软件</p>");
	}

	// ---------------------------------------------------------------- 小工具

	/** 查询串：值可能没有编码(含&)，只在"&名字="处切开，再按UTF-8解码 */
	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> ret = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&(?=[A-Za-z_]+=)")) {
				int i = pair.indexOf('=');
				ret.put(i < 0 ? pair : pair.substring(0, i),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return ret;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** 两点间的球面距离(米)，有一个坐标缺时为NaN */
	private static double meters(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.PI / 180;
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static String hex() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void text(HttpExchange ex, int code, String s) throws IOException {
		StubServer.reply(ex, code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, int code, Map<String, Object> o) throws IOException {
		StubServer.reply(ex, code, "application/json; charset=utf-8", new JSONObject(o).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
		StubServer.reply(ex, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
