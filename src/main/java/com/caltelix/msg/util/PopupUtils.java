package com.caltelix.msg.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.caltelix.msg.R;

public class PopupUtils {
  /**
   * An empty current theme means unsupported. A com.caltelix.msg theme counts only if it ships the
   * popup background. Any other theme is assumed supported without a check.
   */
  public static boolean isSupportApplyCurrentTheme(Context context) {
    boolean isSupported = true;
    String currPkg = ThemeUtils.getCurrentTheme(context);
    if (TextUtils.isEmpty(currPkg)) {
      isSupported = false;
    } else if (currPkg.contains("com.caltelix.msg")){
      Drawable demoDrawable = ThemeUtils.getExternalDrawableById(context, currPkg, R.drawable.popup_mid_bg_df);
      if (demoDrawable == null) {
        isSupported = false;
      }
    }
    return isSupported;
  }
}
