/*
 * Shows themes offered online in the shared theme preview screen, with the apply button relabelled
 * as a download action. On create it asks XmppClientService to check for new themes. On each
 * resume it rebuilds the gallery from the themes held in LocalStorage, hiding the panel behind a
 * message when there are none. Theme-list events rebuild the adapter, and download events refresh
 * it along with the selected snapshot. Pressing the button opens the app detail view for the
 * theme's package instead of applying it.
 */
package com.caltelix.msg.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import client.core.model.Event;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.cloud.event.EsDownload;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.util.ThemeUtils;
import com.caltelix.storage.LocalStorage;

import java.util.ArrayList;

public class OnlineThemeActivity extends BaseThemePreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtnApply.setText(R.string.download);
        XmppClientService.startCheckNewThemes(this);
    }

    @Override
    protected void onThemeSelected(ThemeMetaInfo theme) {
        // Only online themes are handled; null or any other theme type is ignored and the previous
        // snapshot stays in place.
        if (theme != null && (theme instanceof OnlineThemeMetaInfo)) {
            super.onThemeSelected(theme);
            //snapshot2 is invisible
            mSnapshot2.setVisibility(View.GONE);

            Drawable drawable = ThemeUtils.getThemeSnapshot(this, theme.getPackageName());
            if (drawable != null) {
                mSnapshot.setImageDrawable(drawable);
                addSwitchAnimation(mSnapshot);
            } else {
                // no snapshot yet, show a placeholder image
                mSnapshot.setImageResource(R.drawable.custom_image_vertical);
                addSwitchAnimation(mSnapshot);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<ThemeMetaInfo> themes = LocalStorage.getInstance().getThemes();
        // An empty list hides the panel and shows the no-themes message; the adapter is set in
        // both cases, so the gallery is emptied rather than left stale.
        if (themes.size() == 0) {
            hidePanel();
            mTvMsg.setVisibility(View.VISIBLE);
            mTvMsg.setText(R.string.msg_no_themes);
        } else {
            mTvMsg.setVisibility(View.GONE);
            showPannel();
        }
        mGalThemems.setAdapter(new ThemeAdapter(this, themes));
    }

    private void hidePanel() {
        mBasePanel.setVisibility(View.GONE);
    }

    private void showPannel() {
        mBasePanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onEventInUiThread(Event event) {
        if (event instanceof EsGetThemes) {
            setThemeAdapter(new ThemeAdapter(this, LocalStorage.getInstance().getThemes()));
            ThemeAdapter adpt = (ThemeAdapter) mGalThemems.getAdapter();
            mTvMsg.setVisibility(View.GONE);
            // Unlike onResume, an empty result here hides the message but leaves the panel as it
            // was.
            if (adpt.getCount() > 0) {
                showPannel();
            }
            adpt.notifyDataSetChanged();
        } else if (event instanceof EsDownload) {
            ThemeAdapter adpt = (ThemeAdapter) mGalThemems.getAdapter();
            if (adpt.getCount() > 0) {
                showPannel();
            }
            adpt.notifyDataSetChanged();

            //change the image
            ThemeMetaInfo theme = (ThemeMetaInfo) mGalThemems.getSelectedItem();
            if (theme != null) {
                Drawable drawable = ThemeUtils.getThemeSnapshot(this, theme.getPackageName());
                if (drawable != null) {
                    mSnapshot.setImageDrawable(drawable);
                    addSwitchAnimation(mSnapshot);
                }
            }
        }
    }

    @Override
    protected void onClickApplyTheme(ThemeMetaInfo theme) {
        CommonLib.startViewAppDetail(this, theme.getPackageName());
    }
}
