package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import com.jalvotra.expenser.LocationService.Helper;
import com.jalvotra.expenser.LocationService.WacaiLocation;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.UserSNS;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.ZoomGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Posting a sharing (CreateSharing), its photo, voice note, place and weibo boxes; the location fix and the location provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {

	@Before
	public void host() {
		// the host's SD card, where the camera and the app keep their files, and its media store
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStore.class, "media");
	}

	/**
	 * The host's media store: scanning a file (as Intent does for the camera's file:// output) gives the file's media
	 * row, whose _data is the file path; any other row is the picked gallery item (sPicked), as HomeActivity reads it.
	 */
	public static class MediaStore extends ContentProvider {
		static String sPicked;
		private final ArrayList<String> mScanned = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			mScanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + mScanned.size()));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String id = uri.getLastPathSegment();
			int n = id.matches("\\d+") ? Integer.parseInt(id) : 0;
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			c.addRow(new Object[] { n, n > 0 && n <= mScanned.size() ? mScanned.get(n - 1) : sPicked });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void postSharingWithCameraPhotoAndText() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 640, 480);
		assertTrue(showsPhoto(create));
		TextView ok = (TextView) create.findViewById(R.id.btnOK);
		assertEquals(create.getString(R.string.public_sharing), ok.getText().toString());
		assertTrue("enabled once the photo is on UpYun", ok.isEnabled());

		((EditText) create.findViewById(R.id.sharingComment)).setText("新买的杯子");
		ok.performClick();
		AppStart.settle();
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// the attention feed (request 19, as MyExpenserManager loads it) now starts with it
		Sharing s = feed().get(0);
		assertEquals("新买的杯子", s.getContent());
		assertTrue(s.getSharingImages().get(0).getUrl().startsWith("http://expenser-image.b0.upaiyun.com/"));
		assertEquals(0.75, s.getSharingImages().get(0).getRatio(), 0.001);
		// no place chosen: the current address from the location fix
		assertEquals("杭州市西湖区北山街", s.getTradeTarget().getName());
	}

	@Test
	public void photoFromGalleryWithGpsAndRotationInExif() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		// taken elsewhere (河坊街) and turned: EXIF GPS and orientation 90°
		File photo = new File(home.getExternalFilesDir(null), "exif.jpg");
		writeJpeg(photo, 640, 480);
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,14/1,3912/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,10/1,1272/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		CreateSharing create = openFromGallery(home, photo);
		assertTrue(showsPhoto(create));
		((EditText) create.findViewById(R.id.sharingComment)).setText("在河坊街拍的");
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(create.isFinishing());
		Sharing s = feed().get(0);
		// the place and position are the photo's, the picture upright
		assertEquals("杭州市上城区河坊街", s.getTradeTarget().getName());
		assertEquals(30244200, s.getLatitude(), 20); // the EXIF value as a float
		assertEquals(120170200, s.getLongitude(), 20);
		assertEquals(640 / 480.0, s.getSharingImages().get(0).getRatio(), 0.001);
		// and the app's own position is back where it was
		assertEquals(30.2585, MyApp.s_lat, 1e-9);
		assertEquals("杭州市西湖区北山街", MyApp.s_addr);
	}

	@Test
	public void publishChecksTextAndLeavingWithPhotoAsksFirst() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 320, 320);
		int before = feed().size();
		// a photo but no text and no voice note
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertEquals(create.getString(R.string.audio_error), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertEquals(before, feed().size());

		// leaving with a photo asks first; cancel stays, confirm leaves
		create.findViewById(R.id.btnBack).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(create.getString(R.string.sureExit), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(create.isFinishing());
		create.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(create.isFinishing());
	}

	@Test
	public void recordPlayPublishAndDeleteVoiceNote() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 320, 240);
		View recorder = create.findViewById(R.id.audioRecordImageView);
		View player = create.findViewById(R.id.playAudioRecordLayout);
		TextView length = (TextView) create.findViewById(R.id.audioLength);

		// released at once: too short, nothing kept
		record(recorder, 0);
		assertEquals(create.getString(R.string.txt_talk_too_short), ShadowToast.getTextOfLatestToast());
		assertTrue(recorder.isShown());
		assertFalse(player.isShown());

		// held over a second: its length, uploaded to UpYun, ready to play
		record(recorder, 1100);
		assertEquals("1'", length.getText().toString());
		assertFalse(recorder.isShown());
		assertTrue(player.isShown());

		// played back from UpYun (the host's player plays any clip for a second)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		create.findViewById(R.id.playAudio).performClick();
		AppStart.settle();
		assertTrue(create.findViewById(R.id.playAction).isShown());
		assertFalse(create.findViewById(R.id.loadaudio).isShown());

		// a voice note needs no text
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(create.isFinishing());
		Sharing s = feed().get(0);
		assertEquals("", s.getContent());
		assertTrue(s.getAudio().matches("/\\d+/[-0-9a-f]+\\.amr"));
		assertEquals(1.0, s.getAudioDuration(), 0.001);

		// recorded, then deleted: the recorder again, and no voice note goes with the publish
		create = openFromCamera(home, 320, 240);
		recorder = create.findViewById(R.id.audioRecordImageView);
		record(recorder, 1100);
		create.findViewById(R.id.deleteAudio).performClick();
		assertTrue(recorder.isShown());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "daonawan/audio.amr").exists());
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertEquals(create.getString(R.string.audio_error), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
	}

	@Test
	public void weiboBoxesFollowBoundAccountsAndGoWithThePublish() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 320, 240);
		CheckBox sina = (CheckBox) create.findViewById(R.id.cbSinaShare);
		CheckBox tencent = (CheckBox) create.findViewById(R.id.cbTencentShare);
		// signed in through Sina: that account is bound
		assertTrue(sina.isChecked());
		assertFalse(tencent.isChecked());
		assertEquals(null, shadowOf(create).getNextStartedActivity());

		// ticking the unbound one opens the bind screen; back without binding, the box is cleared
		tencent.performClick();
		Intent bind = shadowOf(create).getNextStartedActivity();
		assertEquals(WeiboLogin.class.getName(), bind.getComponent().getClassName());
		assertEquals(2, bind.getIntExtra("extra_webo_type", 0));
		assertFalse(bind.getBooleanExtra("extra_is_login", true));
		sCreate.pause().resume();
		assertFalse(tencent.isChecked());

		// again, now bound there (request 25, as the bind screen sends it): the box stays
		tencent.performClick();
		assertEquals(WeiboLogin.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
		UserSNS sns = new UserSNS();
		sns.setSourceSystem(2);
		sns.setSourceId("qq" + System.nanoTime());
		sns.setToken("t" + System.nanoTime());
		sns.setExpireTime(System.currentTimeMillis() / 1000 + 86400);
		run(new Run() {
			public void start(TaskFactory tf, ITaskCallback done) {
				tf.createBindWeiboTask(sns, done);
			}
		});
		sCreate.pause().resume();
		assertTrue(tencent.isChecked());

		// Sina unticked: only Tencent goes with the publish (request 14's snsTargets)
		sina.performClick();
		assertFalse(sina.isChecked());
		((EditText) create.findViewById(R.id.sharingComment)).setText("同步到腾讯");
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertTrue(create.isFinishing());
		Field f = CreateSharing.class.getDeclaredField("mSharing");
		f.setAccessible(true);
		assertEquals("[2]", ((Sharing) f.get(create)).generateJSON().getJSONArray("snsTargets").toString());
	}

	@Test
	public void viewDeleteAndAddPhotoFromGallery() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 640, 480);
		ViewGroup viewer = (ViewGroup) create.findViewById(R.id.grllery_parent);
		TextView ok = (TextView) create.findViewById(R.id.btnOK);

		// the photo full screen, zoomed in and out, closed by back without leaving
		create.findViewById(R.id.sharingImage1).performClick();
		assertTrue(viewer.isShown());
		assertTrue(viewer.findViewById(R.id.gallery) instanceof ZoomGallery);
		// a finger on the photo is taken, so the moves of a swipe follow
		long t = SystemClock.uptimeMillis();
		assertTrue(viewer.findViewById(R.id.gallery).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0)));
		viewer.findViewById(R.id.zoomin).performClick();
		viewer.findViewById(R.id.zoomout).performClick();
		viewer.findViewById(R.id.btnBack).performClick();
		assertFalse(viewer.isShown());
		assertFalse(create.isFinishing());

		// deleted from the viewer: no photo, the place hint again, nothing to publish
		create.findViewById(R.id.sharingImage1).performClick();
		viewer.findViewById(R.id.imageDelete).performClick();
		assertFalse(viewer.isShown());
		assertFalse(showsPhoto(create));
		assertEquals(create.getString(R.string.targetHint), ((TextView) create.findViewById(R.id.sharingTarget)).getText().toString());
		assertFalse(ok.isEnabled());

		// a new one from the gallery
		File picked = new File(create.getExternalFilesDir(null), "picked.jpg");
		writeJpeg(picked, 300, 600);
		MediaStore.sPicked = picked.getAbsolutePath();
		create.findViewById(R.id.sharingImage1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/77")));
		AppStart.settle();
		assertTrue(showsPhoto(create));
		assertTrue(ok.isEnabled());
		((EditText) create.findViewById(R.id.sharingComment)).setText("换了一张");
		ok.performClick();
		AppStart.settle();
		Sharing s = feed().get(0);
		assertEquals("换了一张", s.getContent());
		assertEquals(2.0, s.getSharingImages().get(0).getRatio(), 0.001);
	}

	@Test
	public void choosePlaceNearbySearchCustomOrCurrentAddress() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 400, 300);
		TextView place = (TextView) create.findViewById(R.id.sharingTarget);

		// nearby places from Jiepang, nearest first
		ChooseTarget choose = openChooseTarget(create);
		assertEquals(create.getString(R.string.target), ((TextView) choose.findViewById(R.id.title)).getText().toString());
		assertEquals("杭州市西湖区北山街", ((TextView) choose.findViewById(R.id.sharingTarget)).getText().toString());
		ListView list = (ListView) choose.findViewById(R.id.target_list);
		assertEquals(6, list.getAdapter().getCount() - 1);
		assertEquals("湖畔咖啡馆", rowText(list, 0));

		// search by text, then pick the row
		((EditText) choose.findViewById(R.id.etSearch)).setText("小吃");
		choose.findViewById(R.id.btnSearch).performClick();
		AppStart.settle();
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals("河坊街小吃铺", rowText(list, 0));
		shadowOf(list).performItemClick(0);
		giveBack(create, choose);
		assertEquals("河坊街小吃铺", place.getText().toString());

		// a custom place by name at the current position
		choose = openChooseTarget(create);
		choose.findViewById(R.id.btnAdd).performClick();
		assertFalse("empty name is ignored", choose.isFinishing());
		((EditText) choose.findViewById(R.id.etSearch)).setText("街角书店");
		choose.findViewById(R.id.btnAdd).performClick();
		giveBack(create, choose);
		assertEquals("街角书店", place.getText().toString());

		// the current address, looked up again for the current position, goes with the publish in place of the earlier choice
		choose = openChooseTarget(create);
		choose.findViewById(R.id.sharingTarget).performClick();
		giveBack(create, choose);
		assertEquals("杭州市西湖区北山街", place.getText().toString());
		((EditText) create.findViewById(R.id.sharingComment)).setText("街边");
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		assertEquals("杭州市西湖区北山街", feed().get(0).getTradeTarget().getName());

		// the last chosen place goes with the publish
		create = openFromCamera(home, 400, 300);
		choose = openChooseTarget(create);
		shadowOf((ListView) choose.findViewById(R.id.target_list)).performItemClick(0);
		giveBack(create, choose);
		((EditText) create.findViewById(R.id.sharingComment)).setText("好吃");
		create.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		Sharing s = feed().get(0);
		assertEquals("湖畔咖啡馆", s.getTradeTarget().getName());
		assertEquals(30258000, s.getLatitude());
		assertEquals(120150000, s.getLongitude());
	}

	/** The host's platform geocoder, which LocationUtil falls back on. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static List<Address> sFound = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return sFound;
		}
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void locationFixGivesCityAndAddress() throws Exception {
		// the splash asks AMap's "lbs" (the network provider); the city from the stand-in geocoder ends the splash at once
		AppStart.startServer();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		fix(LocationManager.NETWORK_PROVIDER, 29.8702, 121.5501);
		assertEquals("宁波市", MyApp.s_city);
		assertEquals("宁波市海曙区中山西路", MyApp.s_addr);
		assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// geocoder unreachable: the platform Geocoder answers instead; a city outside the open list gives 全国
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Address a = new Address(Locale.CHINA);
		a.setLocality("嘉兴市");
		a.setThoroughfare("中山路");
		a.setSubThoroughfare("8号");
		HostGeocoder.sFound = Collections.singletonList(a);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			fix(LocationManager.NETWORK_PROVIDER, 30.7522, 120.7555);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("全国", MyApp.s_city);
		assertEquals("嘉兴市中山路8号", MyApp.s_addr);
		assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// the home's GPS fix, through the stand-in geocoder
		signedInHomeAt(39.9151, 116.4041);
		assertEquals("北京市", MyApp.s_city);
		assertEquals("北京市东城区王府井大街", MyApp.s_addr);
	}

	@Test
	public void locationProviderGivesPositionAndPlacesAround() throws Exception {
		AppStart.startServer();
		final Context ctx = RuntimeEnvironment.getApplication();
		// other apps reach it
		assertTrue(ctx.getPackageManager().resolveContentProvider("com.jalvotra.locationProvider", 0).exported);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// a client's query is served off the app's main thread, which meanwhile delivers the GPS fix
		final WacaiLocation[] got = new WacaiLocation[1];
		Thread client = new Thread(new Runnable() {
			public void run() {
				got[0] = Helper.getWacaiLocation(ctx, 10);
			}
		});
		client.start();
		for (int i = 0; i < 100 && client.isAlive(); i++) {
			Thread.sleep(100);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(30.2585);
			l.setLongitude(120.1505);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
		}
		client.join();
		assertEquals(30.2585, got[0].mLat, 1e-9);
		assertEquals(120.1505, got[0].mLon, 1e-9);

		// no fix within the time asked for: no row; a time under 1 s: no cursor
		Cursor none = Helper.getLocation(ctx, 1);
		assertEquals(0, none.getCount());
		none.close();
		assertEquals(null, ctx.getContentResolver().query(Uri.parse("content://com.jalvotra.locationProvider/location"), null,
				"{\"responsetimeout\":0}", null, null));

		// places around it from Aibang: by default the shop categories within 2 km, nearest first; or by a word
		Uri places = Uri.parse("content://com.jalvotra.locationProvider/locations");
		Cursor c = ctx.getContentResolver().query(places, null,
				"{\"page\":0,\"lat\":30.2585,\"lon\":120.1505,\"city\":\"杭州市\"}", null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("湖畔咖啡馆", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals("2", c.getString(c.getColumnIndexOrThrow("source")));
		assertEquals("0571-87000001", c.getString(c.getColumnIndexOrThrow("phone")));
		c.moveToNext();
		assertEquals("湖滨购物中心", c.getString(c.getColumnIndexOrThrow("name")));
		c = ctx.getContentResolver().query(places, null,
				"{\"page\":0,\"lat\":30.2585,\"lon\":120.1505,\"city\":\"杭州市\",\"query\":\"小吃\"}", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("河坊街小吃铺", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals("美食 小吃", c.getString(c.getColumnIndexOrThrow("cate")));
	}

	// ------------------------------------------------------------------ helpers

	static ChooseTarget openChooseTarget(CreateSharing create) throws Exception {
		create.findViewById(R.id.targetItem).performClick();
		Intent i = shadowOf(create).getNextStartedActivity();
		ChooseTarget choose = Robolectric.buildActivity(ChooseTarget.class, i).setup().get();
		AppStart.settle();
		return choose;
	}

	/** ChooseTarget finished: its result goes back to CreateSharing as request 3. */
	static void giveBack(CreateSharing create, ChooseTarget choose) throws Exception {
		assertTrue(choose.isFinishing());
		shadowOf(create).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		AppStart.settle();
	}

	/** Press and hold the record button for ms; meanwhile the host's recorder writes its output file where AudioTool asked. */
	static void record(View recorder, long ms) throws Exception {
		long t = SystemClock.uptimeMillis();
		recorder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		File out = new File(Environment.getExternalStorageDirectory(), "daonawan/audio.amr");
		FileOutputStream w = new FileOutputStream(out);
		w.write("#!AMR\n".getBytes("US-ASCII"));
		w.write(new byte[1600]);
		w.close();
		Thread.sleep(ms);
		recorder.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10, 0));
		AppStart.settle();
	}

	/** sharingImage1 shows the photo's 300 px square thumbnail (not the bg_default_image placeholder). */
	static boolean showsPhoto(CreateSharing create) {
		Drawable bg = create.findViewById(R.id.sharingImage1).getBackground();
		return bg instanceof BitmapDrawable && ((BitmapDrawable) bg).getBitmap().getWidth() == 300;
	}

	static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.listitem1)).getText().toString();
	}

	/** A signed-in home whose GPS request (enableGPSMyLocation) gets one fix at lat,lon. */
	static Activity signedInHomeAt(double lat, double lon) throws Exception {
		AppStart.signIn();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity home = AppStart.launch();
		fix(lat, lon);
		return home;
	}

	/** The host's GPS reports a position. */
	static void fix(double lat, double lon) throws Exception {
		fix(LocationManager.GPS_PROVIDER, lat, lon);
	}

	static void fix(String provider, double lat, double lon) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		AppStart.settle();
	}

	/** The last CreateSharing opened, to pause and resume it. */
	static ActivityController<CreateSharing> sCreate;

	/** Home's create button, camera item, the camera writing a w×h JPEG where it was told, then the CreateSharing home starts. */
	static CreateSharing openFromCamera(Activity home, int w, int h) throws Exception {
		home.findViewById(R.id.Button_Create_Sharing).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		String path = out.getPath();
		if ("content".equals(out.getScheme())) {
			// the file was there to scan: its media row
			Cursor row = home.getContentResolver().query(out, null, null, null, null);
			row.moveToFirst();
			path = row.getString(1);
			row.close();
		}
		writeJpeg(new File(path), w, h);
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateSharing.class.getName(), next.getComponent().getClassName());
		sCreate = Robolectric.buildActivity(CreateSharing.class, next).setup();
		AppStart.settle();
		return sCreate.get();
	}

	/** Home's create button, gallery item, the gallery giving back a picked item of the host's media store. */
	static CreateSharing openFromGallery(Activity home, File picked) throws Exception {
		home.findViewById(R.id.Button_Create_Sharing).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		MediaStore.sPicked = picked.getAbsolutePath();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/88")));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(picked.getAbsolutePath(), next.getStringExtra("initImage"));
		sCreate = Robolectric.buildActivity(CreateSharing.class, next).setup();
		AppStart.settle();
		return sCreate.get();
	}

	static void writeJpeg(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 120, 40));
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The signed-in user's attention feed, first page, through the app's request 19. */
	static ArrayList<Sharing> feed() throws Exception {
		final ArrayList<Sharing> list = new ArrayList<Sharing>();
		run(new Run() {
			public void start(TaskFactory tf, ITaskCallback done) {
				tf.createGetSharingTask(new PageInfo(1, 10), list, done);
			}
		});
		return list;
	}

	interface Run {
		void start(TaskFactory tf, ITaskCallback done);
	}

	/** Runs one of the app's requests and waits for its answer. */
	static void run(Run r) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		TaskFactory tf = TaskFactory.getInstance();
		r.start(tf, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				done.countDown();
				return true;
			}
		});
		tf.run();
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}
}
