package com.caltelix.msg.customui;

/**
 * Told by the custom-look setting panels after each edit they write into the CustomConfig, so the
 * screen can redraw its preview.
 */
public interface OnSettingChangedListener {
    /**
     * Called after the edit is stored, so the listener reads the new values.
     */
    void onSettingChanged();
}
