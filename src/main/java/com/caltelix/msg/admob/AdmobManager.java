/*
 * Requests an interstitial ad and shows it when it arrives, at most once per 12 hours. The time of
 * the last shown ad is kept in the default shared preferences, and the interval is measured from
 * it.
 */
package com.caltelix.msg.admob;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdmobManager {

	public static void showInterstitialAd(final Activity context, String cpid) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long lastTime = settings.getLong("intertitial_ad_time", 0);
		// On first use the stored time defaults to 0, so the interval is large and an ad is
		// requested; 12 hours is 43,200,000 ms, which fits in int arithmetic.
		long interval = System.currentTimeMillis()-lastTime;
		// show at most one interstitial ad every 12 hours
		if(interval >= 12*60*60*1000){
			final InterstitialAd ads = new InterstitialAd(context, cpid);
			AdRequest adRequest = new AdRequest();
			ads.setAdListener(new AdListener(){

				@Override
				public void onDismissScreen(Ad arg0) {
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
				}

				@Override
				public void onPresentScreen(Ad arg0) {
				}

				@Override
				public void onReceiveAd(Ad arg0) {
					Log.d("Admob", "interstitial ad received.");
					ads.show();
					// The time is recorded only when an ad arrives and is shown, so failed or
					// pending requests do not start the wait; commit writes synchronously.
					settings.edit().putLong("intertitial_ad_time", System.currentTimeMillis()).commit();
				}
				
			});
			Log.d("Admob", "interstitial ad request");
			ads.loadAd(adRequest);
		}else{
			// Logs elapsed whole minutes, e.g. 5,400,000 ms gives 90.
			Log.d("Admob", "only interval "+interval/(60*1000)+"mins");
		}
		
	}

}
