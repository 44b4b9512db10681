/*
 * Lists the keyboard theme previews bundled in the app's assets, shows each row as a theme image
 * laid over its background image, and stores the one the user taps. onCreate starts loading an
 * interstitial and a banner ad, picks row sizes from GermanInputUtils.w, sets up the universal
 * image loader, and builds two lists of image URIs from the "themes" and "background" asset
 * folders that the adapter reads by the same position. Tapping a row saves the position under
 * "theme_no", writes a scaled PNG of the matching background to internal storage, and returns the
 * position as the activity result. The activity then finishes at once, or after the interstitial
 * closes if it has loaded. A popup menu on the menu button offers preview, sharing and rating.
 */
package com.cynotec.germaninputkeyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GermanInputApplyKeypadTheme extends Activity implements
		OnItemClickListener {
	/**
	 * Created and loaded in onCreate. onBackPressed and onItemClick both show it when it is loaded
	 * and finish from its onAdClosed callback, so it must exist before either of them runs.
	 */
	private InterstitialAd iad;
	/**
	 * Raw asset file names from AssetManager.list. setDefaultPhoto reopens
	 * backgroundNames[position], so its order must match backgroundArray and the list rows.
	 */
	String[] themeNames, backgroundNames;
	/**
	 * Set in onCreate from the screen width. padding is the top and bottom padding of each row,
	 * and pad is the inner padding around each image pair.
	 */
	int h, padding, pad;
	ArrayList<String> themeArray = new ArrayList<String>();
	ArrayList<String> backgroundArray = new ArrayList<String>();
	ListView lv;
	Button menuButton;

	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	/**
	 * When true, each finishing path also starts GermanInputStartingActivity with NEW_TASK and
	 * CLEAR_TOP.
	 */
	boolean reopenLauncherOnClose;
	
	/**
	 * Positions 0, 1 and 2 map to the switch cases in openPopupMenu, so reordering these labels
	 * means changing the switch as well.
	 */
	String[] menuItems = { "Preview", "Tell your friend", "Rate Us" };


	@Override
	protected void onDestroy() {
		// The listener is cleared so a pending ad callback cannot call finish() or start
		// activities after the screen has been destroyed; showing the interstitial only pauses it.
		super.onDestroy();
		if (iad != null) {
			iad.setAdListener(null);
		}
	}

	@Override
	public void onBackPressed() {
		// A loaded interstitial is shown and finishing waits for onAdClosed. Otherwise the
		// activity finishes at once.
		if (iad.isLoaded()) {			
			iad.show();
		}
		else
		{			
			finish();
			if(reopenLauncherOnClose){
				Intent newIntent = new Intent(GermanInputApplyKeypadTheme.this, GermanInputStartingActivity.class);
				// CLEAR_TOP brings an already running launcher instance to the top and closes the
				// activities above it, rather than stacking another copy.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
			}
		}		
		// Closing the ad runs the same finish and optional relaunch steps as the branch above.
		iad.setAdListener(new AdListener() {			
			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
			
			@Override
			public void onAdClosed() {
				finish();	
				if(reopenLauncherOnClose){
					Intent newIntent = new Intent(GermanInputApplyKeypadTheme.this, GermanInputStartingActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.german_applytheme_activity);	
		
		iad = new InterstitialAd(GermanInputApplyKeypadTheme.this);
		iad.setAdUnitId(getString(R.string.enty));
		// One request object serves both the interstitial and the banner.
		AdRequest adRequest = new AdRequest.Builder().build();
		iad.loadAd(adRequest);

		AdView adView = findViewById(R.id.adView);
		// start loading ad in background
		adView.loadAd(adRequest);
		
		
		// Width breakpoints, for example: w = 600 fails the first test and passes the second,
		// giving padding 7, pad 5 and h 290. Any width of 700 or more gets 12, 6 and 430.
		if(GermanInputUtils.w < 480)
		{
			padding = 5;
			pad = 5;
			h = 197;
		}
		else if(GermanInputUtils.w < 700)
		{
			padding = 7;
			pad = 5;
			h = 290;
		}
		else
		{
			padding=12;
			pad = 6;
			h = 430;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		edit = prefs.edit();

		// The loader must be initialised before getView calls
		// ImageLoader.getInstance().displayImage. The options built next are read by every row.
		initImageLoader(getApplicationContext());
		// Resource 0 means no loading placeholder. An empty URI shows green and a failed load
		// shows black. Images are cached in memory and on disc and decoded as RGB_565, which uses
		// 2 bytes per pixel.
		options = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(new ColorDrawable(android.graphics.Color.GREEN)).showImageOnFail(new ColorDrawable(android.graphics.Color.BLACK)).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		try {
			themeNames = listAssetFiles("themes");			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the "themes" asset folder cannot be listed, themeNames stays null and this loop throws; an
		// empty folder gives an empty list.
		for (int i = 0; i < themeNames.length; i++) {
			themeArray.add("assets://themes/" + themeNames[i]);
		}

		try {
			backgroundNames = listAssetFiles("background");			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// backgroundArray is indexed by the same position as themeArray in the adapter, so "background"
		// must hold at least as many files as "themes", listed in matching order.
		for (int i = 0; i < backgroundNames.length; i++) {
			backgroundArray.add("assets://background/" + backgroundNames[i]);
		}

		lv = findViewById(R.id.listView1);		
		CustomAdapter adapter = new CustomAdapter();
		lv.setAdapter(adapter);
		// Row taps go to this activity's onItemClick.
		lv.setOnItemClickListener(this);

		menuButton = findViewById(R.id.btnpreview);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopupMenu(GermanInputApplyKeypadTheme.this, menuButton);		
			}
		});

	}	

	@SuppressLint("NewApi")
	public void openPopupMenu(Context context, Button btn)
	{		
		// The popup view and its adapter are inflated again on every button press.
		LayoutInflater mLayoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mPopup = mLayoutInflater.inflate(R.layout.german_popup, null);
		ListView ls = mPopup.findViewById(R.id.listView1);
		ls.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.german_menu_list_items,R.id.textdata, menuItems));
		// Passing true makes the popup focusable. The empty BitmapDrawable background lets touches
		// outside the popup dismiss it.
		final PopupWindow mDropdown = new PopupWindow(mPopup, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		mDropdown.setBackgroundDrawable(new BitmapDrawable());		
		
		mDropdown.setAnimationStyle(R.style.PauseDialogAnimation);		
		// The x and y offsets come from dimens and are applied from the button's bottom-left
		// corner.
		mDropdown.showAsDropDown(btn,(int)getResources().getDimension(R.dimen.popup_x),(int) getResources().getDimension(R.dimen.popup_y));	
		ls.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Each handled case starts its intent and then dismisses the popup. Any other
				// position leaves it open.
				switch (pos) {
				case 0:
					Intent previewThemes = new Intent(GermanInputApplyKeypadTheme.this, GermanInputPreviewActivity.class);
					previewThemes.putExtra("previewflg", true);
					startActivity(previewThemes);
					mDropdown.dismiss();
					break;
				case 1:
					// Any exception from building or starting the share chooser is swallowed, and
					// the popup is still dismissed afterwards.
					try
					{
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_SUBJECT, GermanInputApplyKeypadTheme.this.getResources().getString(R.string.app_name));
						String sAux = "\nLet me recommend you this application\n\n";
						sAux = sAux + "https://play.google.com/store/apps/details?id=" +
								context.getPackageName()+" \n\n";
						i.putExtra(Intent.EXTRA_TEXT, sAux);
						startActivity(Intent.createChooser(i, "Choose one"));
					}
					catch(Exception e)
					{
					}
					mDropdown.dismiss();
					break;
				case 2:
					Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					// The market scheme needs a store app to handle it. If none exists,
					// ActivityNotFoundException falls back to the web store page for the same
					// package.
					try
					{
						startActivity(goToMarket);
					}
					catch (ActivityNotFoundException e)
					{
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ context.getPackageName())));
					}
					mDropdown.dismiss();
					break;
				default:
					break;
				}
			}
		});
	}	
	
	/**
	 * Opens the store details page for the given package name, with no fallback if nothing handles
	 * the market scheme.
	 */
	private void openStorePage(String pname) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+pname));
		startActivity(intent);
	}

	/**
	 * Each row overlays the keyboard preview image (iv) on its background (ivbackground); views are
	 * rebuilt on every call, and convertView is not reused.
	 */
	class CustomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count follows themeArray, but getView also reads backgroundArray at the same
			// position.
			return themeArray.size();
		}

		@Override
		public Object getItem(int position) {
			return themeArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is nested as llout, then rl2 (keyboard_height tall), then rl1, then rl
			// (preview_height tall with margins), and finally the two image views.
			LinearLayout llout = new LinearLayout(getApplicationContext());
			llout.setPadding(0, padding, 0, padding);
			RelativeLayout rl = new RelativeLayout(getApplicationContext());
			RelativeLayout rl1 = new RelativeLayout(getApplicationContext());
			RelativeLayout rl2 = new RelativeLayout(getApplicationContext());
			rl2.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, (int)getResources().getDimension(R.dimen.keyboard_height)));
			rl.setPadding(pad, pad, pad,pad);
			rl.setGravity(Gravity.CENTER);
			ImageView iv = new ImageView(getApplicationContext());
			ImageView ivbackground = new ImageView(getApplicationContext());			
			iv.setScaleType(ScaleType.FIT_XY);
			ivbackground.setScaleType(ScaleType.FIT_XY);
			final LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, (int)getResources().getDimension(R.dimen.preview_height));
			final LayoutParams param1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			param.setMargins((int)getResources().getDimension(R.dimen.preview_margin_left),
					(int)getResources().getDimension(R.dimen.preview_margin_top), (int)getResources().getDimension(R.dimen.preview_margin_right),
					(int)getResources().getDimension(R.dimen.preview_margin_bottom));				
			param1.setMargins((int)getResources().getDimension(R.dimen.preview_left_right_margin), 0, (int)getResources().getDimension(R.dimen.preview_left_right_margin), 0);
			
			rl.setLayoutParams(param);
			iv.setBackgroundResource(R.drawable.preview_background);
			iv.setPadding(2, 2, 2, 2);
			// Loading is asynchronous. Once the bitmap is set, the view fades in.
			ImageLoader.getInstance().displayImage(themeArray.get(position), iv,options, 
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@SuppressWarnings("deprecation")
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							Animation a = AnimationUtils.loadAnimation(GermanInputApplyKeypadTheme.this, android.R.anim.fade_in);
							view.setAnimation(a);
							a.start();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
						}
					});

			ImageLoader.getInstance().displayImage(backgroundArray.get(position), ivbackground,options, 
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@SuppressWarnings("deprecation")
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							Animation a = AnimationUtils.loadAnimation(GermanInputApplyKeypadTheme.this,
									android.R.anim.fade_in);
							view.setAnimation(a);
							a.start();
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
			// Order matters: the background is added first so that iv draws on top of it.
			rl.addView(ivbackground);
			rl.addView(iv);
			rl1.addView(rl);		

			rl2.addView(rl1);

			llout.addView(rl2);
			return llout;
		}
	}

	/**
	 * Returns entry names relative to the folder, for example "a.png" rather than "themes/a.png".
	 * An empty folder gives an empty array.
	 */
	private String[] listAssetFiles(String folderName) throws IOException {		
		return getAssets().list(folderName);

	}

	/**
	 * LIFO order loads the most recently requested rows first, which are the ones just scrolled
	 * into view. Worker threads run below normal priority, disc cache file names are MD5 hashes of
	 * the URI, and only one size per URI is kept in memory.
	 */
	public static void initImageLoader(Context context) {
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}		

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// commit writes the preference synchronously, so "theme_no" is stored before the image is
		// written and the activity finishes.
		edit.putInt("theme_no", position);
		edit.commit();
		// If writing the image fails, only a toast is shown, and the result and finish still go
		// ahead.
		setDefaultPhoto(position);

		Intent it = new Intent();
		// The "selected" extra carries the same position for a caller that started this activity
		// for a result.
		it.putExtra("selected",position);
		setResult(RESULT_OK,it);
		
		if (iad.isLoaded()) {			
			iad.show();
		}
		else
		{			
			finish();
			if(reopenLauncherOnClose){
				Intent newIntent = new Intent(GermanInputApplyKeypadTheme.this, GermanInputStartingActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
			}
		}
		// Closing the ad finishes the activity after the result set above.
		iad.setAdListener(new AdListener() {
			
			@Override
			public void onAdOpened() {
				// Code to be executed when the ad is displayed.
				super.onAdOpened();
			}
			
			@Override
			public void onAdClosed() {				
				finish();
				if(reopenLauncherOnClose){
					Intent newIntent = new Intent(GermanInputApplyKeypadTheme.this, GermanInputStartingActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
				}
			}
		});
	}	


	/**
	 * Uses a two-pass decode. The first pass sets inJustDecodeBounds to read only the image size.
	 * calculateInSampleSize then picks a subsampling factor against w by keyboard_height. The
	 * second pass decodes the bitmap, scales it to exactly that size, and writes it as a PNG to
	 * keyboard_image.png in the files directory, replacing any earlier file.
	 */
	private void setDefaultPhoto(int position) {
		File file = new File(getFilesDir() + "/keyboard_image.png");
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getAssets().open("background/" + backgroundNames[position]);
			BitmapFactory.decodeStream(in, new Rect(0, 0, 0, 0), opts);
			in.close();
			opts.inSampleSize = GermanInputUtils.calculateInSampleSize(opts, GermanInputUtils.w, (int)getResources().getDimension(R.dimen.keyboard_height));
			opts.inJustDecodeBounds = false;
			in = getAssets().open("background/" + backgroundNames[position]);
			Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in
					, new Rect(0, 0, 0, 0), opts), GermanInputUtils.w, (int)getResources().getDimension(R.dimen.keyboard_height), false);
			in.close();
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bmp.compress(CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Exception", 5000).show();
		}
	}	
	/**
	 * Assigned in onCreate and read by CustomAdapter.getView for every image.
	 */
	DisplayImageOptions options;
}
