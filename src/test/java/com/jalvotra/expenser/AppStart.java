package com.jalvotra.expenser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Registed;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start (the host's part): the local stand-in server, then the app from its launcher activity in Robolectric,
 * past the splash to the home screen, whose visible texts are printed and whose picture is saved to target/home.png.
 * The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static HttpServer sServer;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity home = launch();
		System.out.println("== " + home.getClass().getSimpleName());
		printTexts(home.getWindow().getDecorView());
		View root = home.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/home.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== saved target/home.png");
	}

	/** Starts the stand-in server once and points the JVM's HTTP proxy (the app's one network setting) at it. */
	public static void startServer() throws Exception {
		if (sServer == null) {
			sServer = StubServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
		}
	}

	/** Launches WelcomeActivity as the launcher does and returns the activity the splash starts, once it has settled. */
	public static Activity launch() throws Exception {
		startServer();
		shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, main).setup().get();
		Intent next = null;
		// the splash waits on a real 5 s Timer
		for (int i = 0; i < 80 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(welcome).getNextStartedActivity();
		}
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return activity;
	}

	/** Signs in with a new Sina account through the app's own request 2, as LoginActivity does; returns the account id. */
	public static long signIn() throws Exception {
		startServer();
		final CountDownLatch done = new CountDownLatch(1);
		TaskFactory tf = TaskFactory.getInstance();
		tf.create3rdLoginTask(1, String.valueOf(System.nanoTime()), new Registed(), "token" + System.nanoTime(), "",
				System.currentTimeMillis() / 1000 + 86400, "杭州市", new ITaskCallback() {
					public void onStart(Task task) {
					}

					public boolean onFinish(Task task, Response res) {
						done.countDown();
						return true;
					}
				});
		tf.run();
		done.await(20, TimeUnit.SECONDS);
		return Frame.getInstance().getAccountId();
	}

	/** Task callbacks come on TaskManager's worker thread and reach the UI through Handlers: wait, then idle the main looper. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
