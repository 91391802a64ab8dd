package com.google.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the legacy AdMob SDK's InterstitialAd (not to be had here): there is no ad
 * service, so loading never receives an ad and tells the listener onFailedToReceiveAd(NO_FILL);
 * show() has nothing to show.
 */
public class InterstitialAd implements Ad {
	private static final String TAG = "InterstitialAd";

	private final String mAdUnitId;

	private AdListener mListener;

	public InterstitialAd(Activity activity, String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.d(TAG, "no ad for " + mAdUnitId);
		if (mListener != null) {
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}

	public void show() {
		Log.d(TAG, "no ad received, nothing to show");
	}
}
