/*
 * Robolectric tests of the launcher and the theme screen, reached through the UI as a user would
 * reach them. The helpers start the activity the manifest names as launcher, tap its button and
 * build the theme screen from the intent it started. Because the framework does not pass results
 * between activities here, applyTheme hands the result back to the launcher by hand. The tests
 * cover the saved theme and width, each row's images and their fallback colours, applying a theme,
 * the menu's preview, share and rate entries, the web fallback for the store link, and closing
 * with back.
 */
package com.cynotec.germaninputkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start and the theme screen, each reached as the app reaches it: from the launcher's button. */
@RunWith(RobolectricTestRunner.class)
public class ThemeScreenTest {
	/**
	 * Used both to find the launch intent and to check the store links built from the package
	 * name.
	 */
	static final String PACKAGE = "com.cynotec.germaninputkeyboard";

	/** Starts the launcher activity that the manifest names. */
	static Activity startLauncher() throws Exception {
		// getLaunchIntentForPackage returns null when no activity is declared as launcher, which
		// makes the next line throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
		// The class is resolved from the intent, so these tests follow whichever activity the
		// manifest declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** Taps the launcher's button and opens the theme screen that it asks for. */
	static GermanInputApplyKeypadTheme openThemeScreen(Activity launcher) {
		ViewGroup root = (ViewGroup) launcher.findViewById(android.R.id.content);
		((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// Fails early if the button starts anything other than the theme screen.
		assertEquals(GermanInputApplyKeypadTheme.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(GermanInputApplyKeypadTheme.class, started).setup().get();
	}

	/** Taps theme row N and hands the screen's result back to the launcher, as the system does. */
	static GermanInputApplyKeypadTheme applyTheme(Activity launcher, int n) {
		GermanInputApplyKeypadTheme themes = openThemeScreen(launcher);
		ListView list = (ListView) themes.findViewById(R.id.listView1);
		// The row view is built by the adapter itself, and n is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		// Delivers the theme screen's result to the launcher's onActivityResult, which updates
		// GermanInputUtils.selectThemeNo.
		shadowOf(launcher).receiveResult(themes.getIntent(), shadowOf(themes).getResultCode(), shadowOf(themes).getResultIntent());
		return themes;
	}

	static ListView openMenu(GermanInputApplyKeypadTheme themes) {
		themes.findViewById(R.id.btnpreview).performClick();
		// The menu appears as a popup window whose content is the item list.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Builds row N of the theme list and waits until both its images are set: background first, then theme. */
	static ImageView[] loadRow(ListView list, int n) throws InterruptedException {
		ViewGroup row = (ViewGroup) list.getAdapter().getView(n, null, list);
		// The image pair sits three levels below the row, holding the background at index 0 and
		// the theme at index 1.
		ViewGroup images = (ViewGroup) ((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getChildAt(0);
		ImageView background = (ImageView) images.getChildAt(0), theme = (ImageView) images.getChildAt(1);
		// Polls for at most 100 rounds of 50 ms, about 5 seconds, running the main looper each
		// round so results posted by background loading are applied. If time runs out, the unset
		// images are still returned and the caller's casts fail.
		for (int i = 0; i < 100 && (background.getDrawable() == null || theme.getDrawable() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return new ImageView[] {background, theme};
	}

	static void assertColorNear(int expected, int actual) {
		// Compares red, green and blue but ignores alpha, with a tolerance of 8 per channel to
		// absorb changes from decoding and scaling; 0xFF against 0xF8 differs by 7 and passes.
		int[] shifts = {16, 8, 0};
		for (int shift : shifts) {
			assertTrue(Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) <= 8);
		}
	}

	@Test
	public void launcherKeepsWidthAndOpensThemeScreenForTheSelectedTheme() throws Exception {
		// commit writes synchronously, so the value is saved before the launcher reads it in
		// onCreate.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("theme_no", 4).commit();
		Activity launcher = startLauncher();
		assertEquals(launcher.getResources().getDisplayMetrics().widthPixels, GermanInputUtils.w);
		assertEquals(4, GermanInputUtils.selectThemeNo);

		Intent started = openThemeScreen(launcher).getIntent();

		// An OK result carrying 7 is applied. A later cancel with null data leaves 7 in place.
		shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("selected", 7));
		assertEquals(7, GermanInputUtils.selectThemeNo);
		shadowOf(launcher).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals(7, GermanInputUtils.selectThemeNo);
	}

	@Test
	public void eachRowShowsItsThemeOverTheBackgroundOfTheSamePosition() throws Exception {
		GermanInputApplyKeypadTheme themes = openThemeScreen(startLauncher());
		ListView list = (ListView) themes.findViewById(R.id.listView1);
		// The list holds 14 themes.
		assertEquals(14, list.getAdapter().getCount());

		assertEquals(5, list.getAdapter().getView(12, null, list).getPaddingTop()); // the width tier below 480 pixels
		ImageView[] images = loadRow(list, 12);
		Bitmap backgroundImage = ((BitmapDrawable) images[0].getDrawable()).getBitmap();
		Bitmap themeImage = ((BitmapDrawable) images[1].getDrawable()).getBitmap();
		assertTrue(backgroundImage.getHeight() > themeImage.getHeight()); // the background files are the taller ones
		assertColorNear(Color.parseColor("#FFF59D"), backgroundImage.getPixel(1, 1));
		assertColorNear(Color.parseColor("#FFF59D"), themeImage.getPixel(1, 1));
		// The screen's layout inflates the ad banner class at adView.
		assertTrue(themes.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void aRowWithAnEmptyOrUnreadableImageShowsPlainColours() throws Exception {
		GermanInputApplyKeypadTheme themes = openThemeScreen(startLauncher());
		// An empty theme path and a nonexistent asset should both end in plain colours, black
		// behind and green in front.
		themes.themeArray.set(0, "");
		themes.backgroundArray.set(0, "assets://background/missing.png");
		ImageView[] images = loadRow((ListView) themes.findViewById(R.id.listView1), 0);
		assertEquals(Color.BLACK, ((ColorDrawable) images[0].getDrawable()).getColor());
		assertEquals(Color.GREEN, ((ColorDrawable) images[1].getDrawable()).getColor());
	}

	@Test
	public void tappingARowAppliesThatTheme() throws Exception {
		Activity launcher = startLauncher();
		GermanInputApplyKeypadTheme themes = applyTheme(launcher, 3);

		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(themes).getInt("theme_no", -1));
		// Applying a theme writes keyboard_image.png sized to the stored screen width by the
		// keyboard_height dimension, which the preview then loads.
		Bitmap image = BitmapFactory.decodeFile(new File(themes.getFilesDir(), "keyboard_image.png").getPath());
		assertEquals(GermanInputUtils.w, image.getWidth());
		assertEquals((int) themes.getResources().getDimension(R.dimen.keyboard_height), image.getHeight());
		assertColorNear(Color.parseColor("#2E7D32"), image.getPixel(10, 10));
		assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
		assertEquals(3, shadowOf(themes).getResultIntent().getIntExtra("selected", -1));
		// The screen finishes itself after applying a theme.
		assertTrue(themes.isFinishing());
		// Set through the result that applyTheme passes back to the launcher.
		assertEquals(3, GermanInputUtils.selectThemeNo);
	}

	@Test
	public void menuOpensPreviewShareAndStorePage() throws Exception {
		GermanInputApplyKeypadTheme themes = openThemeScreen(startLauncher());
		ListView menu = openMenu(themes);
		// Menu positions are 0 for preview, 1 for share and 2 for rate.
		assertEquals("Preview", menu.getAdapter().getItem(0));

		menu.performItemClick(null, 0, 0);
		Intent preview = shadowOf(themes).getNextStartedActivity();
		assertEquals(GermanInputPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getBooleanExtra("previewflg", false));

		openMenu(themes).performItemClick(null, 1, 1);
		Intent chooser = shadowOf(themes).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(themes.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text must carry the store details link for this package.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + PACKAGE));

		openMenu(themes).performItemClick(null, 2, 2);
		// Rating first tries the market: scheme.
		assertEquals(Uri.parse("market://details?id=" + PACKAGE), shadowOf(themes).getNextStartedActivity().getData());
	}

	@Test
	public void rateUsFallsBackToTheStorePageWhereNothingHandlesMarketLinks() throws Exception {
		GermanInputApplyKeypadTheme themes = openThemeScreen(startLauncher());
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE);
		ResolveInfo browser = new ResolveInfo();
		// Only the http store page gets a handler. With checkActivities on, starting an intent
		// that nothing resolves throws, so the market: start fails.
		browser.activityInfo = shadowOf(themes.getPackageManager()).addActivityIfNotPresent(
				new android.content.ComponentName("browser", "browser.Browser"));
		shadowOf(themes.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		openMenu(themes).performItemClick(null, 2, 2);
		assertEquals(page, shadowOf(themes).getNextStartedActivity().getData());
		// The web page must be the only start recorded.
		assertNull(shadowOf(themes).getNextStartedActivity());
	}

	@Test
	public void backClosesTheScreenWithNoAdShown() throws Exception {
		GermanInputApplyKeypadTheme themes = openThemeScreen(startLauncher());
		// Back must finish the screen without starting any other activity.
		themes.onBackPressed();
		assertTrue(themes.isFinishing());
		assertNull(shadowOf(themes).getNextStartedActivity());
	}
}
