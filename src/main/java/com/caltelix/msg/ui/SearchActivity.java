/*
 * Lists the messages that match the search query carried by the starting intent. The query is read
 * once in onCreate and captured by the adapter's getQueryCursor. That method queries the
 * MessageSummary search Uri with the query as its "pattern" parameter, newest first. A data set
 * observer replaces the loading title with a result count each time the adapter reports a change.
 * The adapter's cursor is moved to the front in onResume, to the background in onStop, and closed
 * in onDestroy.
 */
package com.caltelix.msg.ui;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.MessageSummary;

/**
 * Android's search of the messages (the searchable of every screen, started with ACTION_SEARCH and
 * the query typed): the messages whose text holds the query, in the folder lists' rows, titled
 * with their count. A tap opens the message as the folder lists do.
 */
public class SearchActivity extends BaseThemeListActivity {
    private static final String TAG = "SearchActivity";

    private LabelMessageListAdapter mListAdapter;
    private String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        // Null when the intent has no query extra; it is passed on as the pattern all the same.
        mQuery = getIntent().getStringExtra(SearchManager.QUERY);
        Log.d(TAG, "search: " + mQuery);
        // getQueryCursor is overridden so the shared list adapter draws its rows from the search
        // Uri instead of a folder.
        mListAdapter = new LabelMessageListAdapter(this, 0, false) {
            @Override
            public Cursor getQueryCursor() {
                return getContentResolver().query(MessageSummary.SEARCH_QUERY_URI.buildUpon()
                        .appendQueryParameter("pattern", mQuery).build(), null, null, null, "date desc");
            }
        };
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                int count = mListAdapter.getCount();
                // count is passed twice: once to pick the plural form and once as a format
                // argument, together with the query.
                setTitle(getResources().getQuantityString(R.plurals.search_results_title, count, count, mQuery));
            }
        });
        setListAdapter(mListAdapter);
        // Stays on screen until the observer's first onChanged sets the count title.
        setTitle(R.string.loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mListAdapter.gotoFront();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mListAdapter.gotoBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListAdapter.closeCursor();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // ListView positions include header rows, so these are subtracted to get the adapter
        // index; getItem's result is not kept, and getItemData() is read right after it.
        mListAdapter.getItem(position - l.getHeaderViewsCount());
        LabelMessageListActivity.openMessage(this, mListAdapter.getItemData());
    }
}
