// Stand-in for the ads SDK's interstitial (stubs/): no ad network answers, so it is never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		// Always false here, unlike the SDK.
		return false;
	}

	public void show() {
	}

	public void setAdListener(AdListener listener) {
	}
}
