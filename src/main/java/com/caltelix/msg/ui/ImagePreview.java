/*
 * Routes an attachment by MIME type. Pictures open in this activity, which decodes the Uri into a
 * bitmap and shows it with the name passed in the extra. Any other type goes to whatever app
 * handles ACTION_VIEW for it. Tapping the picture finishes the activity.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * Shows one picture of an MMS full size with its name; tapping it closes the preview. Other
 * attachments (video, audio) open in the phone's player.
 */
public class ImagePreview extends Activity {
    private static final String TAG = "ImagePreview";

    private static final String EXTRA_NAME = "name";

    /** Pictures open here, any other type with the app that plays it. */
    public static void lunchActivity(Context context, String type, String name, Uri uri) {
        Intent intent;
        // A null type counts as not a picture and goes to the viewer branch with a null type.
        if (type != null && type.startsWith("image/")) {
            intent = new Intent(context, ImagePreview.class);
            intent.setDataAndType(uri, type);
            intent.putExtra(EXTRA_NAME, name);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            // The read grant lets the receiving app open the attachment's content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing opens " + type + ": " + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_review);
        ImageView image = (ImageView) findViewById(R.id.image);
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(getIntent().getStringExtra(EXTRA_NAME));
        // Decoded at twice the large thumbnail size; when no bitmap comes back, the placeholder
        // picture is shown instead.
        Bitmap bitmap = MessageUtils.createThumbnailBitmap(this, getIntent().getData(),
                MessageUtils.THUMBNAIL_LARGE_PIX_SIZE * 2);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.ic_missing_thumbnail_picture);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
