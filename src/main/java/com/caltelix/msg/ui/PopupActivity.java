/*
 * Shows newly received SMS messages as cards the user can page through. Each message Uri that
 * arrives through onCreate or onNewIntent goes to addMessage. addMessage skips null Uris and Uris
 * already listed, reads the address, body and date from the provider, and appends a PopupItemData
 * to mPopupItemList. freshView then pulls mPosition back into the list's range and builds a new
 * PopupAdapter over the ScrollLayout. The scroll listener keeps mPosition in step with the page on
 * screen, so each rebuild reopens that page.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.util.Log;
import android.view.Window;

import com.caltelix.msg.R;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.ScrollLayout;

import java.util.ArrayList;

/**
 * The new-message popup: one card per newly received SMS (the data Uri of each start), paged
 * in a ScrollLayout by PopupAdapter. It closes when its last card is gone.
 */
public class PopupActivity extends Activity {
    private static final String TAG = "PopupActivity";

    /** One card: the message's sender, Uri, text and date. */
    public static class PopupItemData {
        public String mAddress;
        public Uri mMsgUri;
        public String mBody;
        public long mDate;

        public PopupItemData(String address, Uri msgUri, String body, long date) {
            mAddress = address;
            mMsgUri = msgUri;
            mBody = body;
            mDate = date;
        }
    }

    /**
     * Cards in arrival order; a card's index here is its page position, which mPosition refers to.
     */
    private final ArrayList<PopupItemData> mPopupItemList = new ArrayList<PopupItemData>();
    private ScrollLayout mScrollLayout;
    private PopupAdapter mAdapter;
    /**
     * Index of the shown card; it can fall out of range when the list changes, and freshView
     * brings it back in.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup);
        mScrollLayout = (ScrollLayout) findViewById(R.id.popup_layout);
        mScrollLayout.setScrollListener(new ScrollLayout.ScrollListener() {
            @Override
            public void changed(int which) {
                mPosition = which;
                // The listener is installed before freshView creates the first adapter, so
                // mAdapter can still be null here.
                if (mAdapter != null) {
                    mAdapter.setPosition(which);
                }
            }
        });
        // A null or unreadable Uri leaves the list empty; freshView still runs, with mPosition set
        // to 0.
        addMessage(getIntent().getData());
        freshView();
    }

    /** A further new message adds its card and shows it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a newly added card jumps to the last page; a Uri already listed keeps the current
        // page.
        if (addMessage(intent.getData())) {
            mPosition = mPopupItemList.size() - 1;
        }
        freshView();
    }

    private boolean addMessage(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Duplicates are found by Uri equality, so a repeated start for the same message adds no
        // second card.
        for (PopupItemData item : mPopupItemList) {
            if (uri.equals(item.mMsgUri)) {
                return false;
            }
        }
        // The projection order ADDRESS, BODY, DATE fixes the column indices 0, 1 and 2 read below.
        Cursor c = SqliteWrapper.query(this, uri, new String[] { Sms.ADDRESS, Sms.BODY,
                Sms.DATE }, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                mPopupItemList.add(new PopupItemData(c.getString(0), uri, c.getString(1),
                        c.getLong(2)));
                // Returning inside the try still runs the finally, so the cursor is closed on
                // every path.
                return true;
            }
        } finally {
            c.close();
        }
        // Reached when the cursor has no row for this Uri.
        Log.w(TAG, "no message at " + uri);
        return false;
    }

    /** Rebuilds the cards from the list (after a card was removed or added). */
    public void freshView() {
        // Example: with 3 cards and mPosition 5 this gives 2; with no cards it gives -1, which the
        // next check raises to 0.
        if (mPosition >= mPopupItemList.size()) {
            mPosition = mPopupItemList.size() - 1;
        }
        if (mPosition < 0) {
            mPosition = 0;
        }
        // The previous adapter's views are removed before a new adapter is handed the layout.
        mScrollLayout.removeAllViews();
        mAdapter = new PopupAdapter(this, mPopupItemList, mScrollLayout, mPosition);
        mAdapter.setPosition(mPosition);
    }
}
