/*
 * Robolectric tests that take the app's own route to the keyboard preview. The route runs from the
 * launcher, to its theme screen, to the menu's "Preview" item, to the preview activity. They check
 * that the applied theme's label colour, image and preview popup reach the keyboard view, and that
 * touching keys types into the field. The helpers draw the view, touch a key at its centre and
 * find a key by code; the route itself comes from ThemeScreenTest's helpers.
 */
package com.cynotec.germaninputkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard.Key;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The keyboard preview, opened as the theme screen's "Preview" item opens it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPreviewTest {
	/**
	 * Item 0 of the menu is the preview entry. The activity is built from the intent the theme
	 * screen started, so its extras such as previewflg carry over.
	 */
	static GermanInputPreviewActivity openPreview(Activity launcher) {
		GermanInputApplyKeypadTheme themes = ThemeScreenTest.openThemeScreen(launcher);
		ThemeScreenTest.openMenu(themes).performItemClick(null, 0, 0);
		GermanInputPreviewActivity preview = Robolectric.buildActivity(GermanInputPreviewActivity.class,
				shadowOf(themes).getNextStartedActivity()).setup().get();
		// Runs work posted to the main thread during setup before the view is used.
		shadowOf(Looper.getMainLooper()).idle();
		return preview;
	}

	/** Robolectric lays the screen out but does not draw it; onDraw also reads the keys that a press looks up. */
	static Bitmap draw(GermanInputKeyboardView keyboard) {
		// Needs a laid-out view: Bitmap.createBitmap throws when the width or height is zero.
		Bitmap drawn = Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888);
		keyboard.draw(new Canvas(drawn));
		return drawn;
	}

	static void touch(GermanInputKeyboardView view, int action, Key key) {
		long now = SystemClock.uptimeMillis();
		// Touches the key's centre; for example a key at x 0 with width 72 is touched at x 36.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, key.x + key.width / 2, key.y + key.height / 2, 0));
	}

	static Key key(GermanInputKeyboardView view, int code) {
		for (Key key : view.getKeyboard().getKeys()) {
			// codes[0] is the key's primary code; when two keys share a code, the first in layout
			// order is returned.
			if (key.codes[0] == code) {
				return key;
			}
		}
		// Thrown as an AssertionError so that a missing key reads as a test failure.
		throw new AssertionError("no key " + code);
	}

	@Test
	public void labelsAreDrawnInTheAppliedThemesColourOverItsImage() throws Exception {
		Activity launcher = ThemeScreenTest.startLauncher();
		ThemeScreenTest.applyTheme(launcher, 9);
		GermanInputKeyboardView keyboard = openPreview(launcher).keyboardView;

		// Theme 9's label colour is expected on the view's label paint.
		assertEquals(Color.parseColor("#181F31"), keyboard.newpaint.getColor());
		assertTrue(keyboard.getBackground() instanceof BitmapDrawable);
		Bitmap drawn = draw(keyboard);
		Key q = key(keyboard, 'q');
		int labelPixels = 0;
		// Counts exact matches inside q's rectangle only; anti-aliased edges blend with the image,
		// so a single matching pixel is enough.
		for (int x = q.x; x < q.x + q.width; x++) {
			for (int y = q.y; y < q.y + q.height; y++) {
				labelPixels += drawn.getPixel(x, y) == Color.parseColor("#181F31") ? 1 : 0;
			}
		}
		assertTrue(labelPixels > 0);
	}

	@Test
	public void pressingKeysShowsThemedPreviewAndTypes() throws Exception {
		Activity launcher = ThemeScreenTest.startLauncher();
		// Theme 12's preview colour #FFF59D is also the colour checked for row 12 of the theme
		// list.
		ThemeScreenTest.applyTheme(launcher, 12);
		GermanInputPreviewActivity preview = openPreview(launcher);
		GermanInputKeyboardView keyboard = preview.keyboardView;
		draw(keyboard);

		touch(keyboard, MotionEvent.ACTION_DOWN, key(keyboard, 'ß'));
		PopupWindow popup = keyboard.popup;
		TextView label = (TextView) popup.getContentView();
		assertTrue(popup.isShowing());
		assertEquals("ß", label.getText().toString());
		assertEquals(Color.parseColor("#FFF59D"), ((ColorDrawable) label.getBackground()).getColor());
		// The popup label must use the very Typeface instance the view holds, not just an equal
		// one.
		assertSame(keyboard.fontstyle, label.getTypeface());
		touch(keyboard, MotionEvent.ACTION_UP, key(keyboard, 'ß'));
		assertFalse(popup.isShowing());

		touch(keyboard, MotionEvent.ACTION_DOWN, key(keyboard, 'ä'));
		touch(keyboard, MotionEvent.ACTION_UP, key(keyboard, 'ä'));
		// -5 is Keyboard.KEYCODE_DELETE, which shows no popup at all.
		touch(keyboard, MotionEvent.ACTION_DOWN, key(keyboard, -5));
		assertNull(keyboard.popup);
		touch(keyboard, MotionEvent.ACTION_UP, key(keyboard, -5));
		// Typing ß then ä gives "ßä", and the delete key removes ä, leaving "ß".
		assertEquals("ß", preview.text.getText().toString());
	}
}
