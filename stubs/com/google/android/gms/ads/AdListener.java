// Stand-in for the ads SDK's AdListener (stubs/): the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
