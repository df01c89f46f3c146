/*
 * Stand-in for the Google Mobile Ads InterstitialAd (an ad service, not rebuilt here). No
 * network: loadAd makes the ad ready at once, and show displays nothing, only logs and uses
 * the ad up.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private static final String TAG = "InterstitialAd";
	private String m_strAdUnitId = null;
	private boolean m_bLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		m_strAdUnitId = adUnitId;
	}

	/**
	 * Loading works here even before setAdUnitId is called, whereas the library's loadAd throws
	 * IllegalStateException when no ad unit ID is set.
	 */
	public void loadAd(AdRequest request) {
		m_bLoaded = true;
	}

	public boolean isLoaded() {
		return m_bLoaded;
	}

	public void show() {
		Log.i(TAG, "Interstitial ad shown: " + m_strAdUnitId);
		m_bLoaded = false;
	}
}
