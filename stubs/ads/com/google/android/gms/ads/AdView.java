// Stand-in for the ad SDK's banner: a plain view of the banner's size that fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Ignored here; the SDK requires the id before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (size.height * density));
		if (size.width > 0) setMinimumWidth((int) (size.width * density));
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(0xff3060c0);
	}
}
