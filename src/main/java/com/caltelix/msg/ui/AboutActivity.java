package com.caltelix.msg.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.theme.ThemeManager;

import java.util.Locale;

public class AboutActivity extends BaseThemeActivity {
    private TextView mCopyrightView;
    private TextView mSinaName;
    private TextView mSinaSite;
    private TextView mTencentName;
    private TextView mTencentSite;
    private TextView mTwitterName;
    private TextView mTwitterSite;
    private TextView mGmailName;
    private TextView mGmailSite;
    private TextView mThanks;
    private TextView mThanksName;
    
    private LinearLayout mAboutAdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_caltelix_view);
        initView();
    }

    private void initView() {
        mCopyrightView = (TextView) findViewById(R.id.caltelix_copyright);
        mSinaName = (TextView) findViewById(R.id.contact_sina_name);
        mSinaSite = (TextView) findViewById(R.id.contact_sina_site);
        mTencentName = (TextView) findViewById(R.id.contact_tencent_name);
        mTencentSite = (TextView) findViewById(R.id.contact_tencent_site);
        mTwitterName = (TextView) findViewById(R.id.contact_twitter_name);
        mTwitterSite = (TextView) findViewById(R.id.contact_twitter_site);
        mGmailName = (TextView) findViewById(R.id.contact_gmail_name);
        mGmailSite = (TextView) findViewById(R.id.contact_gmail_site);
        mThanks = (TextView) findViewById(R.id.thanks);
        mThanksName = (TextView) findViewById(R.id.thanks_name);

        Locale locale = getResources().getConfiguration().locale;
        // Only exact locale matches count: Locale.CHINA is zh_CN and TRADITIONAL_CHINESE is zh_TW.
        // Any other locale, zh_HK included, shows mTwitterName and mTwitterSite and hides the Sina
        // and Tencent fields. The Gmail fields keep their layout visibility.
        boolean isZh = locale.equals(Locale.CHINA) || locale.equals(Locale.TRADITIONAL_CHINESE);
        mSinaName.setVisibility(isZh ? View.VISIBLE : View.GONE);
        mSinaSite.setVisibility(isZh ? View.VISIBLE : View.GONE);
        mTencentName.setVisibility(isZh ? View.VISIBLE : View.GONE);
        mTencentSite.setVisibility(isZh ? View.VISIBLE : View.GONE);
        mTwitterName.setVisibility(isZh ? View.GONE : View.VISIBLE);
        mTwitterSite.setVisibility(isZh ? View.GONE : View.VISIBLE);

        // Stays empty if the package lookup fails, so the view then shows only the link.
        String about_caltelix_copyright = "";
        try {
            PackageInfo pakageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // The version code is turned into a string with + "" for the second format argument;
            // for example, versionName "2.1" and code 45 fill the two placeholders with "2.1" and
            // "45".
            about_caltelix_copyright = getString(R.string.about_caltelix_copyright,
                    pakageInfo.versionName, pakageInfo.versionCode + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String about_caltelix_website = getString(R.string.about_caltelix_website);
        mCopyrightView.setText(Html.fromHtml(about_caltelix_copyright + "<a href=\"http://"
                + about_caltelix_website + "\">" + about_caltelix_website + "</a> "));
        // LinkMovementMethod makes the link span react to taps; without it the link is styled but
        // inert.
        mCopyrightView.setMovementMethod(LinkMovementMethod.getInstance());

        ThemeManager.applyTextAboutName(mCopyrightView);
        ThemeManager.applyTextAboutName(mGmailName);
        ThemeManager.applyTextAboutSite(mGmailSite);
        ThemeManager.applyTextAboutName(mSinaName);
        ThemeManager.applyTextAboutSite(mSinaSite);
        ThemeManager.applyTextAboutName(mTencentName);
        ThemeManager.applyTextAboutSite(mTencentSite);
        ThemeManager.applyTextAboutName(mTwitterName);
        ThemeManager.applyTextAboutSite(mTwitterSite);
        ThemeManager.applyTextAboutName(mThanks);
        ThemeManager.applyTextAboutName(mThanksName);
        
		mAboutAdLayout = (LinearLayout)findViewById(R.id.about_caltelix_ad_layout);
		// The flag is read once here, so the ad area's visibility only changes when the activity
		// is created again.
		if (MmsApp.IS_PRO_KEY_INSTALLED){
			mAboutAdLayout.setVisibility(View.GONE); //hide AD
		} else{
			mAboutAdLayout.setVisibility(View.VISIBLE);
		}
    }
}
