// Stand-in for the ad SDK's request (the real SDK and its ad server are not available here).
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
