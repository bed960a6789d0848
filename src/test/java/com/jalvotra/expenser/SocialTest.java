package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * People and messages: user zone, follow, follows and fans, people search, information center, find friends, tell
 * friends. Accounts sign in through the app's request 2 (AppStart.signIn); the screens open from the signed-in home
 * (menu title, menu rows, friend panel) or from the rows and buttons that lead to them; a screen another area starts
 * (LoginActivity's recommended users, ChooseTagActivity's results, a feed row's avatar) opens with the Intent that code builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * Robolectric keeps static state (Frame, WeiboCenter) from test to test in one JVM: each test starts, and leaves,
	 * signed out on a fresh database, as after logging out, so the home screen opens signed out.
	 */
	@org.junit.Before
	@org.junit.After
	public void signedOut() {
		com.jalvotra.expenser.frame.Frame.exit();
		com.jalvotra.expenser.frame.Frame.getInstance().reset(true);
		com.jalvotra.expenser.frame.weibo.WeiboCenter.getInstance().reset();
	}

	@Test
	public void userZoneShowsProfileCountsAndTabsAndFollows() throws Exception {
		Activity home = AppStart.launch();
		long a = signIn();
		Sharing s = post("A的第一条分享");
		comment(s, "A自己的评论");
		call(cb -> TaskFactory.getInstance().createSetMoodTask(s, 1, cb));
		signIn();

		// a row's avatar (SharingDetailAdapter) or a relation row opens the zone with user_id
		Activity zone = open(home, new Intent(home, UserZoneActivity.class).putExtra("user_id", a));
		assertEquals("微博用户", text(zone, R.id.TextView_NickName).substring(0, 4));
		assertEquals("1", text(zone, R.id.sharing_count));
		assertEquals("1", text(zone, R.id.comment_count));
		assertEquals("1", text(zone, R.id.like_count));
		assertEquals("(0)", text(zone, R.id.TextView_Fans));
		ListView list = (ListView) zone.findViewById(R.id.AutoRefreshListView_User_Zone);
		assertEquals("A的第一条分享", rowText(list, R.id.sharingContent));

		// comments tab, then liked sharings
		zone.findViewById(R.id.CB_Comment_Count).performClick();
		AppStart.settle();
		assertEquals("A自己的评论", rowText(list, R.id.sharingContent));
		zone.findViewById(R.id.CB_Like_Count).performClick();
		AppStart.settle();
		assertEquals("A的第一条分享", rowText(list, R.id.sharingContent));

		// a row opens the sharing's detail; a deletion there takes the row away
		zone.findViewById(R.id.CB_Sharing_Count).performClick();
		AppStart.settle();
		int first = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(first), first, list.getAdapter().getItemId(first));
		Intent detail = shadowOf(zone).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, detail.getIntExtra("extra_position", -1));
		Sharing shown = detail.getParcelableExtra("sharing");
		assertEquals("A的第一条分享", shown.getContent());
		shown.setDelete(true);
		shadowOf(zone).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("extra_position", 0).putExtra("sharing", shown));
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// pulling the list down reloads the tab from the server
		pull(zone.findViewById(R.id.Refresh_User_Zone));
		assertEquals("A的第一条分享", rowText(list, R.id.sharingContent));

		// follow, then unfollow
		TextView btnOK = (TextView) zone.findViewById(R.id.btnOK);
		assertEquals(zone.getString(R.string.search_friend_result_follows), btnOK.getText().toString());
		btnOK.performClick();
		AppStart.settle();
		assertEquals(zone.getString(R.string.search_friend_unfollows), btnOK.getText().toString());
		assertEquals(1, fansOf(a));
		btnOK.performClick();
		AppStart.settle();
		assertEquals(zone.getString(R.string.search_friend_result_follows), btnOK.getText().toString());
		assertEquals(0, fansOf(a));
	}


	@Test
	public void followsAndFansFromTheZoneWithCountsBadgeAndRows() throws Exception {
		long a = signIn();
		long b = signIn();
		call(cb -> TaskFactory.getInstance().createFollowTask(a, true, cb));
		signIn();
		call(cb -> TaskFactory.getInstance().createFollowTask(a, true, cb));
		call(cb -> TaskFactory.getInstance().createFollowTask(b, true, cb));
		signInAs(a);

		// own zone from the signed-in home menu's title (HomeMenuManager.onShowMyZone), then its fans
		Activity home = AppStart.launch();
		home.findViewById(R.id.titel_bar).performClick();
		Activity zone = next(home);
		assertEquals("(2)", text(zone, R.id.TextView_Fans));
		assertEquals(zone.getString(R.string.home_menu_logout), text(zone, R.id.btnOK));
		zone.findViewById(R.id.RelativeLayout_Fans).performClick();
		Activity friends = next(zone);
		assertEquals(FriendsActivity.class, friends.getClass());
		assertEquals("粉丝(2)", text(friends, R.id.rb_fans));
		ListView fans = (ListView) friends.findViewById(R.id.AutoRefreshListView_Friend);
		assertEquals(2, fans.getAdapter().getCount() - fans.getFooterViewsCount());
		assertEquals(View.INVISIBLE, friends.findViewById(R.id.TextView_New_Fans).getVisibility());
		assertEquals(0, statistics(a).getNewFansCount());

		// follows tab: nobody yet, the hint shows; the badge stays cleared
		friends.findViewById(R.id.rb_follows).performClick();
		AppStart.settle();
		assertEquals("关注(0)", text(friends, R.id.rb_follows));
		assertEquals(View.VISIBLE, friends.findViewById(R.id.view_hint).getVisibility());
		assertEquals(friends.getString(R.string.txt_follows_hint), text(friends, R.id.view_hint));
		assertEquals(View.INVISIBLE, friends.findViewById(R.id.TextView_New_Fans).getVisibility());

		// back to fans; a row opens that user's zone
		friends.findViewById(R.id.rb_fans).performClick();
		AppStart.settle();
		fans = (ListView) friends.findViewById(R.id.AutoRefreshListView_Friend);
		fans.performItemClick(fans.getChildAt(0), 0, fans.getAdapter().getItemId(0));
		Intent toZone = shadowOf(friends).getNextStartedActivity();
		assertEquals(UserZoneActivity.class.getName(), toZone.getComponent().getClassName());
		long first = toZone.getLongExtra("user_id", 0);
		assertTrue(first != a && first != 0);

		// a new fan; pulling the fans list down reloads it from the server
		signIn();
		call(cb -> TaskFactory.getInstance().createFollowTask(a, true, cb));
		signInAs(a);
		pull(friends.findViewById(R.id.Refresh_Friend));
		assertEquals("粉丝(3)", text(friends, R.id.rb_fans));
		assertEquals(3, fans.getAdapter().getCount() - fans.getFooterViewsCount());
	}


	@Test
	public void searchPeopleByNicknamePageFollowFromARowAndOpenTheirZone() throws Exception {
		long a = signIn();
		String nick = user(a).getNickname();
		for (int i = 0; i < 11; i++) {
			signIn();
		}
		// after signing in LoginActivity calls MyApp.onLogin, whose request 3 brings the places (the cities rows show)
		call(cb -> TaskFactory.getInstance().createSynchCommonDataTask(cb));

		// the signed-in home's friend panel: its search title opens the nickname search (SearchFriendManager)
		Activity home = AppStart.launch();
		home.findViewById(R.id.RelativeLayout_Search_Title).performClick();
		Activity search = next(home);
		assertEquals(search.getString(R.string.search_friend_nickname), text(search, R.id.title));
		ListView list = (ListView) search.findViewById(R.id.AutoRefreshListView_Search_Result);
		// opening lists everyone but me (the seeded topics' 小编 too; the first load asks with no nickname), 10 a page,
		// the next page as the end shows
		list.setSelection(list.getAdapter().getCount() - 1);
		AppStart.settle();
		assertEquals(12, list.getAdapter().getCount() - list.getFooterViewsCount());

		// blank text disables the search button
		android.widget.EditText et = (android.widget.EditText) search.findViewById(R.id.etSearch);
		et.setText("   ");
		assertTrue(!search.findViewById(R.id.btnSearch).isEnabled());
		et.setText(nick.substring(nick.length() - 9));
		assertTrue(search.findViewById(R.id.btnSearch).isEnabled());
		search.findViewById(R.id.btnSearch).performClick();
		AppStart.settle();
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		View row = list.getChildAt(0);
		assertEquals(nick, ((TextView) row.findViewById(R.id.TextView_Name)).getText().toString());
		assertEquals("杭州市", ((TextView) row.findViewById(R.id.TextView_Description)).getText().toString());

		// follow from the row: the server holds the follow, the row shows it
		row.findViewById(R.id.LinearLayout_toFollow).performClick();
		AppStart.settle();
		assertEquals(search.getString(R.string.handle_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, statistics(a).getFansCount());
		row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.LinearLayout_followed).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.LinearLayout_toFollow).getVisibility());

		// the row opens the user's zone, which offers to unfollow
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		Activity zone = next(search);
		assertEquals(nick, text(zone, R.id.TextView_NickName));
		assertEquals(zone.getString(R.string.search_friend_unfollows), text(zone, R.id.btnOK));

		// nobody by that name: the hint replaces the list; the clear button empties the box
		et.setText("没有这个人");
		search.findViewById(R.id.btnSearch).performClick();
		AppStart.settle();
		assertEquals(View.VISIBLE, search.findViewById(R.id.view_hint).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		search.findViewById(R.id.btnClear).performClick();
		assertEquals("", et.getText().toString());
	}


	@Test
	public void informationCenterListsCommentsToMeAndSystemMessagesAndClearsTheirCounts() throws Exception {
		long a = signIn();
		Sharing s = post("A的分享");
		long b = signIn();
		comment(s, "B的评论");
		call(cb -> TaskFactory.getInstance().createFollowTask(a, true, cb));
		signInAs(a);
		assertEquals(1, statistics(a).getNewCommentCount());
		assertEquals(2, statistics(a).getNewNotificationCount());

		// the signed-in home menu's message center (HomeMenuManager.onShowMessageCenter)
		Activity home = AppStart.launch();
		menuItem(home, R.string.home_menu_info_center);
		Activity center = next(home);
		assertEquals(center.getString(R.string.info_center_title), text(center, R.id.title));
		ListView comments = (ListView) center.findViewById(R.id.AutoRefreshListView_Friend);
		assertEquals(1, comments.getAdapter().getCount() - comments.getFooterViewsCount());
		View row = comments.getChildAt(0);
		assertEquals("B的评论", ((TextView) row.findViewById(R.id.TextView_Content)).getText().toString());
		assertEquals("A的分享", ((TextView) row.findViewById(R.id.txt_root_content)).getText().toString());
		assertEquals(0, statistics(a).getNewCommentCount());
		// the unselected tab shows its count
		assertEquals(View.VISIBLE, center.findViewById(R.id.TextView_System_Count).getVisibility());
		assertEquals("2", text(center, R.id.TextView_System_Count));
		// the commented sharing opens its detail
		row.findViewById(R.id.RelativeLayout_Sharing).performClick();
		Intent detail = shadowOf(center).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("A的分享", ((Sharing) detail.getParcelableExtra("sharing")).getRootSharing().getContent());

		// system messages: the follow notice first, then the welcome; the count is cleared
		center.findViewById(R.id.RelativeLayout_System).performClick();
		AppStart.settle();
		ListView system = (ListView) center.findViewById(R.id.AutoRefreshListView_Friend);
		assertEquals(2, system.getAdapter().getCount() - system.getFooterViewsCount());
		row = system.getChildAt(0);
		assertTrue(((TextView) row.findViewById(R.id.TextView_Content)).getText().toString().endsWith("关注了你"));
		assertEquals(View.INVISIBLE, center.findViewById(R.id.TextView_System_Count).getVisibility());
		assertEquals(0, statistics(a).getNewNotificationCount());
		// the notice opens its sender's zone
		row.performClick();
		assertEquals(b, shadowOf(center).getNextStartedActivity().getLongExtra("user_id", 0));

		// back on comments the list is kept
		center.findViewById(R.id.RelativeLayout_Comment).performClick();
		AppStart.settle();
		assertEquals(View.GONE, center.findViewById(R.id.view_hint).getVisibility());
		assertEquals(1, ((ListView) center.findViewById(R.id.AutoRefreshListView_Friend)).getAdapter().getCount() - 1);
	}


	@Test
	public void recommendedUsersAfterSignUpThenOnToHome() throws Exception {
		Activity home = AppStart.launch();
		for (int i = 0; i < 10; i++) {
			signIn();
		}
		long me = signIn();

		// a new account: LoginActivity opens the recommended users
		Activity rec = open(home, new Intent(home, SearchFriendsResultActivity.class).putExtra("result_type", 5));
		assertEquals(rec.getString(R.string.search_recommend_user), text(rec, R.id.title));
		assertEquals(View.INVISIBLE, rec.findViewById(R.id.btnBack).getVisibility());
		ListView list = (ListView) rec.findViewById(R.id.AutoRefreshListView_Search_Result);
		list.setSelection(list.getAdapter().getCount() - 1);
		AppStart.settle();
		// everyone else, once each (request 6 is not paged)
		java.util.Set<Long> ids = new java.util.HashSet<Long>();
		int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
		for (int i = 0; i < rows; i++) {
			ids.add(list.getAdapter().getItemId(i));
		}
		assertTrue(rows >= 10);
		assertEquals(rows, ids.size());
		assertTrue(!ids.contains(me));

		// follow one, then "next" goes on to home
		list.getChildAt(0).findViewById(R.id.LinearLayout_toFollow).performClick();
		AppStart.settle();
		assertEquals(1, statistics(me).getFollowCount());
		assertEquals("下一步", text(rec, R.id.btnOK));
		rec.findViewById(R.id.btnOK).performClick();
		Intent next = shadowOf(rec).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(false, next.getBooleanExtra("isHot", true));
		assertTrue(rec.isFinishing());
	}


	@Test
	public void findFriendsOnSinaAndTencentAndByInterestEachWithItsOwnRequest() throws Exception {
		long a = signIn();
		call(cb -> TaskFactory.getInstance().createSynchCommonDataTask(cb));
		com.jalvotra.expenser.frame.data.Tag tag = com.jalvotra.expenser.util.HelpUtil.getRecommendTags().get(0).getTag();
		post("周末去吃" + tag.getName());
		long t = signInTencent();
		// logging out as the zone does, then a Sina account signs in: Sina is bound, Tencent is not
		com.jalvotra.expenser.frame.Frame.getInstance().reset(true);
		com.jalvotra.expenser.frame.weibo.WeiboCenter.getInstance().reset();
		long b = signIn();

		// the information center (home menu) has a title button to "find friends"
		Activity home = AppStart.launch();
		menuItem(home, R.string.home_menu_info_center);
		Activity center = next(home);
		assertEquals(center.getString(R.string.info_center_search_friend), text(center, R.id.btnOK));
		center.findViewById(R.id.btnOK).performClick();
		Activity find = next(center);
		assertEquals(SearchFriendsActivity.class, find.getClass());

		// Sina (bound): straight to the Sina users, each row naming the Sina nickname
		find.findViewById(R.id.RelativeLayout_Sina).performClick();
		Activity sina = next(find);
		assertEquals(sina.getString(R.string.search_friend_sina), text(sina, R.id.title));
		ListView list = (ListView) sina.findViewById(R.id.AutoRefreshListView_Search_Result);
		assertTrue(list.getAdapter().getCount() > 1);
		for (int i = 0; i < list.getChildCount() - 1; i++) {
			String d = ((TextView) list.getChildAt(i).findViewById(R.id.TextView_Description)).getText().toString();
			assertTrue(d, d.startsWith("新浪微博：微博用户"));
			assertTrue(list.getAdapter().getItemId(i) != t && list.getAdapter().getItemId(i) != b);
		}

		// Tencent (not bound): bind first, then the Tencent users
		find.findViewById(R.id.RelativeLayout_Tencent).performClick();
		Intent bind = shadowOf(find).getNextStartedActivity();
		assertEquals(WeiboLogin.class.getName(), bind.getComponent().getClassName());
		assertEquals(2, bind.getIntExtra("extra_webo_type", 0));
		assertEquals(false, bind.getBooleanExtra("extra_is_login", true));
		shadowOf(find).receiveResult(bind, Activity.RESULT_OK, new Intent());
		Activity tencent = next(find);
		assertEquals(tencent.getString(R.string.search_friend_tengxun), text(tencent, R.id.title));
		list = (ListView) tencent.findViewById(R.id.AutoRefreshListView_Search_Result);
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals(t, list.getAdapter().getItemId(0));
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.TextView_Description)).getText().toString()
				.startsWith("腾讯微博：腾讯用户"));

		// by interest: ChooseTagActivity's search opens the results with the chosen tags
		Intent byTags = new Intent(find, SearchFriendsResultActivity.class).putExtra("result_type", 3)
				.putExtra("tags", new com.jalvotra.expenser.frame.data.Tag[] { tag });
		Activity tags = open(find, byTags);
		assertEquals(tags.getString(R.string.search_friend_tag), text(tags, R.id.title));
		list = (ListView) tags.findViewById(R.id.AutoRefreshListView_Search_Result);
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals(a, list.getAdapter().getItemId(0));
	}


	@Test
	public void tellFriendsPostsMyCardToTheBoundWeibo() throws Exception {
		long a = signIn();
		post("第一条");
		String nick = user(a).getNickname();
		int before = weiboPosts().size();

		Activity home = AppStart.launch();
		menuItem(home, R.string.home_menu_info_center);
		Activity center = next(home);
		center.findViewById(R.id.btnOK).performClick();
		Activity find = next(center);
		find.findViewById(R.id.RelativeLayout_Sharing).performClick();
		Activity tell = next(find);
		assertEquals(TellFriendActivity.class, tell.getClass());
		assertEquals(nick, text(tell, R.id.TextView_NickName));
		assertEquals(tell.getString(R.string.user_zone_sharing_count, "1"), text(tell, R.id.TextView_Sharing_Count));
		String words = tell.getString(R.string.search_friend_sharing_weibo_desciption, nick);
		assertEquals(words, text(tell, R.id.TextView_Sharing_Weibo_Desciption));

		// Sina is bound (Tencent is not, and counts as done): the card goes to Sina as a picture with the words
		tell.findViewById(R.id.btnOK).performClick();
		for (int i = 0; i < 10 && !tell.isFinishing(); i++) {
			AppStart.settle();
		}
		assertEquals(tell.getString(R.string.feedback_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(tell.isFinishing());
		java.util.List<?> posts = weiboPosts();
		assertEquals(before + 1, posts.size());
		java.util.Map<?, ?> last = (java.util.Map<?, ?>) posts.get(posts.size() - 1);
		assertEquals("sina", last.get("site"));
		assertEquals(words, ((java.util.Map<?, ?>) last.get("post")).get("text"));
		assertTrue((Integer) last.get("picBytes") > 0);
	}


	@Test
	public void zoneAndCenterRulesEmptyHintsLogoutAndFollowingNeedsAnAccount() throws Exception {
		Activity home = AppStart.launch();
		long me = signIn();

		// a new account: nothing shared yet, and no comments to it
		Activity zone = open(home, new Intent(home, UserZoneActivity.class).putExtra("user_id", me));
		ListView list = (ListView) zone.findViewById(R.id.AutoRefreshListView_User_Zone);
		// the hint is the list's footer, after the loading one
		assertEquals(2, list.getFooterViewsCount());
		TextView hint = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.tv_zone_sharing_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(zone.getString(R.string.txt_my_zone_sharing_hint), hint.getHint().toString());
		zone.findViewById(R.id.CB_Like_Count).performClick();
		AppStart.settle();
		assertEquals(zone.getString(R.string.txt_my_zone_likesharing_hint), hint.getHint().toString());
		Activity center = open(home, new Intent(home, InformationCenterActivity.class));
		assertEquals(View.VISIBLE, center.findViewById(R.id.view_hint).getVisibility());
		assertEquals(View.GONE, center.findViewById(R.id.LinearLayout_List).getVisibility());

		// the own zone's button logs out after confirming
		zone.findViewById(R.id.btnOK).performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(zone.getString(R.string.logout_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(zone.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(zone).getResultCode());
		assertEquals(0, com.jalvotra.expenser.frame.Frame.getInstance().getAccountId());

		// signed out, following someone leads to the login screen and sends nothing
		Activity other = open(home, new Intent(home, UserZoneActivity.class).putExtra("user_id", me));
		assertEquals(other.getString(R.string.search_friend_result_follows), text(other, R.id.btnOK));
		other.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, statistics(me).getFansCount());
	}

	// ------------------------------------------------------------------ helpers

	/** Runs one of the app's requests as the signed-in account and waits for it. */
	static Response call(Consumer<ITaskCallback> make) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final Response[] out = new Response[1];
		make.accept(new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				out[0] = res;
				done.countDown();
				return true;
			}
		});
		TaskFactory.getInstance().run();
		done.await(20, TimeUnit.SECONDS);
		assertTrue(out[0].note, out[0].isSucceeded());
		return out[0];
	}

	/** Posts a sharing with text only (request 14) and returns it as the server lists it. */
	static Sharing post(String text) throws InterruptedException {
		Sharing s = new Sharing();
		s.setContent(text);
		call(cb -> TaskFactory.getInstance().createPublishSharingTask(s, cb));
		ArrayList<Sharing> mine = new ArrayList<Sharing>();
		long me = com.jalvotra.expenser.frame.Frame.getInstance().getAccountId();
		call(cb -> TaskFactory.getInstance().createGetSharingTask(new PageInfo(1, 1), me, mine, cb));
		return mine.get(0);
	}

	static void comment(Sharing s, String text) throws InterruptedException {
		Comment c = new Comment();
		c.setSharing(s);
		c.setContent(text);
		call(cb -> TaskFactory.getInstance().createCommentTask(c, cb));
	}

	static int fansOf(long userId) throws InterruptedException {
		com.jalvotra.expenser.frame.data.UserStatistics st = new com.jalvotra.expenser.frame.data.UserStatistics();
		call(cb -> TaskFactory.getInstance().createGetUserStatistics(userId, st, cb));
		return st.getFansCount();
	}


	private static final java.util.Map<Long, String[]> ACCOUNTS = new java.util.HashMap<Long, String[]>();

	/** AppStart.signIn (a new account through request 2), remembering the account the app keeps for it. */
	static long signIn() throws Exception {
		long id = AppStart.signIn();
		com.jalvotra.expenser.frame.Frame f = com.jalvotra.expenser.frame.Frame.getInstance();
		ACCOUNTS.put(id, new String[] { f.getAccountName(), f.getAccountPWD() });
		return id;
	}



	/** The posts the weibo stand-in holds (Services.posts, reached through its api.weibo.com handler). */
	static java.util.List<?> weiboPosts() throws Exception {
		Object handler = stubserver.StubServer.HOSTS.get("api.weibo.com");
		java.lang.reflect.Field f = handler.getClass().getDeclaredFields()[0];
		f.setAccessible(true);
		Object services = f.get(handler);
		java.lang.reflect.Field posts = services.getClass().getDeclaredField("posts");
		posts.setAccessible(true);
		return (java.util.List<?>) posts.get(services);
	}

	/** Like AppStart.signIn, with a new Tencent account. */
	static long signInTencent() throws Exception {
		call(cb -> TaskFactory.getInstance().create3rdLoginTask(2, String.valueOf(System.nanoTime()),
				new com.jalvotra.expenser.frame.data.Registed(), "token" + System.nanoTime(), "",
				System.currentTimeMillis() / 1000 + 86400, "杭州市", cb));
		return com.jalvotra.expenser.frame.Frame.getInstance().getAccountId();
	}

	/** Switches back to an account signed in earlier, storing it where sign-in stores it. */
	static void signInAs(long id) {
		com.jalvotra.expenser.frame.Frame f = com.jalvotra.expenser.frame.Frame.getInstance();
		f.setAccountId(id);
		f.setAccountName(ACCOUNTS.get(id)[0]);
		f.setAccountPWD(ACCOUNTS.get(id)[1]);
	}

	static com.jalvotra.expenser.frame.data.UserStatistics statistics(long userId) throws InterruptedException {
		com.jalvotra.expenser.frame.data.UserStatistics st = new com.jalvotra.expenser.frame.data.UserStatistics();
		call(cb -> TaskFactory.getInstance().createGetUserStatistics(userId, st, cb));
		return st;
	}


	static com.jalvotra.expenser.frame.data.User user(long userId) throws InterruptedException {
		com.jalvotra.expenser.frame.data.User u = new com.jalvotra.expenser.frame.data.User();
		call(cb -> TaskFactory.getInstance().createGetUserInfoTask(userId, u, cb));
		return u;
	}


	/** Taps the home menu's row showing the given text. */
	static void menuItem(Activity home, int text) {
		ListView menu = (ListView) home.findViewById(R.id.mainMenu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			TextView title = (TextView) row.findViewById(R.id.item_title);
			if (title != null && title.getText().toString().equals(home.getString(text))) {
				menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no menu row " + home.getString(text));
	}

	/** A finger pulling the list down past the header and letting go. */
	static void pull(View layout) throws InterruptedException {
		long t = android.os.SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 0, 0));
		// a quick flick first (the layout takes over once one move covers more than its header), then a slow drag
		for (int y = 100; y <= 900; y += 20) {
			layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 100, 900, 0));
		AppStart.settle();
	}

	static Activity open(Activity from, Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		AppStart.settle();
		return activity;
	}

	/** The activity the given one started last, opened with that Intent. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open(from, intent);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the view with the given id in the list's first data row (after any headers). */
	static String rowText(ListView list, int id) {
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
