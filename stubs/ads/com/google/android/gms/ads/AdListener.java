// Stand-in for the ad SDK's listener (the real SDK is not available here).
package com.google.android.gms.ads;

/**
 * The SDK's listener also has onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
