/*
 * Drives the app's topic pages, sharing search, tag pickers and medal wall under Robolectric
 * against the server. Sharings are posted and medals claimed through the app's own TaskFactory,
 * and each test then asserts on views, started intents and returned results. Robolectric only
 * records started activities, so each test builds the next activity itself from the recorded
 * intent. Results for activities started for a result are delivered by hand with receiveResult.
 * AppStart.settle follows every step that starts requests or layout, so assertions see finished
 * work. The static helpers at the end supply the gestures, posting, menu navigation and toast
 * reading the tests share.
 */
package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.WaterfallView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Topics, sharing search and medals. */
@RunWith(RobolectricTestRunner.class)
public class TopicsMedalsTest {

	/** Frame and MyApp keep static state from the previous test in this JVM: start signed out, on this test's files. */
	@Before
	public void signedOut() {
		Frame.exit();
		MyApp.s_bIsInit = false;
		Frame.getInstance().reset(true);
	}

	@After
	public void exit() {
		// Runs after every test, passed or failed, matching the @Before so no test depends on what
		// an earlier one left behind.
		Frame.exit();
	}

	@Test
	public void hotTopicOnHomeOpensItsPageWithItsSharingsPagedAndItsStoresMap() throws Exception {
		// Launched signed out, so the home list shows the city's hot topics, and the first of them
		// is the topic under test.
		Activity home = AppStart.launch();
		ListView topics = (ListView) home.findViewById(R.id.list_topics);
		Topic topic = (Topic) topics.getAdapter().getItem(0);
		// sharings that name the topic belong to it (the server's rule), posted by a signed-in user
		AppStart.signIn();
		// Twelve posts fill the topic page's first page of 10 and leave a second page of 2; each
		// ends with the topic name so the server files it under the topic.
		for (int i = 1; i <= 12; i++) {
			publish("第" + i + "条 " + topic.getName());
		}

		// The click only records the DetailTopicActivity intent; the page is built from that
		// intent by hand on the next lines.
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DetailTopicActivity.class.getName(), intent.getComponent().getClassName());
		DetailTopicActivity page = Robolectric.buildActivity(DetailTopicActivity.class, intent).setup().get();
		// Lets the page's requests for the topic's sharings and stores finish before anything is
		// read.
		AppStart.settle();
		assertEquals(topic.getName(), ((TextView) page.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.AutoRefreshListView_Topic_Sharing);
		// the map header, the first page of 10 (newest first) and the footer
		assertEquals(12, list.getAdapter().getCount());
		// Position 0 is the map header, so the newest sharing, the twelfth posted, sits at
		// position 1.
		assertEquals("第12条 " + topic.getName(), ((Sharing) list.getAdapter().getItem(1)).getContent());
		// the store grid under the map: "A: <store>"
		TextView store = (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.storeTargetLocations)).getChildAt(0)).getChildAt(0);
		assertTrue(store.getText().toString().startsWith("A: "));
		// A nonzero width shows the store label was laid out, not only given text.
		assertTrue(store.getWidth() > 0);

		// scrolling to the end loads the next page
		list.setSelection(list.getAdapter().getCount() - 1);
		AppStart.settle();
		// 14 = header + all 12 sharings + footer; the oldest, posted first, now sits at 12, just
		// above the footer.
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("第1条 " + topic.getName(), ((Sharing) list.getAdapter().getItem(12)).getContent());

		// a sharing opens its detail
		list.performItemClick(null, 3, 0);
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("第10条 " + topic.getName(), ((Sharing) detail.getParcelableExtra("sharing")).getContent());

		// the map opens the stores' map, where a pin shows the store's name
		MapView map = (MapView) page.findViewById(R.id.bmapsView);
		// performClick returns true only when the map has a click listener, which is what opens
		// the full map.
		assertTrue(map.performClick());
		Intent mapIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(TopicMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		TopicMapActivity mapPage = Robolectric.buildActivity(TopicMapActivity.class, mapIntent).setup().get();
		AppStart.settle();
		MapView big = (MapView) mapPage.findViewById(R.id.bmapsView);
		// The map is drawn once into an offscreen bitmap so its projection can turn the center
		// point into pixels.
		draw(mapPage);
		GeoPoint pin = mapIntent.getParcelableExtra(TopicMapActivity.POINT_CENTER);
		android.graphics.Point px = big.getProjection().toPixels(pin, null);
		tap(big, px.x, px.y - 10);
		TextView bubble = (TextView) mapPage.findViewById(R.id.map_bubbleTitle);
		assertTrue(bubble.isShown());
		// substring(3) drops the three-character "A: " prefix, leaving the bare store name the
		// bubble shows.
		assertEquals(store.getText().toString().substring(3), bubble.getText().toString());
		mapPage.findViewById(R.id.closeBtn).performClick();
		// The close button finishes the map activity; isFinishing is how Robolectric shows that.
		assertTrue(mapPage.isFinishing());
	}

	@Test
	public void aSharingsTopicTagOpensTheTopicPage() throws Exception {
		// Signed in before launching, so home opens on the signed-in attention feed.
		AppStart.signIn();
		// nanoTime makes the content unique, so the sharing found on the topic page is this run's
		// and not one left by an earlier run.
		String content = "今晚吃冬天的火锅 " + System.nanoTime();
		publish(content);
		// the signed-in home's attention feed lists the sharing, its topic as its tag
		Activity home = AppStart.launch();
		ListView feed = (ListView) home.findViewById(R.id.myExpenser);
		TextView tag = (TextView) feed.getChildAt(0).findViewById(R.id.sharingTags);
		assertEquals(View.VISIBLE, tag.getVisibility());
		// Compared trimmed, so spaces the row puts around the tag text do not matter.
		assertEquals("冬天的火锅", tag.getText().toString().trim());
		tag.performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DetailTopicActivity.class.getName(), intent.getComponent().getClassName());
		DetailTopicActivity page = Robolectric.buildActivity(DetailTopicActivity.class, intent).setup().get();
		AppStart.settle();
		assertEquals("冬天的火锅", ((TextView) page.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.AutoRefreshListView_Topic_Sharing);
		// Position 1 again, after the map header: the newest sharing, the one just posted.
		assertEquals(content, ((Sharing) list.getAdapter().getItem(1)).getContent());
		TextView store = (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.storeTargetLocations)).getChildAt(0)).getChildAt(0);
		// The topic's first store in the grid, labeled A.
		assertEquals("A: 老城火锅", store.getText().toString());
	}

	@Test
	public void topicsListFromTheMenuShowsTheCitysTopicsRefreshesAndOpensOne() throws Exception {
		AppStart.signIn();
		Activity home = AppStart.launch();
		// the signed-in menu's "专题" entry
		Intent intent = fromMenu(home, 6, "专题");
		assertEquals(TopicsListActivity.class.getName(), intent.getComponent().getClassName());
		TopicsListActivity list = Robolectric.buildActivity(TopicsListActivity.class, intent).setup().get();
		AppStart.settle();
		// The title is the user's city followed by the topics suffix.
		assertEquals(MyApp.s_city + "专题", ((TextView) list.findViewById(R.id.title)).getText().toString());
		ListView topics = (ListView) list.findViewById(R.id.list_topics);
		// the city's topics, and no more pages to load
		int onHome = topics.getAdapter().getCount() - 1;
		// onHome is the topic count without the footer, kept to check that later reloads neither
		// add nor lose rows.
		assertTrue(onHome >= 3);
		assertEquals(View.GONE, list.findViewById(R.id.view_hint).getVisibility());
		// Row 1's author nickname: the topics are posted under the editors' account name.
		assertEquals("小编", ((TextView) topics.getChildAt(1).findViewById(R.id.tv_userNick)).getText().toString());

		// pulling down reloads the first page in place of the shown one
		pull(list.findViewById(R.id.refresh_topic));
		// Same count after the pull: the first page replaced the shown rows instead of being
		// appended after them.
		assertEquals(onHome, topics.getAdapter().getCount() - 1);
		// and one that fails keeps them, through the next layout
		HomeTest.serverDown(() -> pull(list.findViewById(R.id.refresh_topic)));
		// A fresh layout pass rebuilds rows from the adapter, so data cleared by the failure would
		// show here.
		topics.requestLayout();
		AppStart.settle();
		assertEquals(onHome, topics.getAdapter().getCount() - 1);

		Topic topic = (Topic) topics.getAdapter().getItem(1);
		// Row 1, whose Topic was read just above, so the intent's extras can be compared with it.
		topics.performItemClick(topics.getChildAt(1), 1, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailTopicActivity.class.getName(), open.getComponent().getClassName());
		// The topic page gets the topic by id and name, under the two keys DetailTopicActivity
		// defines.
		assertEquals(topic.getTopicID(), open.getStringExtra(DetailTopicActivity.TOPIC_ID));
		assertEquals(topic.getName(), open.getStringExtra(DetailTopicActivity.TOPIC_NAME));
	}

	@Test
	public void searchByKeywordPagesTheMatchingSharingsAndOpensOne() throws Exception {
		// Home serves only as the Context of the hand-built search intent below.
		Activity home = AppStart.launch();
		AppStart.signIn();
		// A unique word, so exactly this run's 25 sharings match.
		String word = "关键词" + System.nanoTime();
		for (int i = 1; i <= 25; i++) {
			publish(word + " 第" + i + "条");
		}
		// the intent the search panel's button builds (WaterFallManager.doSearch)
		Intent intent = new Intent(home, SearchSharingResultActivity.class);
		// result_type 1 is the keyword search with "key_words"; 2, in the next test, is the tag
		// search with "tags".
		intent.putExtra("result_type", 1);
		intent.putExtra("key_words", word);
		SearchSharingResultActivity result = Robolectric.buildActivity(SearchSharingResultActivity.class, intent).setup().get();
		AppStart.settle();
		assertEquals("搜索结果", ((TextView) result.findViewById(R.id.title)).getText().toString());
		WaterfallView waterfall = (WaterfallView) result.findViewById(R.id.waterfall);
		// The first page holds 20 of the 25 matches.
		assertEquals(20, waterfall.getDataSize());

		// scrolling down loads the rest, once each
		View refresh = result.findViewById(R.id.Refresh_Waterfall);
		// Six upward drags of 280 px each; the count of exactly 25 afterwards shows the last 5
		// were loaded once and no page came twice.
		for (int k = 0; k < 6; k++) {
			drag(refresh, 300, 20);
		}
		assertEquals(25, waterfall.getDataSize());
		// back to the top: the same 25, laid out again
		assertEquals(View.VISIBLE, result.findViewById(R.id.Button_GotoTop).getVisibility());
		result.findViewById(R.id.Button_GotoTop).performClick();
		AppStart.settle();
		// Relaid after the jump to the top, the waterfall still holds 25, neither reloaded back to
		// 20 nor doubled.
		assertEquals(25, waterfall.getDataSize());

		// the newest one first: tapping it opens its detail
		tap(waterfall, 20, 20);
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(word + " 第25条", ((Sharing) detail.getParcelableExtra("sharing")).getContent());
	}

	@Test
	public void searchByRecommendedTagShowsItsSharingsAndNothingFoundShowsTheHint() throws Exception {
		Activity home = AppStart.launch();
		AppStart.signIn();
		// after a login the app syncs places and tags (LoginActivity.java:214)
		MyApp.onLogin();
		AppStart.settle();
		// the recommended tags the search panel offers, from the local database
		java.util.ArrayList<com.jalvotra.expenser.data.TagData> tags = SearchSharingResultActivity.getTags();
		// The sync leaves 14 recommended tags; index 13, the last, is the one searched for.
		assertEquals(14, tags.size());
		com.jalvotra.expenser.frame.data.Tag tag = tags.get(13).getTag();
		assertEquals("丽人", tag.getName());
		// One sharing naming the tag and one with no tag, so the tag search must find exactly one.
		publish("新开的" + tag.getName() + "店");
		publish("没有标签的分享");
		Intent intent = new Intent(home, SearchSharingResultActivity.class);
		intent.putExtra("result_type", 2);
		// The tag search takes its tags as a parcelable array under "tags".
		intent.putExtra("tags", new com.jalvotra.expenser.frame.data.Tag[] { tag });
		SearchSharingResultActivity result = Robolectric.buildActivity(SearchSharingResultActivity.class, intent).setup().get();
		AppStart.settle();
		WaterfallView waterfall = (WaterfallView) result.findViewById(R.id.waterfall);
		assertEquals(1, waterfall.getDataSize());
		// A pull reloads the single match rather than adding it a second time.
		pull(result.findViewById(R.id.Refresh_Waterfall));
		assertEquals(1, waterfall.getDataSize());
		tap(waterfall, 20, 20);
		assertEquals("新开的丽人店", ((Sharing) shadowOf(result).getNextStartedActivity().getParcelableExtra("sharing")).getContent());

		// a keyword nothing matches: the hint instead of the waterfall
		intent = new Intent(home, SearchSharingResultActivity.class);
		intent.putExtra("result_type", 1);
		// A unique word that no sharing contains, to get an empty result.
		intent.putExtra("key_words", "没有这个词" + System.nanoTime());
		result = Robolectric.buildActivity(SearchSharingResultActivity.class, intent).setup().get();
		AppStart.settle();
		assertEquals(View.VISIBLE, result.findViewById(R.id.view_hint).getVisibility());
		// An empty result hides the whole waterfall container, not only its list.
		assertEquals(View.GONE, result.findViewById(R.id.RelativeLayout_Waterfall).getVisibility());
	}

	@Test
	public void medalWallFromTheMenuShowsNewMedalsAndClaimsOneThroughItsDetail() throws Exception {
		// signIn returns the account id, which the menu entry must pass on to the medal wall.
		long me = AppStart.signIn();
		Activity home = AppStart.launch();
		// the signed-in menu's "勋章" entry
		Intent intent = fromMenu(home, 7, "勋章");
		assertEquals(MedalActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(me, intent.getLongExtra(MedalActivity.USER_ID, 0));
		MedalActivity wall = Robolectric.buildActivity(MedalActivity.class, intent).setup().get();
		AppStart.settle();
		assertEquals("勋章", ((TextView) wall.findViewById(R.id.title)).getText().toString());
		// a new account has earned nothing yet: the hint; the medals it has not got are new
		assertEquals(View.VISIBLE, wall.findViewById(R.id.Layout_Hint).getVisibility());
		assertEquals(View.GONE, wall.findViewById(R.id.Refresh_Medal).getVisibility());
		// The "new" marker stays until the not-earned tab is opened, as the next steps show.
		assertEquals(View.VISIBLE, wall.findViewById(R.id.iv_medal_new).getVisibility());

		wall.findViewById(R.id.RadioButton_NotBrought).performClick();
		AppStart.settle();
		assertEquals(View.GONE, wall.findViewById(R.id.iv_medal_new).getVisibility());
		assertEquals(View.GONE, wall.findViewById(R.id.Layout_Hint).getVisibility());
		ListView list = (ListView) wall.findViewById(R.id.AutoRefreshListView_Medal);
		// Each row shows two medals: slot 1 on the left, slot 2 on the right.
		View row = list.getChildAt(0);
		assertEquals("新人报到", ((TextView) row.findViewById(R.id.TextView_Medal1)).getText().toString());
		assertEquals("初次分享", ((TextView) row.findViewById(R.id.TextView_Medal2)).getText().toString());
		// the one a new account can claim stands on the "claim" base
		assertEquals(R.drawable.btn_get_medal, shadowOf(((android.widget.ImageView) row.findViewById(R.id.ImageView_Medal_shadow1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_medal_shadow, shadowOf(((android.widget.ImageView) row.findViewById(R.id.ImageView_Medal_shadow2)).getDrawable()).getCreatedFromResId());

		// its detail, with the claim button
		row.findViewById(R.id.Layout_Medal1).performClick();
		// The detail is started for a result; the wall reacts only when that result comes back,
		// delivered by hand further down.
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(wall).getNextStartedActivityForResult();
		assertEquals(DetailMedalActivity.class.getName(), forResult.intent.getComponent().getClassName());
		DetailMedalActivity detail = Robolectric.buildActivity(DetailMedalActivity.class, forResult.intent).setup().get();
		assertEquals("新人报到", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("注册即可领取", ((TextView) detail.findViewById(R.id.tv_conditions)).getText().toString());
		View claim = detail.findViewById(R.id.bt_getMedal);
		assertEquals(View.VISIBLE, claim.getVisibility());
		claim.performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Robolectric does not route the result back by itself; passing the recorded intent lets
		// the wall match it to its request.
		shadowOf(wall).receiveResult(forResult.intent, Activity.RESULT_OK, null);
		AppStart.settle();

		// the result toast, and the medal moves to the earned tab
		assertEquals("领取成功", toastText());
		// The claimed medal leaves the not-earned list, so the medal that was in the right slot
		// moves to the left one.
		assertEquals("初次分享", ((TextView) list.getChildAt(0).findViewById(R.id.TextView_Medal1)).getText().toString());
		wall.findViewById(R.id.RadioButton_Brought).performClick();
		AppStart.settle();
		assertEquals("新人报到", ((TextView) list.getChildAt(0).findViewById(R.id.TextView_Medal1)).getText().toString());
		// as the server now holds: pulling the earned tab down reloads it
		pull(wall.findViewById(R.id.Refresh_Medal));
		assertEquals("新人报到", ((TextView) list.getChildAt(0).findViewById(R.id.TextView_Medal1)).getText().toString());
		// The earned tab holds only the one medal, so the row's right slot is blank.
		assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.TextView_Medal2)).getText().toString());
	}

	@Test
	public void pickTagsInConfirmModeReturnsTheSelection() throws Exception {
		Activity home = AppStart.launch();
		AppStart.signIn();
		// after a login the app syncs places and tags (LoginActivity.java:214)
		MyApp.onLogin();
		AppStart.settle();
		// The first recommended tag, handed in as already chosen.
		com.jalvotra.expenser.frame.data.Tag first = SearchSharingResultActivity.getTags().get(0).getTag();
		java.util.ArrayList<com.jalvotra.expenser.frame.data.Tag> chosen = new java.util.ArrayList<com.jalvotra.expenser.frame.data.Tag>();
		chosen.add(first);
		Intent intent = new Intent(home, ChooseTagActivity.class);
		// A list passed under CHOOSE_TAG opens the picker in confirm mode, with an OK button.
		intent.putParcelableArrayListExtra(ChooseTagActivity.CHOOSE_TAG, chosen);
		ChooseTagActivity pick = Robolectric.buildActivity(ChooseTagActivity.class, intent).setup().get();
		AppStart.settle();
		assertEquals("确定", ((TextView) pick.findViewById(R.id.btnOK)).getText().toString());
		assertEquals("选择兴趣", ((TextView) pick.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) pick.findViewById(R.id.ListView_Tags);
		// two tags a row, the passed one already chosen
		assertEquals(7, list.getAdapter().getCount());
		assertTrue(list.getChildAt(0).findViewById(R.id.LinearLayout_Tag).isSelected());
		// Select row 0's right tag, select row 1's left tag, then deselect row 0's left tag, the
		// one passed in: two stay chosen.
		list.getChildAt(0).findViewById(R.id.LinearLayout_Tag_1).performClick();
		list.getChildAt(1).findViewById(R.id.LinearLayout_Tag).performClick();
		list.getChildAt(0).findViewById(R.id.LinearLayout_Tag).performClick();
		AppStart.settle();
		assertTrue(list.getChildAt(0).findViewById(R.id.LinearLayout_Tag_1).isSelected());
		assertTrue(!list.getChildAt(0).findViewById(R.id.LinearLayout_Tag).isSelected());
		pick.findViewById(R.id.btnOK).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// The choice comes back under the same CHOOSE_TAG key it was passed in with.
		java.util.ArrayList<com.jalvotra.expenser.frame.data.Tag> back = shadowOf(pick).getResultIntent().getParcelableArrayListExtra(ChooseTagActivity.CHOOSE_TAG);
		assertEquals(2, back.size());
		assertEquals("火锅", back.get(0).getName());
		assertEquals("咖啡", back.get(1).getName());
	}

	@Test
	public void chooseTopicsAndCustomTagsAtMostFive() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		// Settings, then personal info, whose "兴趣" row asks for tags (request 4)
		SettingsActivity settings = AccountTest.settings(home);
		settings.findViewById(R.id.Button_Personal_Info).performClick();
		PersonalInfoActivity info = AccountTest.open(settings, PersonalInfoActivity.class);
		AppStart.settle();
		info.findViewById(R.id.RelativeLayout_Tags).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(ChooseAndCustumTag.class.getName(), forResult.intent.getComponent().getClassName());
		assertEquals(4, forResult.requestCode);
		ChooseAndCustumTag pick = Robolectric.buildActivity(ChooseAndCustumTag.class, forResult.intent).setup().get();
		AppStart.settle();
		assertEquals("添加标签", ((TextView) pick.findViewById(R.id.title)).getText().toString());
		ListView topics = (ListView) pick.findViewById(R.id.lvTags);
		// the city's topics, as the server holds them, besides the footer
		int n = topics.getAdapter().getCount() - 1;
		assertTrue(n >= 3);
		android.widget.EditText input = (android.widget.EditText) pick.findViewById(R.id.etAddTag);
		ViewGroup chips = (ViewGroup) pick.findViewById(R.id.selectTags);

		// custom tags: an empty one and a repeated name are ignored
		input.setText("  ");
		// Whitespace-only input adds no chip.
		pick.findViewById(R.id.btnAdd).performClick();
		input.setText("自己的标签");
		pick.findViewById(R.id.btnAdd).performClick();
		input.setText("自己的标签");
		pick.findViewById(R.id.btnAdd).performClick();
		// A rejected repeat leaves its text in the field, while an accepted add clears it, as the
		// next add shows.
		assertEquals("自己的标签", input.getText().toString());
		input.setText("第二个");
		pick.findViewById(R.id.btnAdd).performClick();
		assertEquals("", input.getText().toString());
		assertEquals(2, chipNames(chips).size());

		// three topics make five; a sixth choice is refused with the toast and stays unchosen
		for (int i = 0; i < 3; i++) {
			topics.getChildAt(i).findViewById(R.id.LinearLayout_Tag).performClick();
		}
		AppStart.settle();
		// 2 custom tags + 3 topics = 5, the cap.
		assertEquals(5, chipNames(chips).size());
		topics.getChildAt(3).findViewById(R.id.LinearLayout_Tag).performClick();
		AppStart.settle();
		assertEquals("最多只能选五个标签", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The refused topic is also left unselected in the list.
		assertTrue(!topics.getChildAt(3).findViewById(R.id.LinearLayout_Tag).isSelected());
		input.setText("第三个");
		pick.findViewById(R.id.btnAdd).performClick();
		// Still 5: a custom tag past the cap is refused in the same way.
		assertEquals(5, chipNames(chips).size());

		// tapping a chip takes it away; then the choice goes back to the caller
		String topic0 = ((TextView) topics.getChildAt(0).findViewById(R.id.TextView_Tag_Name)).getText().toString();
		// Chips keep the order they were added in: custom tags first, then topics.
		assertEquals(java.util.Arrays.asList("自己的标签", "第二个", topic0), chipNames(chips).subList(0, 3));
		// Taps the first chip, the first custom tag.
		chip(chips, 0).performClick();
		AppStart.settle();
		assertEquals(4, chipNames(chips).size());
		pick.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		java.util.ArrayList<com.jalvotra.expenser.frame.data.Tag> back = shadowOf(pick).getResultIntent().getParcelableArrayListExtra(ChooseTagActivity.CHOOSE_TAG);
		assertEquals(4, back.size());
		// The removed tag is gone from the result and the others keep their order.
		assertEquals("第二个", back.get(0).getName());
		assertEquals(topic0, back.get(1).getName());
		// handed back, they become the user's interests on the personal info screen
		shadowOf(info).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		// Reflection reads the screen's private user object; renaming mPersonInfoManager or mUser
		// makes this throw NoSuchFieldException.
		java.lang.reflect.Field m = PersonalInfoActivity.class.getDeclaredField("mPersonInfoManager");
		m.setAccessible(true);
		java.lang.reflect.Field u = com.jalvotra.expenser.manager.PersonInfoManager.class.getDeclaredField("mUser");
		u.setAccessible(true);
		java.util.List<com.jalvotra.expenser.frame.data.Tag> interests = ((com.jalvotra.expenser.frame.data.User) u.get(m.get(info))).getInterest();
		assertEquals(4, interests.size());
		assertEquals("第二个", interests.get(0).getName());
		// saved (request 4), the server holds them: the profile (request 5) reads them back
		info.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		// fetchUser reads the profile back from the server, showing the save stored all four in
		// order.
		interests = AccountTest.fetchUser(Frame.getInstance().getAccountId()).getInterest();
		assertEquals(4, interests.size());
		assertEquals("第二个", interests.get(0).getName());
		assertEquals(topic0, interests.get(1).getName());
	}

	@Test
	public void medalClaimsTheServerRefusesToastFailureAndUnearnedOnesOfferNoClaim() throws Exception {
		long me = AppStart.signIn();
		Activity home = AppStart.launch();
		MedalActivity wall = Robolectric.buildActivity(MedalActivity.class, fromMenu(home, 7, "勋章")).setup().get();
		AppStart.settle();
		wall.findViewById(R.id.RadioButton_NotBrought).performClick();
		AppStart.settle();
		ListView list = (ListView) wall.findViewById(R.id.AutoRefreshListView_Medal);

		// a medal not earned yet: its detail offers no claim
		list.getChildAt(0).findViewById(R.id.Layout_Medal2).performClick();
		// The right slot of the first row holds a medal a new account has not earned.
		Intent second = shadowOf(wall).getNextStartedActivityForResult().intent;
		DetailMedalActivity detail = Robolectric.buildActivity(DetailMedalActivity.class, second).setup().get();
		assertEquals("初次分享", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.bt_getMedal).getVisibility());
		// and a detail opened without a medal closes at once
		assertTrue(Robolectric.buildActivity(DetailMedalActivity.class, new Intent(wall, DetailMedalActivity.class)).setup().get().isFinishing());

		// the claimable one, claimed meanwhile elsewhere: the server refuses, the toast says so and it stays
		list.getChildAt(0).findViewById(R.id.Layout_Medal1).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult first = shadowOf(wall).getNextStartedActivityForResult();
		detail = Robolectric.buildActivity(DetailMedalActivity.class, first.intent).setup().get();
		// The test claims the medal itself first, through the task the app uses, and waits up to
		// 20 seconds, so the detail's own claim reaches a server that has already granted it.
		final CountDownLatch done = new CountDownLatch(1);
		TaskFactory tf = TaskFactory.getInstance();
		tf.creatGetMedalTask(((com.jalvotra.expenser.frame.data.Medal) first.intent.getParcelableExtra("medal")).getId(), me, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				done.countDown();
				return true;
			}
		});
		tf.run();
		done.await(20, TimeUnit.SECONDS);
		detail.findViewById(R.id.bt_getMedal).performClick();
		shadowOf(wall).receiveResult(first.intent, Activity.RESULT_OK, null);
		AppStart.settle();
		// The refusal shows the failure text in the same custom medal toast that the earlier test
		// read for a success.
		assertEquals("领取失败", toastText());
		// The wall keeps the medal in its not-earned slot after the refusal.
		assertEquals("新人报到", ((TextView) list.getChildAt(0).findViewById(R.id.TextView_Medal1)).getText().toString());
	}

	/** Posts a sharing through the app's own request 14, as the signed-in user. */
	static void publish(String content) throws Exception {
		// onFinish may run on another thread and a local cannot be assigned from the anonymous
		// class, so the response goes through a one-element array and a latch.
		final CountDownLatch done = new CountDownLatch(1);
		final Response[] out = new Response[1];
		Sharing s = new Sharing();
		s.setContent(content);
		// Every sharing is posted in the same city.
		s.setCity("杭州市");
		TaskFactory tf = TaskFactory.getInstance();
		tf.createPublishSharingTask(s, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				out[0] = res;
				done.countDown();
				return true;
			}
		});
		tf.run();
		done.await(20, TimeUnit.SECONDS);
		// A failed post stops the test here instead of at some later count.
		assertTrue(out[0].isSucceeded());
	}

	/** Opens the signed-in home's side menu, taps the entry (title) at position and returns the intent it starts. */
	static Intent fromMenu(Activity home, int position, String title) throws Exception {
		home.findViewById(R.id.Button_Home_Menu).performClick();
		HomeTest.slide(home);
		AppStart.settle();
		ListView menu = (ListView) home.findViewById(R.id.mainMenu);
		// The signed-in menu has 8 entries; the positions callers pass depend on this count.
		assertEquals(8, menu.getAdapter().getCount());
		// the last entries are below the fold: scrolled to, then tapped
		menu.setSelection(position);
		AppStart.settle();
		// getChildAt counts only the rows on screen, so the position is offset by the first
		// visible one: position 7 with rows 2 onward shown is child 5.
		View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
		assertEquals(title, ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		// The id argument is the position as well.
		menu.performItemClick(row, position, position);
		return shadowOf(home).getNextStartedActivity();
	}

	/** Drags a pull-to-refresh layout down and lets go, twice: the first drag scrolls its list to the top. */
	static void pull(View v) throws Exception {
		// Each pass presses at y 5, moves in 15 steps of 60 px from 65 to 905 with event times
		// rising with y, and lifts at 905 at 1000 ms.
		for (int k = 0; k < 2; k++) {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
			for (int y = 65; y <= 905; y += 60) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 905, 0));
			// A settle after each pass lets a started refresh finish before the next gesture.
			AppStart.settle();
		}
	}

	/** Drags a view from fromY to toY and holds still before lifting, so no fling follows. */
	static void drag(View v, int fromY, int toY) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		// Ten equal steps; from 300 to 20 each moves 28 px (300 + k·(-280)/10 gives 272, 244, ...,
		// 20), and multiplying before dividing puts the last step exactly on toY.
		for (int k = 1; k <= 10; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, 50, fromY + k * (toY - fromY) / 10, 0));
		}
		// Three still moves at 400, 600 and 800 ms bring the velocity to zero before the lift at
		// 1000 ms.
		for (int k = 1; k <= 3; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + 200 * k, MotionEvent.ACTION_MOVE, 50, toY, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, toY, 0));
		AppStart.settle();
	}

	/** The text of the latest toast: a plain one's message, or a ResultMedalToast's tv_toast. */
	static String toastText() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		// A toast with a custom view carries no plain text, so its tv_toast label is read;
		// otherwise the shadow's recorded text is used.
		if (t.getView() != null && t.getView().findViewById(R.id.tv_toast) != null) {
			return ((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString();
		}
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** The names on the chosen-tag chips, row by row. */
	static java.util.List<String> chipNames(ViewGroup parent) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Chips wrap into rows; names are collected row by row, left to right, which is the order
		// they appear on screen.
		for (int r = 0; r < parent.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) parent.getChildAt(r);
			for (int k = 0; k < row.getChildCount(); k++) {
				names.add(((TextView) row.getChildAt(k).findViewById(R.id.tagName)).getText().toString());
			}
		}
		return names;
	}

	/**
	 * Finds the index-th chip counting across rows: with rows of 3 and 2, index 4 skips the first
	 * row (4 - 3 = 1) and returns the second row's child 1; past the last chip it returns null.
	 */
	static View chip(ViewGroup parent, int index) {
		for (int r = 0; r < parent.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) parent.getChildAt(r);
			if (index < row.getChildCount()) {
				return row.getChildAt(index);
			}
			index -= row.getChildCount();
		}
		return null;
	}

	/**
	 * Draws the whole window into an offscreen bitmap the size of the decor view, so views that
	 * compute while drawing, like the map's projection, are ready; Bitmap.createBitmap throws if
	 * the window has zero width or height.
	 */
	static void draw(Activity a) {
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * A down and an up at the same point, 50 ms apart, then a settle so the click's effects land.
	 */
	static void tap(View v, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.settle();
	}
}
