// Stand-in for the ads SDK's AdRequest (stubs/): no ad network is reached from this project.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
