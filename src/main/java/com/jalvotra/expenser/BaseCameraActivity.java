/*
 * Adds photo capture to BaseActivity. showSelectPhotoDialog opens a list at the bottom of the
 * screen. Choosing the camera makes a new UUID-named .jpg path under MultimediaFile.FILE_PATH,
 * remembers it in mLastCameraPath, and asks the camera app to write the image there. Choosing the
 * gallery sends a GET_CONTENT request for images. Results return through onActivityResult with
 * REQUEST_CODE_CAMERA or REQUEST_CODE_GALLERY. saveBitmapToPath stores a bitmap as a JPEG at a
 * given path.
 */
package com.jalvotra.expenser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.multimedia.ImageUtil;
import com.jalvotra.expenser.util.AudioTool;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BaseCameraActivity extends BaseActivity {
	protected boolean mIsCustomTheme = true;
	public static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";

	public static final int REQUEST_CODE_CAMERA = 101;
	public static final int REQUEST_CODE_GALLERY = 102;
	public static final int REQUEST_CODE_LOGIN = 106;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mIsCustomTheme) {
			setTheme(R.style.base_acitivty_theme);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Empty until launchCamera runs. Each launch replaces it with a fresh path, so it always names
	 * the file the latest camera request was told to write.
	 */
	public String mLastCameraPath = "";

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_APP_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AudioTool.getInstance().stopPlay();
		FlurryAgent.onEndSession(this);
	}

	public void showSelectPhotoDialog() {
		DialogInterface.OnClickListener dListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the camera and item 1 is the gallery, so the order of entries in
				// R.array.select_photo must match. Any other index does nothing.
				switch (which) {
				case 0:
					launchCamera();
					break;
				case 1:
					doPickPhotoFromGallery();
					break;
				}
			}
		};
		showItemDialog(this, R.array.select_photo, dListener);
	}

	public void launchCamera() {
		// The path is set before the camera starts, so the file location is known when the result
		// comes back.
		mLastCameraPath = initFilePath();
		File outFile = new File(mLastCameraPath);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
		startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
	}

	public void showItemDialog(Context context, int itemResId, DialogInterface.OnClickListener mOnClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(itemResId, mOnClickListener);
		// A null listener makes Cancel only dismiss the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		Dialog dialog = builder.create();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	public void doPickPhotoFromGallery() {
		try {
			Intent photoPickIntent = getPhotoPickIntent();
			startActivityForResult(photoPickIntent, REQUEST_CODE_GALLERY);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "相册调用异常", Toast.LENGTH_LONG).show();
		}
	}

	public Intent getPhotoPickIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		return intent;
	}

	public String initFilePath() {
		String filePath = null;
		String filename = UUID.randomUUID().toString();
		if (filename != null) {
			// randomUUID gives a 36-character string, so the result is FILE_PATH + "/" + that
			// string + ".jpg".
			filePath = new StringBuilder(String.valueOf(MultimediaFile.FILE_PATH)).append("/").append(filename).append(".jpg").toString();
		}
		return filePath;
	}

	public boolean saveBitmapToPath(Bitmap bitmap, String path) {
		FileOutputStream outStream = null;
		// Returns false at once if the bitmap is null or ImageUtil.createFolder fails.
		if (bitmap != null && ImageUtil.createFolder()) {
			File file = new File(path);
			if (file.exists()) {
				// 204800 bytes is 200 KB. A 150 KB file already at the path is kept unchanged and
				// reported as saved. A 300 KB file is deleted and rewritten from the bitmap.
				if (file.length() <= 204800) {// 小于指定大小不用压缩
					return true;
				}
				file.delete();
			}
			try {
				outStream = new FileOutputStream(file);
				// JPEG quality 80. If compress returns false, the method returns false and finally
				// closes the stream.
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream)) {
					// The stream is closed before compressImageFile so the file is complete on
					// disk. Setting it to null stops finally from closing it again.
					outStream.close();
					outStream = null;
					ImageUtil.compressImageFile(path);
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Also reached after an IOException, which is only printed.
		return false;
	}
}
