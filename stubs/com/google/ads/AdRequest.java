package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's AdRequest (not to be had here): a request for an ad, and
 * the error code of a request that got none.
 */
public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	public AdRequest() {
	}
}
