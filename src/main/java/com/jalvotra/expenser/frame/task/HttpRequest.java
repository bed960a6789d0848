/*
 * Static builders that turn call parameters into the JSON text sent as a request body. Each
 * builder fills an org.json object, sometimes starting from a PageInfo object or adding a format
 * template read from app resources through Frame, and returns its string form. Any exception is
 * printed and the builder returns null, so callers must treat null as "request could not be
 * built". The REQ_ codes are package-private request numbers and jump from 46 to 50; the TYPE_
 * codes are values placed inside request bodies.
 */
package com.jalvotra.expenser.frame.task;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.R;
import com.jalvotra.expenser.frame.Register;
import com.jalvotra.expenser.frame.data.Follow;
import com.jalvotra.expenser.frame.data.FollowTopic;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.SiteCondition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract with only static members, so it acts as a holder of constants and builders and is never
 * instantiated directly.
 */
public abstract class HttpRequest {

	// 注册账户
	static final int REQ_REGISTER = 1;
	// 登录
	static final int REQ_LOGIN = 2;
	// 同步基础数据函数
	static final int REQ_SYNCHCOMMONDATA = 3;
	// 设置用户个人信息
	static final int REQ_SETUSERINFO = 4;
	// 获取指定用户的信息
	static final int REQ_GETUSERINFO = 5;
	// 根据标签查找用户列表
	static final int REQ_GETUSERBYTAG = 6;
	// 关注/取消关注用户
	static final int REQ_FOLLOW = 7;
	// 获取用户的关系列表
	static final int REQ_GETRELATIONS = 8;
	//获取所有的计数
	static final int REQ_GETUSERCOUNT=9;
	//获取系统消息
	static final int REQ_GETSYSTEMMSG=10;
	//清空新消息计数
	static final int REQ_CLEARUSERCOUNT = 11;
	//设置免打扰
	static final int REQ_SETNOTIFICATIONS = 12;
	// 获取最近交易对象
	static final int REQ_GETRECENTTRADETGTS = 13;
	// 发表消费记录
	static final int REQ_PUBLISHSHARING = 14;
	// 设置心情
	static final int REQ_SETMOOD = 15;
	// 获取消费计数列表
	static final int REQ_GETSHARINGCOUNT = 16;	
	// 获取评论列表
	static final int REQ_COMMENTS = 17;
	//获取热点消费
	static final int REQ_GETHOTSHARING = 18;
	//获取所有消费
	static final int REQ_GETALLSHARING = 19;
	//获取提到我的消息
	static final int REQ_GETMENTIONMES = 20;
	
	//获取评论的消息
	static final int REQ_GETCOMMENTMES = 21;
	//获取消费评论列表
	static final int REQ_GETSHARECOMMENT = 22;
	//获取消费心情列表
	static final int REQ_GETSHAREMOODS = 23;
	//查找好友
	static final int REQ_FINDFRIENDS = 24;
	//绑定微博
	static final int REQ_BINDWEIBO = 25;
	//更新坐标
	static final int REQ_UPDATELOCATION = 26;
	//摇一摇增加计数
	static final int REQ_INCREASECOUNT = 27;
	//注册红点
	static final int REQ_REGCOUNT = 28;
	//用户消费记录
	static final int REQ_GETUSERSHARING = 29;
	//反馈
	static final int REQ_FEEDBACK = 30;
	//获得一条消费记录
	static final int REQ_GETSHARING = 31;
	//举报
	static final int REQ_REPORT = 32;
	//获取微博转发数
	static final int REQ_GETFORWARDINGS = 33;
	//情绪分布
	static final int REQ_GETMOOD = 34;
	//情绪支持
	static final int REQ_GETLIKESHARING = 35;
	//搜索消费记录
	static final int REQ_SEARCH_SHARING = 36;
	//获取勋章列表
	static final int REQ_GETMEDAL_LIST = 37;
	//获取新勋章
	static final int REQ_GET_MEDAL = 38;
	//获取版本信息
	static final int REQ_VERSION = 39;
	//获取在线交易对象
	static final int REQ_GET_ONLINGTARGET = 40;
	//获取话题列表
	static final int REQ_GET_TOPICS = 41;
	//获取指定话题下的推荐
	static final int REQ_GET_TOPOCS_DETAIL = 42;
	//获取指定交易对象的详情
	static final int REQ_GET_TRADETARGET_DETAIL = 43;
	//获取指定话题下的消费列表
	static final int REQ_GET_TOPICS_SHAING = 44;
	//获取profile关注的话题列表
	static final int REQ_FOLLOW_TOPICS = 45;
	//关注话题
	static final int REQ_TOPIC_FOLLOWS = 46;
	//根据交易tag获取消费
	static final int REQ_GET_TRADETGT_SHARING = 50;
	//获取评论+赞
	static final int REQ_USER_COMMENTS = 51;
	
	//每类不同消息计数的清空
	public static final int TYPE_CLEAR_NEWMENTION = 0;
	/**
	 * The clear-type codes run from 0 to 4 and are public, unlike the request numbers, so code
	 * outside this package can pick which message counter to clear.
	 */
	public static final int TYPE_CLEAR_NEWCOMMENT = 1;
	public static final int TYPE_CLEAR_NEWSYSMSG = 2;
	public static final int TYPE_CLEAR_NEWFANS = 3;
	public static final int TYPE_CLEAR_NEWCOLLECTION = 4;
	
	/**
	 * These two values are what getReqRelations writes under "type" to choose between the follows
	 * list and the fans list.
	 */
	static final int TYPE_RELATION_FOLLOWS = 0;// 关注列表
	static final int TYPE_RELATION_FANS = 1;// 粉丝列表

