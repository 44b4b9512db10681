/*
 * Sets up a preview screen where the German QWERTZ layout types into a text field. onCreate loads
 * the layout into the keyboard view and puts the applied theme's saved image behind it when the
 * file exists. It then registers the activity as the key listener and publishes the view in
 * GermanInputUtils.commonView. After that, each press goes to the view's onPressKey, each release
 * closes the preview popup, and each key either appends a character to the field or deletes its
 * last one; text and swipe events are ignored.
 */
package com.cynotec.germaninputkeyboard;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;

import java.io.File;

/** Shows the German keyboard in the applied theme over a text field that it types into. */
public class GermanInputPreviewActivity extends Activity implements OnKeyboardActionListener {
	/**
	 * Package-private, so tests can read the field that onKey edits.
	 */
	EditText text;
	GermanInputKeyboardView keyboardView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.german_preview_activity);
		text = findViewById(R.id.editText1);
		keyboardView = findViewById(R.id.keyboardView1);
		keyboardView.setKeyboard(new Keyboard(this, R.xml.german_qwertz));
		// keyboard_image.png is written by the theme screen when a theme is applied.
		File image = new File(getFilesDir() + "/keyboard_image.png");
		// With no theme applied yet the file is absent, and the view keeps the background its
		// layout gives it.
		if (image.exists()) {
			// The whole file is decoded and wrapped in a BitmapDrawable, which with no gravity set
			// is stretched to the view's bounds.
			keyboardView.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(image.getPath())));
		}
		keyboardView.setOnKeyboardActionListener(this);
		// The last preview screen created wins: any view stored here earlier is replaced.
		GermanInputUtils.commonView = keyboardView;
	}

	@Override
	public void onPress(int primaryCode) {
		keyboardView.onPressKey(primaryCode);
	}

	@Override
	public void onRelease(int primaryCode) {
		keyboardView.dismissPreviewPopup();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		Editable editable = text.getText();
		// Deletion always removes the final character, wherever the cursor is; on an empty field
		// nothing happens.
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			if (editable.length() > 0) {
				editable.delete(editable.length() - 1, editable.length());
			}
		} else {
			// Only the primary code is used and the alternatives in keyCodes are ignored; for
			// example the ß key's code 223 appends "ß".
			editable.append((char) primaryCode);
		}
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
