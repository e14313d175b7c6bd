// Stand-in for the ad SDK's full-screen ad: nothing is fetched or drawn. An ad counts as loaded
// once loadAd is called, and show() closes it at once through the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs at once; the SDK calls onAdLoaded later, after a fetch.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null) listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (listener != null) listener.onAdClosed();
	}
}
