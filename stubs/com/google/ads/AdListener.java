package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's AdListener (not to be had here); the stand-in ads only ever
 * call onFailedToReceiveAd.
 */
public interface AdListener {
	public void onDismissScreen(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	public void onLeaveApplication(Ad ad);

	public void onPresentScreen(Ad ad);

	public void onReceiveAd(Ad ad);
}
