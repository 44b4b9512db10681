/*
 * Sets up the launcher screen. onCreate stores the screen width and the saved theme number in
 * GermanInputUtils for the other screens. It then builds a single centred button in code, and that
 * button opens the theme screen for a result. When that screen finishes with RESULT_OK, its
 * "selected" extra becomes the applied theme.
 */
package com.cynotec.germaninputkeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;

/** The launcher: keeps the screen width and the saved theme in GermanInputUtils and opens the theme screen. */
public class GermanInputStartingActivity extends Activity {
	/**
	 * Matched in onActivityResult so that results from other requests are ignored.
	 */
	static final int REQUEST_THEME = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per creation, so this is the width in the orientation the activity was created
		// in.
		GermanInputUtils.w = getResources().getDisplayMetrics().widthPixels;
		// Falls back to theme 0 when no theme has been saved yet.
		GermanInputUtils.selectThemeNo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("theme_no", 0);

		Button themes = new Button(this);
		themes.setText("Keypad themes");
		themes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(GermanInputStartingActivity.this, GermanInputApplyKeypadTheme.class), REQUEST_THEME);
			}
		});
		// The tests reach the button as child 0 of content's child 0, so adding views in front of
		// it breaks them.
		FrameLayout root = new FrameLayout(this);
		root.addView(themes, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, whose data may be null, is rejected here before data is read.
		if (requestCode == REQUEST_THEME && resultCode == RESULT_OK) {
			// A result without the extra keeps the current theme.
			GermanInputUtils.selectThemeNo = data.getIntExtra("selected", GermanInputUtils.selectThemeNo);
		}
	}
}
