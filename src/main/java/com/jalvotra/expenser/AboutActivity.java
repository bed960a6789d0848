/*
 * Shows the about screen, which has a title bar with only a back button and the installed app's
 * version name put into a format string.
 */
package com.jalvotra.expenser;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于页面：显示版本号
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		((TextView) findViewById(R.id.title)).setText(R.string.about_titel);
		// INVISIBLE, not GONE, so the hidden confirm button still keeps its space in the title bar
		// layout.
		findViewById(R.id.btnOK).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Stays "" if the package lookup fails, so the version text is still formatted, with an
		// empty name.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version_fmt, versionName));
	}
}
