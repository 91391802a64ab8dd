/*
 * Builds the attachment choices from TITLES in order, so each row's position equals its kind
 * constant. MODE_WITH_SLIDESHOW lists all seven, and any other mode drops only the last,
 * ADD_SLIDESHOW; mode 1 gives the six rows 0 to 5.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.caltelix.msg.R;

/**
 * The kinds of attachment offered in the compose panel's "other" tab; the item id is the kind
 * (ADD_IMAGE ... ADD_SLIDESHOW). Mode MODE_WITH_SLIDESHOW (0) also offers a slideshow.
 */
public class AttachmentTypeSelectorAdapter extends ArrayAdapter<String> {
    public static final int MODE_WITH_SLIDESHOW = 0;

    public static final int ADD_IMAGE = 0;
    public static final int TAKE_PICTURE = 1;
    public static final int ADD_VIDEO = 2;
    public static final int RECORD_VIDEO = 3;
    public static final int ADD_SOUND = 4;
    public static final int RECORD_SOUND = 5;
    public static final int ADD_SLIDESHOW = 6;

    /**
     * The order must match ADD_IMAGE through ADD_SLIDESHOW, because positions double as kinds.
     */
    private static final int[] TITLES = new int[] {
            R.string.attach_image, R.string.attach_take_photo, R.string.attach_video,
            R.string.attach_record_video, R.string.attach_sound, R.string.attach_record_sound,
            R.string.attach_slideshow
    };

    public AttachmentTypeSelectorAdapter(Context context, int mode) {
        super(context, android.R.layout.simple_list_item_1);
        int count = mode == MODE_WITH_SLIDESHOW ? TITLES.length : TITLES.length - 1;
        for (int i = 0; i < count; i++) {
            add(context.getString(TITLES[i]));
        }
    }

    @Override
    public long getItemId(int position) {
        // Position and kind coincide because rows are added in TITLES order starting from 0.
        return position;
    }
}
