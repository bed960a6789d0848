/*
 * Drives the sharing detail screen, and the screens it opens, through Robolectric, using native
 * graphics so photos really decode. Most tests first call start() to sign out and launch the app.
 * They then sign in and post through post(), sign in again to act as the viewer, and open the
 * detail with open or openFromFeed. Robolectric only records the activities a screen starts, so
 * each test takes the next started Intent from the shadow, builds that activity itself, and passes
 * results back with receiveResult. After each action, AppStart.settle lets queued work finish. The
 * test then checks the views and also what the server holds, read back through helpers built on
 * run, which drains TaskFactory's shared queue.
 */
package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.adapter.SharingDetailAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.Mood;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Registed;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.UpYun;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.widget.AutoRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A sharing's page and what a user does there: open it as a feed row does, like, comment, all comments, forward,
 * forwards, mentions, report, delete, the place's page and its map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingDetailTest {

	@Test
	public void openSharingShowsPictureTextPlaceLikesAndLatestComments() throws Exception {
		// The home returned by start() is not kept, because the attention feed has to be loaded
		// after the follow and the comment below, so a second home is launched for it.
		start();
		// The author's account id is kept so that the next account can follow it.
		final long author = AppStart.signIn();
		Sharing posted = post("新买的咖啡机，很好用", "星巴克西湖店");
		// The follow and the comment below are made as the account signed in here, which is why
		// the author's sharing shows up in that account's attention feed.
		AppStart.signIn();
		assertTrue(run((tf, cb) -> tf.createFollowTask(author, true, cb)).isSucceeded());
		comment(posted, "看起来不错");

		// the signed-in home's attention feed lists the followed author's sharing; its row opens the detail
		Activity home = AppStart.launch();
		// Row 0 is the only sharing in the feed, the followed author's post.
		SharingDetailActivity detail = openFromFeed(home, 0);
		assertEquals(posted.getSharingId(), ((Sharing) detail.getIntent().getParcelableExtra("sharing")).getSharingId());
		assertEquals("新买的咖啡机，很好用", text(detail, R.id.sharingContent));
		assertTrue(text(detail, R.id.sharingLocation).contains("星巴克西湖店"));
		// The address comes from the TradeTarget that post() attaches, not from what the user
		// typed.
		assertEquals("杭州市文三路1号", text(detail, R.id.sharingAddress));
		final ImageView photo = (ImageView) detail.findViewById(R.id.sharingImage1);
		// The photo is decoded on another thread, so the test lets work settle until the drawable
		// is set.
		waitFor(() -> photo.getDrawable() != null);
		// the photo opens full screen; back closes the viewer, not the page
		photo.performClick();
		View viewer = detail.findViewById(R.id.grllery_parent);
		assertTrue(viewer.isShown());
		assertNotNull(viewer.findViewById(R.id.gallery));
		viewer.findViewById(R.id.btnBack).performClick();
		assertEquals(View.GONE, viewer.getVisibility());
		assertTrue(!detail.isFinishing());
		assertTrue(detail.findViewById(R.id.detailPlayAudio).isShown());
		// Nobody has liked the sharing yet, so the count reads 0 and the no-likes hint is shown.
		assertEquals("0", text(detail, R.id.iv_favor));
		assertTrue(detail.findViewById(R.id.nobodyLike).isShown());
		View row = ((ViewGroup) detail.findViewById(R.id.comments)).getChildAt(0);
		assertEquals("看起来不错", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// With a single comment there is nothing more to open, so the link is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.more_comment).getVisibility());
		// the page view was counted on the server (task 27)
		assertEquals(1, byId(posted).getSharingCount().getViewCount());

		// someone else comments meanwhile; refresh (task 31) shows it
		for (int i = 0; i < 20; i++) {
			// These 20 comments plus the first one make 21, which is the count the link shows
			// after the refresh.
			comment(posted, "第" + i + "条");
		}
		// On a sharing that is not the viewer's own, this button refreshes the page; on one's own
		// sharing the same id is the delete button (see deleteOwnSharingFromItsPage).
		detail.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		// Comments are listed newest first, so the last one posted in the loop, number 19, is at
		// the top.
		assertEquals("第19条", ((TextView) ((ViewGroup) detail.findViewById(R.id.comments)).getChildAt(0)
				.findViewById(R.id.content)).getText().toString());
		assertTrue(detail.findViewById(R.id.more_comment).isShown());
		assertEquals("查看全部21条评论", text(detail, R.id.commentCount));
		// Only prints the page's texts; nothing is asserted here.
		AppStart.printTexts(detail.getWindow().getDecorView());
	}

	@Test
	public void likeAndUnlikeSignedInAndSignInFirstWhenSignedOut() throws Exception {
		// The home is only used as the Context for the Intents that open the detail.
		Activity home = start();
		AppStart.signIn();
		Sharing posted = post("周末的早餐", "街角面包店");
		AppStart.signIn();
		SharingDetailActivity detail = open(home, posted);
		TextView like = (TextView) detail.findViewById(R.id.iv_favor);

		like.performClick();
		AppStart.settle();
		assertEquals("1", like.getText().toString());
		// The liked state is read from the resource id the background was created from, because
		// the count alone cannot show it.
		assertEquals(R.drawable.mood_favor, shadowOf(like.getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, detail.findViewById(R.id.nobodyLike).getVisibility());
		// The page's tap also changed the server, not just the label.
		assertEquals(1, byId(posted).getSharingCount().getMoodCount());
		// the like as the server lists it: written back to JSON, its user stays an object
		ArrayList<Mood> moods = new ArrayList<Mood>();
		assertTrue(run((tf, cb) -> tf.createGetShareMoodTask(new PageInfo(1, 20), posted.getSharingId(), moods, cb)).isSucceeded());
		// Writing the mood back to JSON and parsing it again must keep the nested user, so its
		// nickname survives the round trip.
		assertEquals(moods.get(0).getUser().getNickname(), new Mood(moods.get(0).generateJSON()).getUser().getNickname());

		// A second tap on the same view removes the like.
		like.performClick();
		AppStart.settle();
		assertEquals("0", like.getText().toString());
		assertEquals(R.drawable.mood_no_favor, shadowOf(like.getBackground()).getCreatedFromResId());
		assertEquals(0, byId(posted).getSharingCount().getMoodCount());

		signOut();
		// The page is opened again after signing out.
		detail = open(home, posted);
		detail.findViewById(R.id.iv_favor).performClick();
		// When signed out, the tap starts the login screen instead of sending a like.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commentReplyAndDeleteOwnComment() throws Exception {
		Activity home = start();
		AppStart.signIn();
		Sharing posted = post("新鞋子", "运动用品店");
		AppStart.signIn();
		SharingDetailActivity detail = open(home, posted);

		detail.findViewById(R.id.comment).performClick();
		// The comment screen is not started automatically; the test builds it from the Intent the
		// detail handed over.
		Intent toComment = shadowOf(detail).getNextStartedActivity();
		PublishComment publish = Robolectric.buildActivity(PublishComment.class, toComment).setup().get();
		assertEquals("发表评论", text(publish, R.id.title));
		publish.findViewById(R.id.btnOK).performClick();
		// Empty content is rejected with a toast before any request is made.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.input_text)).setText("颜色真好看");
		publish.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(publish.isFinishing());
		// Passing RESULT_OK back to the detail makes it reload its comments, which the next
		// assertion shows.
		shadowOf(detail).receiveResult(toComment, Activity.RESULT_OK, null);
		AppStart.settle();
		assertEquals("颜色真好看", commentText(detail, 0));
		assertEquals("颜色真好看", comments(posted).get(0).getContent());

		// reply to it: tap the row, pick "回复"
		commentRow(detail, 0).performClick();
		// Item 0 of the row's dialog is the reply choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent toReply = shadowOf(detail).getNextStartedActivity();
		publish = Robolectric.buildActivity(PublishComment.class, toReply).setup().get();
		EditText box = (EditText) publish.findViewById(R.id.input_text);
		// The reply box is prefilled with the reply prefix and the author's name, and the text
		// typed is appended after it.
		assertTrue(box.getText().toString().startsWith("回复@"));
		box.append("谢谢");
		publish.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(publish.isFinishing());
		// The server lists comments newest first, so the reply is at index 0.
		Comment reply = comments(posted).get(0);
		assertTrue(reply.isReply());
		assertTrue(reply.getContent().endsWith("谢谢"));

		// back on the detail (CLEAR_TOP brings it again): delete the first comment, confirming
		detail = Robolectric.buildActivity(SharingDetailActivity.class, shadowOf(publish).getNextStartedActivity())
				.setup().get();
		AppStart.settle();
		assertEquals(reply.getContent(), commentText(detail, 0));
		commentRow(detail, 0).performClick();
		// Item 1 is delete; it opens a confirmation dialog whose positive button does the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		// With the reply deleted, the first comment is back at the top, both on the page and on
		// the server.
		assertEquals("颜色真好看", commentText(detail, 0));
		assertEquals(1, comments(posted).size());
	}

	@Test
	public void allCommentsPageRefreshDeleteAndEmptyHint() throws Exception {
		Activity home = start();
		AppStart.signIn();
		// A sharing with no comments, used at the end to check the empty hint.
		Sharing quiet = post("还没人评论", "书店");
		Sharing posted = post("新相机", "数码城");
		AppStart.signIn();
		// 21 comments fill the first page of 20 and leave one for the next page.
		for (int i = 0; i < 21; i++) {
			comment(posted, "评论" + i);
		}
		SharingDetailActivity detail = open(home, posted);
		detail.findViewById(R.id.commentCount).performClick();
		Intent toList = shadowOf(detail).getNextStartedActivity();
		assertEquals(CommentList.class.getName(), toList.getComponent().getClassName());
		CommentList list = Robolectric.buildActivity(CommentList.class, toList).setup().get();
		AppStart.settle();
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		assertEquals("全部评论", text(list, R.id.title));
		assertEquals(20, rowCount(lv));
		// Newest first, so the last comment posted, number 20, is at position 0.
		assertEquals("评论20", ((Comment) lv.getItemAtPosition(0)).getContent());

		// the end of the list brings the next page
		lv.setSelection(lv.getCount() - 1);
		AppStart.settle();
		assertEquals(21, rowCount(lv));
		// The second page brings the oldest comment, 评论0, at position 20.
		assertEquals("评论0", ((Comment) lv.getItemAtPosition(20)).getContent());

		// someone comments meanwhile; pulling down reloads from the first page
		comment(posted, "新评论");
		// The list is scrolled back to its top before the pull.
		lv.setSelection(0);
		AppStart.settle();
		pull(list.findViewById(R.id.pullFrame));
		AppStart.settle();
		assertEquals("新评论", ((Comment) lv.getItemAtPosition(0)).getContent());

		// a row of one's own: reply / delete / cancel; delete it
		lv.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// With the newest comment deleted, 评论20 is first again.
		assertEquals("评论20", ((Comment) lv.getItemAtPosition(0)).getContent());
		assertEquals("评论20", comments(posted).get(0).getContent());

		// reply from the list: the reply box has the voice bar; a too-short hold leaves the typed reply as it is
		lv.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PublishComment reply = Robolectric.buildActivity(PublishComment.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		View talk = reply.findViewById(R.id.detailSpeakingComment);
		assertTrue(talk.isShown());
		// A hold of 0 ms is too short, so it only gives a toast and leaves the typed text as it
		// is.
		hold(talk, new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "//daonawan/audio.amr"), 0);
		assertEquals("说话时间太短了", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.input_text)).append("收到");
		reply.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		Comment sent = comments(posted).get(0);
		assertTrue(sent.getContent().startsWith("回复@") && sent.getContent().endsWith("收到"));
		// The sent reply has no audio attached.
		assertTrue(sent.getAudio() == null || sent.getAudio().isEmpty());

		// a sharing without comments shows the hint
		Intent empty = new Intent(home, CommentList.class).putExtra("extra_sharing", quiet);
		list = Robolectric.buildActivity(CommentList.class, empty).setup().get();
		AppStart.settle();
		TextView hint = (TextView) list.findViewById(R.id.view_hint);
		assertTrue(hint.isShown());
		assertEquals("还没有评论", hint.getHint().toString());
	}

	@Test
	public void forwardWithItsLimitAndDefaultText() throws Exception {
		Activity home = start();
		AppStart.signIn();
		Sharing posted = post("限量版球鞋", "体育中心");
		AppStart.signIn();
		SharingDetailActivity detail = open(home, posted);
		detail.findViewById(R.id.TextView_Forward_Title).performClick();
		Intent toForward = shadowOf(detail).getNextStartedActivity();
		ForwardSharing forward = Robolectric.buildActivity(ForwardSharing.class, toForward).setup().get();
		assertEquals("转发分享", text(forward, R.id.title));
		// The limit is 150 characters; the reminder counts down from it.
		assertEquals("还可以输入150字", text(forward, R.id.reminderText));
		assertTrue(forward.findViewById(R.id.layout_weibo).isShown());
		// the Sina account one signed in with is connected, so its box starts checked
		assertEquals(WeiboCenter.getInstance().getItemByType(1).isActivated(),
				((CheckBox) forward.findViewById(R.id.cbSinaShare)).isChecked());

		EditText box = (EditText) forward.findViewById(R.id.input_text);
		StringBuilder tooLong = new StringBuilder();
		// 151 characters is one over the limit, so the reminder reads 已超出1字.
		for (int i = 0; i < 151; i++) {
			tooLong.append('买');
		}
		box.setText(tooLong);
		assertEquals("已超出1字", text(forward, R.id.reminderText));
		forward.findViewById(R.id.btnOK).performClick();
		assertEquals("字数超出限制", ShadowToast.getTextOfLatestToast());
		// The rejected forward never reached the server.
		assertEquals(0, forwards(posted).size());

		// nothing typed: the forward says "转发分享"
		box.setText("");
		forward.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(forward.isFinishing());
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		ArrayList<Sharing> list = forwards(posted);
		assertEquals(1, list.size());
		assertEquals("转发分享", list.get(0).getContent());
		// The forward's root is the sharing it was made from.
		assertEquals(posted.getSharingId(), list.get(0).getRootSharing().getSharingId());
		shadowOf(detail).receiveResult(toForward, Activity.RESULT_OK, null);
		AppStart.settle();
	}

	@Test
	public void forwardsListForwardAForwardAndDeleteOwn() throws Exception {
		Activity home = start();
		AppStart.signIn();
		Sharing posted = post("新出的耳机", "电器城");
		Sharing quiet = post("没人转发", "电器城");
		AppStart.signIn();
		// The forward is built from the original sharing and sent through the same publish task as
		// a new sharing.
		final Sharing fw = Sharing.CreateForwardSharing(posted);
		fw.setContent("音质不错");
		assertTrue(run((tf, cb) -> tf.createPublishSharingTask(fw, cb)).isSucceeded());

		SharingDetailActivity detail = open(home, posted);
		// moreLine opens the list of the sharing's forwards.
		detail.findViewById(R.id.moreLine).performClick();
		Intent toList = shadowOf(detail).getNextStartedActivity();
		ForwardList list = Robolectric.buildActivity(ForwardList.class, toList).setup().get();
		AppStart.settle();
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		assertEquals("全部转发", text(list, R.id.title));
		assertEquals(1, rowCount(lv));
		assertEquals("音质不错", ((TextView) lv.getChildAt(0).findViewById(R.id.content)).getText().toString());

		// one's own forward: detail / forward / delete / cancel; forward it again
		lv.performItemClick(null, 0, 0);
		// Items for one's own forward are detail, forward, delete and cancel; item 1 forwards it
		// again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ForwardSharing forward = Robolectric.buildActivity(ForwardSharing.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		EditText box = (EditText) forward.findViewById(R.id.input_text);
		// The box starts with the quoted chain, "//@" plus the forwarder's name followed by the
		// forwarded text.
		assertTrue(box.getText().toString().startsWith("//@"));
		assertTrue(box.getText().toString().endsWith(": 音质不错"));
		// New text goes in front of the quoted chain.
		box.getText().insert(0, "同感");
		forward.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertEquals(2, forwards(posted).size());
		assertTrue(forwards(posted).get(0).getContent().startsWith("同感//@"));

		// delete it from the list
		lv.performItemClick(null, 0, 0);
		// Item 2 is delete, which needs the confirmation below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rowCount(lv));
		assertEquals(1, forwards(posted).size());

		// a sharing nobody forwarded
		list = Robolectric.buildActivity(ForwardList.class, new Intent(home, ForwardList.class).putExtra("extra_sharing", quiet))
				.setup().get();
		AppStart.settle();
		assertEquals("还没有转发", ((TextView) list.findViewById(R.id.view_hint)).getHint().toString());
		assertTrue(list.findViewById(R.id.view_hint).isShown());
	}

	@Test
	public void mentionFriendsIntoForwardAndComment() throws Exception {
		Activity home = start();
		// The author id is kept so that the viewer can follow the author, and the author then
		// becomes row 0 of the mention list.
		final long author = AppStart.signIn();
		Sharing posted = post("手冲咖啡", "咖啡馆");
		// A chosen friend is inserted as "@", the nickname and a space.
		String at = "@" + posted.getUser().getNickname() + " ";
		AppStart.signIn();
		assertTrue(run((tf, cb) -> tf.createFollowTask(author, true, cb)).isSucceeded());
		SharingDetailActivity detail = open(home, posted);

		// forward: the chosen names go in at the cursor
		detail.findViewById(R.id.TextView_Forward_Title).performClick();
		ForwardSharing forward = Robolectric.buildActivity(ForwardSharing.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		EditText box = (EditText) forward.findViewById(R.id.input_text);
		box.setText("推荐给");
		// The cursor is placed after 推荐给, so the mention is inserted there.
		box.setSelection(3);
		Intent result = mention(forward, 0);
		assertEquals(at, result.getStringExtra("extra_friend"));
		assertEquals("推荐给" + at, box.getText().toString());

		// comment: appended, and published with the mention
		detail.findViewById(R.id.comment).performClick();
		PublishComment publish = Robolectric.buildActivity(PublishComment.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		box = (EditText) publish.findViewById(R.id.input_text);
		box.setText("快看");
		// In the comment box the mention is appended at the end of the text.
		mention(publish, 0);
		assertEquals("快看" + at, box.getText().toString());
		publish.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertEquals("快看" + at, comments(posted).get(0).getContent());

		// someone who follows nobody gets the hint
		AppStart.signIn();
		MentionFriend none = Robolectric.buildActivity(MentionFriend.class, new Intent(publish, MentionFriend.class)).setup().get();
		AppStart.settle();
		assertTrue(none.findViewById(R.id.view_hint).isShown());
		assertEquals("还没有关注的人", ((TextView) none.findViewById(R.id.view_hint)).getHint().toString());
	}

	@Test
	public void reportWithItsChecks() throws Exception {
		Activity home = start();
		AppStart.signIn();
		Sharing posted = post("便宜的手机", "手机店");
		AppStart.signIn();
		SharingDetailActivity detail = open(home, posted);
		detail.findViewById(R.id.report).performClick();
		Intent toReport = shadowOf(detail).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), toReport.getComponent().getClassName());
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
		assertEquals("举报分享", text(report, R.id.title));
		assertEquals("举报", text(report, R.id.btnOK));
		assertEquals("还可以输入100字", text(report, R.id.reminderText));

		EditText box = (EditText) report.findViewById(R.id.input_text);
		// Whitespace-only text counts as empty.
		box.setText("   ");
		report.findViewById(R.id.btnOK).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		StringBuilder tooLong = new StringBuilder();
		// 101 characters is one over the report's 100-character limit.
		for (int i = 0; i < 101; i++) {
			tooLong.append('假');
		}
		box.setText(tooLong);
		report.findViewById(R.id.btnOK).performClick();
		assertEquals("字数超出限制", ShadowToast.getTextOfLatestToast());
		// Both rejections leave the report screen open.
		assertTrue(!report.isFinishing());

		box.setText("图片和描述不符");
		report.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(report.isFinishing());
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteOwnSharingFromItsPage() throws Exception {
		// The home from start() was launched signed out, so a signed-in home is launched below.
		start();
		AppStart.signIn();
		Sharing keep = post("留着的", "超市");
		post("要删掉的", "超市");
		Activity home = AppStart.launch();
		ListView rows = (ListView) home.findViewById(R.id.myExpenser);
		// Both of the user's own sharings are in the feed.
		assertEquals(2, rowCount(rows));
		// Newest first, so row 0 is the sharing posted last.
		SharingDetailActivity detail = openFromFeed(home, 0);
		assertEquals("要删掉的", text(detail, R.id.sharingContent));
		Button delete = (Button) detail.findViewById(R.id.btnOK);
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除这条分享吗？", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertTrue(detail.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// the result goes back to the feed, whose row goes away
		Intent result = shadowOf(detail).getResultIntent();
		// The detail returns the sharing with its delete flag set.
		assertTrue(((Sharing) result.getParcelableExtra("sharing")).isDelete());
		// The feed home gets the detail's own Intent back as the request, and uses the result to
		// drop the row.
		shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), result);
		AppStart.settle();
		assertEquals(1, rowCount(rows));
		assertEquals("留着的", ((Sharing) rows.getItemAtPosition(0)).getContent());
		ArrayList<Sharing> feed = feed();
		assertEquals(1, feed.size());
		assertEquals(keep.getSharingId(), feed.get(0).getSharingId());
	}

	@Test
	public void placePageFromAForwardWithItsSharingsAndMap() throws Exception {
		Activity home = start();
		AppStart.signIn();
		Sharing first = post("第一杯", "星巴克西湖店");
		// Ten more sharings at the same place make 11, so the place list's first page of 10 leaves
		// one for the next.
		for (int i = 2; i <= 11; i++) {
			post("第" + i + "杯", "星巴克西湖店");
		}
		AppStart.signIn();
		final Sharing fw = Sharing.CreateForwardSharing(first);
		fw.setContent("这家店不错");
		assertTrue(run((tf, cb) -> tf.createPublishSharingTask(fw, cb)).isSucceeded());

		// the forward's page; its place is the root's
		SharingDetailActivity detail = open(home, feed().get(0));
		assertEquals("这家店不错", text(detail, R.id.transpondContent));
		// the forward's page plays the root's voice note
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		final View note = detail.findViewById(R.id.detailPlayAudio);
		note.performClick();
		// Playback shows as the pressed drawable on the note's background.
		waitFor(() -> shadowOf(note.getBackground()).getCreatedFromResId() == R.drawable.sharing_play_audio_p);
		detail.findViewById(R.id.sharingLocation).performClick();
		Intent toPlace = shadowOf(detail).getNextStartedActivity();
		StoreSharingCollection place = Robolectric.buildActivity(StoreSharingCollection.class, toPlace).setup().get();
		AppStart.settle();
		assertEquals("星巴克西湖店", text(place, R.id.title));
		// The figure is the cost of 35 set in post().
		assertEquals("人均35元", text(place, R.id.tv_cost));
		// The place's phone is stored as two numbers separated by a space, and only the first one
		// is shown.
		assertEquals("电话 0571-88888888", text(place, R.id.tv_phone));
		ViewGroup stars = (ViewGroup) place.findViewById(R.id.targetSatisfaction);
		// A rate of 4 out of five stars selects stars 0 to 3 and leaves star 4 plain.
		assertEquals(5, stars.getChildCount());
		assertEquals(R.drawable.star_select, shadowOf(stars.getChildAt(3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.star_normal, shadowOf(stars.getChildAt(4).getBackground()).getCreatedFromResId());
		MapView map = (MapView) place.findViewById(R.id.bmapsView);
		// The map carries one overlay, the place's pin.
		assertEquals(1, map.getOverlays().size());

		// its sharings, ten a page
		ListView lv = (ListView) place.findViewById(R.id.AutoRefreshListView_Store_Sharing);
		assertEquals(10, rowCount(lv));
		// Position 0 is the header, so position 1 holds the newest sharing at the place.
		assertEquals("第11杯", ((Sharing) lv.getItemAtPosition(1)).getContent());
		lv.setSelection(lv.getCount() - 1);
		AppStart.settle();
		// The next page brings the remaining sharing.
		assertEquals(11, rowCount(lv));

		// a row opens its sharing (the header shifts positions by one)
		lv.performItemClick(null, 2, 0);
		Intent toDetail = shadowOf(place).getNextStartedActivity();
		assertEquals("第10杯", ((Sharing) toDetail.getParcelableExtra("sharing")).getContent());
		assertEquals(1, toDetail.getIntExtra("extra_position", -1));

		// the map opens full screen with the pin; close
		map.performClick();
		TargetMap full = Robolectric.buildActivity(TargetMap.class, shadowOf(place).getNextStartedActivity()).setup().get();
		assertEquals(1, ((MapView) full.findViewById(R.id.bmapsView)).getOverlays().size());
		full.findViewById(R.id.closeBtn).performClick();
		assertTrue(full.isFinishing());
	}

	@Test
	public void feedRowsShowSharingForwardAndDeletedRootWithTheirTaps() throws Exception {
		start();
		// The nanoTime suffix gives a new account; signing in again with the same sid returns to
		// that same account.
		String authorSid = "author" + System.nanoTime();
		final long author = signIn(authorSid);
		final Sharing gone = post("会被删掉的", "花店");
		Sharing root = post("新买的花瓶", "家居店");
		String fan = "fan" + System.nanoTime();
		signIn(fan);
		assertTrue(run((tf, cb) -> tf.createFollowTask(author, true, cb)).isSucceeded());
		for (int i = 0; i < 3; i++) {
			comment(root, "好看" + i);
		}
		// Both sharings are forwarded, so one forward will point to a root that is later deleted.
		for (final Sharing s : new Sharing[] { gone, root }) {
			final Sharing fw = Sharing.CreateForwardSharing(s);
			fw.setContent("转给大家看");
			assertTrue(run((tf, cb) -> tf.createPublishSharingTask(fw, cb)).isSucceeded());
		}
		// the author deletes a sharing that was forwarded
		signIn(authorSid);
		// A deletion is sent through the publish task with the delete flag set.
		gone.setDelete(true);
		assertTrue(run((tf, cb) -> tf.createPublishSharingTask(gone, cb)).isSucceeded());
		signIn(fan);

		// the attention feed's list and adapter, as MyExpenserManager sets them up
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AutoRefreshListView lv = new AutoRefreshListView(host);
		host.setContentView(lv);
		ArrayList<Sharing> items = new ArrayList<Sharing>();
		items.addAll(feed());
		lv.setAdapter(new SharingDetailAdapter(host, items, lv));
		AppStart.settle();
		// newest first: the two forwards (by someone followed), then the author's own sharing
		assertEquals(SharingDetailAdapter.TYPE_ROOT_SHARING_DELETED, lv.getAdapter().getItemViewType(1));
		assertEquals(SharingDetailAdapter.TYPE_IS_FORWARDING, lv.getAdapter().getItemViewType(0));
		assertEquals(SharingDetailAdapter.TYPE_IS_SHARING, lv.getAdapter().getItemViewType(2));

		View forward = lv.getAdapter().getView(0, null, lv);
		assertEquals("转给大家看", ((TextView) forward.findViewById(R.id.transpondContent)).getText().toString());
		assertEquals("新买的花瓶", ((TextView) forward.findViewById(R.id.sharingContent)).getText().toString());
		// A forward row labels its root with the root author's nickname followed by 的分享.
		assertEquals(root.getUser().getNickname() + "的分享",
				((TextView) forward.findViewById(R.id.sharing_user_nick)).getText().toString());
		View deleted = lv.getAdapter().getView(1, null, lv);
		// Both forwards were made by the same account, so the two rows show the same name.
		assertEquals(fwNick(deleted), ((TextView) forward.findViewById(R.id.userNick)).getText().toString());
		// A row whose root was deleted has no content view for that root.
		assertEquals(null, deleted.findViewById(R.id.sharingContent));

		// Selecting position 2 scrolls root's row to the top, making it child 0.
		lv.setSelection(2);
		AppStart.settle();
		View row = lv.getChildAt(0);
		assertEquals("新买的花瓶", ((TextView) row.findViewById(R.id.sharingContent)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.sharingLocation)).getText().toString().contains("家居店"));
		assertEquals(3, ((ViewGroup) row.findViewById(R.id.comments)).getChildCount()); // two comments and a divider
		// The link counts all three comments, even though the row shows only some of them.
		assertEquals("查看全部3条评论", ((TextView) row.findViewById(R.id.more_comment)).getText().toString());

		// like from the row: request 15, then the row's wheel reloads (request 23)
		TextView like = (TextView) row.findViewById(R.id.iv_favor);
		like.performClick();
		AppStart.settle();
		assertEquals("1", like.getText().toString());
		assertEquals(1, byId(root).getSharingCount().getMoodCount());
		assertEquals(View.GONE, row.findViewById(R.id.nobodyLike).getVisibility());

		// "read all" opens the comments; the place opens the place's page
		row.findViewById(R.id.more_comment).performClick();
		assertEquals(CommentList.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		row.findViewById(R.id.sharingLocation).performClick();
		Intent toPlace = shadowOf(host).getNextStartedActivity();
		assertEquals(StoreSharingCollection.class.getName(), toPlace.getComponent().getClassName());

		// signed out, the like asks to sign in
		signOut();
		// The like view from the row shown before sign-out now asks for a sign-in instead.
		like.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void voiceCommentByHoldingAndPlayback() throws Exception {
		Activity home = start();
		// no real audio here: the platform's player is told every clip lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AppStart.signIn();
		Sharing posted = post("路边的小吃", "夜市");
		AppStart.signIn();
		SharingDetailActivity detail = open(home, posted);

		// hold to talk; the recorder writes <sd>/daonawan/audio.amr (the test writes it, as no recorder runs here)
		View talk = detail.findViewById(R.id.detailSpeakingComment);
		// This is where the page's recorder is expected to find the recording, so hold() writes
		// its bytes there.
		File amr = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "//daonawan/audio.amr");
		// too short: dropped, and the page still takes a text comment afterwards
		hold(talk, amr, 0);
		assertEquals(0, comments(posted).size());
		detail.findViewById(R.id.comment).performClick();
		Intent toComment = shadowOf(detail).getNextStartedActivity();
		PublishComment publish = Robolectric.buildActivity(PublishComment.class, toComment).setup().get();
		((EditText) publish.findViewById(R.id.input_text)).setText("先打字");
		publish.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		shadowOf(detail).receiveResult(toComment, Activity.RESULT_OK, null);
		AppStart.settle();
		assertEquals("先打字", commentText(detail, 0));

		// Holding for 2100 ms gives a clip recorded as 2 seconds.
		hold(talk, amr, 2100);
		// Both the upload and the page's reload run on their own, so the test waits for the server
		// and the page to agree on two comments.
		waitFor(() -> comments(posted).size() == 2 && commentRows(detail) == 2);
		Comment voice = comments(posted).get(0);
		assertTrue(voice.getAudio().endsWith(".amr"));
		assertEquals(2, (int) voice.getAudioDuration());
		View row = commentRow(detail, 0);
		// The duration is shown as seconds followed by two single quotes.
		assertEquals("2''", ((TextView) row.findViewById(R.id.audioLength)).getText().toString());

		// play it: downloaded from the stand-in UpYun, then played
		final ImageView play = (ImageView) row.findViewById(R.id.playAction);
		// Tapping the voice row downloads the clip and then plays it; playing shows as the pause
		// icon.
		row.findViewById(R.id.commentaudioview).performClick();
		waitFor(() -> shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.pause_black);
		assertEquals(View.GONE, row.findViewById(R.id.loadaudio).getVisibility());

		// the sharing's own voice note
		final View note = detail.findViewById(R.id.detailPlayAudio);
		note.performClick();
		waitFor(() -> shadowOf(note.getBackground()).getCreatedFromResId() == R.drawable.sharing_play_audio_p);
		assertEquals(R.drawable.pause, shadowOf(note.findViewById(R.id.playAction).getBackground()).getCreatedFromResId());

		// among all comments, text rows scrolled in after the voice row keep their text
		for (int i = 0; i < 21; i++) {
			comment(posted, "文字" + i);
		}
		detail.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		detail.findViewById(R.id.commentCount).performClick();
		CommentList list = Robolectric.buildActivity(CommentList.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		AppStart.settle();
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		lv.setSelection(lv.getCount() - 1);
		AppStart.settle();
		assertEquals(23, rowCount(lv));
		// Newest first: the 21 text comments come first, then the voice comment at 21, then 先打字 at
		// 22.
		assertEquals(voice.getAudio(), ((Comment) lv.getItemAtPosition(21)).getAudio());
		// Rows are recycled as the list scrolls, so both ends are checked.
		assertRowsKeepTheirKind(lv);
		lv.setSelection(0);
		AppStart.settle();
		assertRowsKeepTheirKind(lv);
	}

	/** Voice rows have the voice bar, text rows their text. */
	static void assertRowsKeepTheirKind(ListView lv) {
		// Child i maps to the item at the first visible position plus i; items that are not
		// Comments, such as the footer, are skipped.
		for (int i = 0; i < lv.getChildCount(); i++) {
			Object c = lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
			if (c instanceof Comment) {
				View r = lv.getChildAt(i);
				String audio = ((Comment) c).getAudio();
				// A row has a text view exactly when its comment has no audio.
				assertEquals(audio == null || audio.isEmpty(), r.findViewById(R.id.content) != null);
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Holds the talk button for ms; the host has no recorder, so the test writes the file it would write. */
	static void hold(View talk, File amr, long ms) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		// Press and release are separate touch events; the page handles them as the start and the
		// end of recording.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The file is written between press and release, so it already exists when the release is
		// handled.
		FileOutputStream out = new FileOutputStream(amr);
		out.write("#!AMR\n0123456789".getBytes());
		out.close();
		// Real time has to pass, because the 2100 ms case must count as long enough.
		Thread.sleep(ms);
		// The release is stamped ms after the press.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
		AppStart.settle();
	}

	static int commentRows(Activity detail) {
		ViewGroup parent = (ViewGroup) detail.findViewById(R.id.comments);
		int n = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			// Only children that contain a curComment view are counted, so dividers are skipped.
			if (parent.getChildAt(i).findViewById(R.id.curComment) != null) {
				n++;
			}
		}
		return n;
	}

	/** Taps the "@" button of a comment or forward box, picks the friend at the row and confirms; returns the result
	 * handed back to the box. */
	static Intent mention(Activity editor, int row) throws Exception {
		editor.findViewById(R.id.btnAdd).performClick();
		Intent toMention = shadowOf(editor).getNextStartedActivity();
		assertEquals(MentionFriend.class.getName(), toMention.getComponent().getClassName());
		MentionFriend mention = Robolectric.buildActivity(MentionFriend.class, toMention).setup().get();
		AppStart.settle();
		ListView lv = (ListView) mention.findViewById(R.id.list_view);
		// Tapping the row ticks its checkbox; OK then finishes the screen with the chosen names.
		lv.getChildAt(row).performClick();
		assertTrue(((CheckBox) lv.getChildAt(row).findViewById(R.id.select_user)).isChecked());
		mention.findViewById(R.id.btnOK).performClick();
		assertTrue(mention.isFinishing());
		Intent result = shadowOf(mention).getResultIntent();
		// The result is passed to the editor as it would be after the mention screen closes, so
		// the editor inserts the names.
		shadowOf(editor).receiveResult(toMention, shadowOf(mention).getResultCode(), result);
		return result;
	}

	/** The sharing's forwards as the server holds them, newest first (request 33). */
	static ArrayList<Sharing> forwards(Sharing s) throws Exception {
		final ArrayList<Sharing> list = new ArrayList<Sharing>();
		// Only the first 20 forwards are read.
		assertTrue(run((tf, cb) -> tf.createGetShareForwardTask(new PageInfo(1, 20), s.getSharingId(), list, cb)).isSucceeded());
		return list;
	}

	/** Rows in a list with the loading footer. */
	static int rowCount(ListView lv) {
		// Example: a place list with 10 rows, one header and one footer has an adapter count of
		// 12, which gives 10.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount() - lv.getHeaderViewsCount();
	}

	/** Drags a pull-to-refresh frame down from its top and lets go. */
	static void pull(View frame) {
		long t = android.os.SystemClock.uptimeMillis();
		// The y values run from near the top down to 1400, with a move every 50 ms and the release
		// at 400 ms.
		float[] ys = { 10, 300, 500, 800, 1100, 1400 };
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
	}

	/** The comment rows on the detail page (dividers skipped). */
	static View commentRow(Activity detail, int index) {
		ViewGroup parent = (ViewGroup) detail.findViewById(R.id.comments);
		ArrayList<View> rows = new ArrayList<View>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).findViewById(R.id.curComment) != null) {
				rows.add(parent.getChildAt(i));
			}
		}
		// The index counts only comment rows, so index 0 is the first comment even when a divider
		// comes before it.
		return rows.get(index);
	}

	static String commentText(Activity detail, int index) {
		return ((TextView) commentRow(detail, index).findViewById(R.id.content)).getText().toString();
	}

	/** The sharing's comments as the server holds them, newest first (request 22). */
	static ArrayList<Comment> comments(Sharing s) throws Exception {
		final ArrayList<Comment> list = new ArrayList<Comment>();
		// Only the first 20 comments are read.
		assertTrue(run((tf, cb) -> tf.createGetShareCommentTask(new PageInfo(1, 20), s.getSharingId(), list, cb)).isSucceeded());
		return list;
	}

	static String fwNick(View row) {
		return ((TextView) row.findViewById(R.id.userNick)).getText().toString();
	}

	/** Signs in with the Sina account sid through request 2, as AppStart.signIn does (the same sid is the same account). */
	static long signIn(final String sid) throws Exception {
		// The token expires one day after now, 86400 s, given in epoch seconds.
		assertTrue(run((tf, cb) -> tf.create3rdLoginTask(1, sid, new Registed(), "token" + sid, "",
				System.currentTimeMillis() / 1000 + 86400, "杭州市", cb)).isSucceeded());
		// The new account id is read from the Frame that the login task updated.
		return Frame.getInstance().getAccountId();
	}

	/** Signs out as the settings screen's logout does. */
	static void signOut() {
		Frame.getInstance().reset(true);
		WeiboCenter.getInstance().reset();
	}

	/** The app from its start, with a mounted SD card (photos and voice notes are kept there). */
	static Activity start() throws Exception {
		// signed out, as a fresh install: the app keeps its Frame (account, database path) in statics that outlive the
		// test before
		signOut();
		// Photos and voice notes are stored on external storage, so it is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return AppStart.launch();
	}

	/** Waits for a task the app's TaskFactory runs and returns its response. */
	interface Starter {
		void start(TaskFactory tf, ITaskCallback cb);
	}

	static Response run(Starter s) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous callback hand the response back to this method.
		final Response[] out = new Response[1];
		TaskFactory tf = TaskFactory.getInstance();
		s.start(tf, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				out[0] = res;
				done.countDown();
				// The callback's return value is whether the request succeeded.
				return res.isSucceeded();
			}
		});
		// Nothing runs until the factory's queue is drained here.
		tf.run();
		// If the task does not finish within 20 s, the assertion fails the test.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return out[0];
	}

	/** Posts a sharing with a photo, a voice note and a place through request 14, as CreateSharing sends it,
	 * and returns it as the signed-in home's attention feed (request 19) lists it. */
	static Sharing post(String content, String place) throws Exception {
		long me = Frame.getInstance().getAccountId();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File jpg = new File(dir, "photo.jpg");
		// The 64 by 48 bitmap matches the ratio set below, 48 / 64 = 0.75.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(120, 80, 40));
		FileOutputStream out = new FileOutputStream(jpg);
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		File amr = new File(dir, "note.amr");
		out = new FileOutputStream(amr);
		// The voice note is only the AMR header line, with no audio frames.
		out.write("#!AMR\n".getBytes());
		out.close();

		final Sharing s = new Sharing();
		s.setContent(content);
		UpYun image = new UpYun(true);
		// Both uploads are stored under the signed-in account id; the image uploader is built with
		// true and the audio one with false.
		s.setImage(image.storeFile(jpg, me));
		s.setImageRatio(0.75);
		s.setAudio(new UpYun(false).storeFile(amr, me));
		s.setAudioDuration(3);
		s.setCity("杭州市");
		TradeTarget tt = new TradeTarget();
		tt.setName(place);
		tt.setAddr("杭州市文三路1号");
		tt.setTel("0571-88888888 0571-66666666");
		tt.setCost(35);
		tt.setRate(4);
		tt.setLatitude(30270000);
		tt.setLongitude(120150000);
		s.setTradeTarget(tt);
		s.setLatitude(30270000);
		s.setLongitude(120150000);
		assertTrue(run((tf, cb) -> tf.createPublishSharingTask(s, cb)).isSucceeded());
		// The sharing just posted is expected to be the first, newest, entry of the feed.
		return feed().get(0);
	}

	/** The signed-in attention feed's first page (request 19), as MyExpenserManager loads it. */
	static ArrayList<Sharing> feed() throws Exception {
		final ArrayList<Sharing> list = new ArrayList<Sharing>();
		// Only the first 10 sharings are read.
		assertTrue(run((tf, cb) -> tf.createGetSharingTask(new PageInfo(1, 10), list, cb)).isSucceeded());
		return list;
	}

	static void comment(Sharing s, String text) throws Exception {
		final Comment c = new Comment();
		c.setContent(text);
		c.setSharing(s);
		assertTrue(run((tf, cb) -> tf.createCommentTask(c, cb)).isSucceeded());
	}

	/** The sharing as the server now holds it (request 31). */
	static Sharing byId(Sharing s) throws Exception {
		final Sharing ret = new Sharing();
		assertTrue(run((tf, cb) -> tf.createGetSharingByIdTask(s.getSharingId(), ret, cb)).isSucceeded());
		return ret;
	}

	/** Opens the detail with the Intent a feed row builds (MyExpenserManager: "sharing", "extra_position", request 2),
	 * for sharings the test user's feed does not list. */
	static SharingDetailActivity open(Activity from, Sharing s) throws Exception {
		Intent i = new Intent(from, SharingDetailActivity.class);
		i.putExtra("sharing", s);
		i.putExtra("extra_position", 0);
		SharingDetailActivity a = Robolectric.buildActivity(SharingDetailActivity.class, i).setup().get();
		AppStart.settle();
		return a;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Settles until the check holds (downloads and decodes run on their own threads), at most 10 s. */
	static void waitFor(Check c) throws Exception {
		// At most 5 settles; the check is then asserted once more, so a check that never holds
		// fails the test.
		for (int i = 0; i < 5 && !c.ok(); i++) {
			AppStart.settle();
		}
		assertTrue(c.ok());
	}

	/** Taps the attention feed's row on the signed-in home and opens the detail it starts (MyExpenserManager). */
	static SharingDetailActivity openFromFeed(Activity home, int position) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.myExpenser);
		// The child index is the adapter position minus the first visible position, so the view
		// passed belongs to the tapped row.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), i.getComponent().getClassName());
		// The row must pass its own position so that the detail can report back which row it came
		// from.
		assertEquals(position, i.getIntExtra("extra_position", -1));
		SharingDetailActivity a = Robolectric.buildActivity(SharingDetailActivity.class, i).setup().get();
		AppStart.settle();
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
