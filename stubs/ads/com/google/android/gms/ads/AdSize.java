// Stand-in for the ad SDK's banner sizes (the real SDK is not available here).
package com.google.android.gms.ads;

/**
 * The SDK sizes its smart banner at 32, 50 or 90 dp by screen height.
 */
public class AdSize {
	/** A full-width banner, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
