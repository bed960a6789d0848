package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Posting a sharing (CreateSharing), its photo, voice note, place and weibo boxes; the location fix and the location provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {

	@Before
	public void mountStorage() {
		// the host's SD card, where the camera and the app keep their files
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void postSharingWithCameraPhotoAndText() throws Exception {
		Activity home = signedInHomeAt(30.2585, 120.1505);
		CreateSharing create = openFromCamera(home, 640, 480);
		ImageView image = (ImageView) create.findViewById(R.id.sharingImage1);
		assertTrue(image.getBackground() instanceof BitmapDrawable);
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

	// ------------------------------------------------------------------ helpers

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
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		AppStart.settle();
	}

	/** Home's create button, camera item, the camera writing a w×h JPEG where it was told, then the CreateSharing home starts. */
	static CreateSharing openFromCamera(Activity home, int w, int h) throws Exception {
		home.findViewById(R.id.Button_Create_Sharing).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(out.getPath()), w, h);
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateSharing.class.getName(), next.getComponent().getClassName());
		CreateSharing create = Robolectric.buildActivity(CreateSharing.class, next).setup().get();
		AppStart.settle();
		return create;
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
		final CountDownLatch done = new CountDownLatch(1);
		TaskFactory tf = TaskFactory.getInstance();
		tf.createGetSharingTask(new PageInfo(1, 10), list, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				done.countDown();
				return true;
			}
		});
		tf.run();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return list;
	}
}