	// 第3方登录注册请求函数
	public static String getReq3rdLogin(int sourceSystem, String sourceId,
			String token, String tokenSecret, long expireTime, String city) {
		// With org.json, putting a null value removes the key, so a null sourceId, token or city
		// is left out of the body rather than sent as null.
		JSONObject req = new JSONObject();
		String ret = null;
		try {
			req.put("sourceSystem", sourceSystem);
			req.put("sourceId", sourceId);
			req.put("token", token);
			req.put("tokenSecrect", tokenSecret);
			req.put("expireTime", expireTime);
			req.put("city", city);

			// If any put throws, ret stays null and the method returns null.
			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 通用请求：获取基础信息,同步云端与本端的基础数据
	 */
	public static String getReqSynchCommonData() {
		JSONObject req = new JSONObject();
		String ret = null;
		try {
			// Uses the saved "lastRequest" value and falls back to the fixed default when nothing
			// has been stored yet.
			long lastReq = Register.getRegister("lastRequest", 1334884329L);
			req.put("lastRequest", lastReq);
			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 构建只需要userId的请求
	 * 
	 * @param userId
	 * @return
	 */
	public static String getReqWithUserId(long userId) {
		JSONObject req = new JSONObject();
		String ret = null;
		try {
			req.put("userId", userId);
			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 通过tag查询用户
	 * 
	 * @param tagIds
	 *            标签列表
	 * @param city
	 *            用户的城市
	 * @return
	 */
	public static String getReqGetUserByTag(ArrayList<Long> tagIds, String city) {
		JSONObject req = new JSONObject();
		String ret = null;
		try {
			// The id list becomes a JSON array, so the order of tags is kept.
			req.put("tagIds", new JSONArray(tagIds));

			// The response format is a JSON template held as a string resource; a malformed
			// template makes the JSONObject constructor throw, and the method returns null.
			String format = Frame.getInstance().getAppContext().getString(R.string.userFindByTagFormat);
			req.put("format", new JSONObject(format));

			req.put("city", city);

			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 关注/取消关注 某人
	 * 
	 * @param userId
	 *            被关注的用户Id
	 * @param follow
	 *            true: 加为关注人 false: 取消关注
	 * @return
	 */
	public static String getReqFollow(long userId, boolean follow) {
		// A single follow is still wrapped in a one-element "follows" array, so the body has the
		// same shape as the multi-user overload.
		Follow f = new Follow(userId, follow);
		JSONObject req = new JSONObject();
		JSONArray jf = new JSONArray();
		String ret = null;
		try {
			jf.put(f.generateJSON());
			req.put("follows", jf);

			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 关注或取消关注多个好友
	 * 
	 * @param followList
	 * @return
	 */
	public static String getReqFollow(ArrayList<Follow> followList) {
		JSONObject req = new JSONObject();
		JSONArray jfollows = new JSONArray();
		try {
			// Null entries are skipped, and an empty list still sends "follows": []. A null list
			// throws inside the try block, so null is returned.
			for (Follow f : followList) {
				if (f != null) {
					jfollows.put(f.generateJSON());
				}
			}
			req.put("follows", jfollows);
			return req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 关注/取消关注 某话题
	 * 
	 * @param topicid
	 *            被关注的话题Id
	 * @param follow
	 *            true: 关注话题 false: 取消关注
	 * @return
	 */
	public static String getReqFollowTopic(String topicid, boolean follow) {
		// Topic follows reuse the same "follows" array key as user follows, differing only in the
		// element that FollowTopic generates.
		FollowTopic f = new FollowTopic(topicid, follow);
		JSONObject req = new JSONObject();
		JSONArray jf = new JSONArray();
		String ret = null;
		try {
			jf.put(f.generateJSON());
			req.put("follows", jf);

			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取热点消费
	 */
	public static String getReqHotSharing(PageInfo pageinfo, SiteCondition sc) {
		String ret = null;
		try {
			// Paging fields come from PageInfo's own JSON and the condition is added only when one
			// is given. A null pageinfo throws inside the try block and yields null.
			JSONObject req = pageinfo.generateJSON();
			if (sc != null) {
				req.put("condition", sc.generateJSON());
			}
			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取用户的关注列表和粉丝列表
	 */
	public static String getReqRelations(PageInfo pageinfo, int relationType,
			long userId) {
		JSONObject req = null;
		String ret = null;

		try {
			// relationType is expected to be TYPE_RELATION_FOLLOWS (0) or TYPE_RELATION_FANS (1);
			// the value is passed through unchecked.
			req = pageinfo.generateJSON();
			req.put("type", relationType);
			req.put("userId", userId);
			String format = Frame.getInstance().getAppContext().getString(R.string.userRelationFormat);
			req.put("format", new JSONObject(format));

			ret = req.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 设置心情
	 * 
	 * @param sharing
	 * @param mood
	 * @return
	 */
	public static String getReqSetMood(Sharing sharing, int mood) {
		String ret = null;
		try {
			JSONObject j = new JSONObject();
			// The target user is taken from the sharing's author. A sharing without a user throws
			// inside the try block, and the method returns null.
			j.put("sharingId", sharing.getSharingId());
			j.put("toUserId", sharing.getUser().getId());
			j.put("mood", mood);

			ret = j.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 反馈
	 * 
	 * @param feedback
	 * @return
	 */
	public static String getReqFeedback(String feedback) {
		String ret = null;
		try {
			JSONObject j = new JSONObject();
			// A null feedback drops the key, so the body is just {}.
			j.put("content", feedback);
			
			ret = j.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
