package com.cynotec.germaninputkeyboard;

import android.graphics.BitmapFactory;
import android.view.View;

/** State shared by the app's screens and the keyboard view. */
public class GermanInputUtils {
	/** Screen width in pixels, set by GermanInputStartingActivity. */
	public static int w;
	/** 0 makes the keyboard view load assets/fonts/fontFileName for its key preview. */
	public static int CurrentLang = 0;
	/** The applied theme, an index into GermanInputKeyboardView's colorData and previewLayout. */
	public static int selectThemeNo = 0;
	public static String fontFileName = "DejaVuSans.ttf";
	/** The view that key preview popups are shown over. */
	public static View commonView;

	/** The largest power of two that keeps the decoded image at least reqWidth by reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Example: a 2000x1000 image for 480x240 gives 4 (500x250), since 8 would give 250x125,
		// below the request.
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
