/*
 * Extends CursorAdapter so that queries run off the UI thread and updates are held back while the
 * owner is in the background. The owner calls gotoFront and gotoBackground from its lifecycle.
 * While in the background, content changes only set a flag. gotoFront reloads when that flag is
 * set, on the first show, or when a new query was requested. asyncLoadCursor cancels any running
 * load, then after 10 ms starts an AsyncQueryTask. That task gets the subclass's getQueryCursor
 * result on a worker thread and swaps it in through changeCursor, which closes the cursor it
 * replaces.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;

public abstract class BaseCursorAdapter extends CursorAdapter {
    /**
     * Set true by gotoBackground and false by gotoFront; while true, content changes are deferred.
     */
    protected boolean mIsBackground;
    /**
     * Records that data changed while hidden or that a load was cancelled, so the next gotoFront
     * reloads.
     */
    protected boolean mIsChanged;
    protected boolean mIsNewQuery;
    /**
     * Only the three-argument constructor sets this, so only adapters built that way load on their
     * first gotoFront.
     */
    private boolean mIsFirstShow;

    private AsyncQueryTask mAsyncQueryTask;
    private Handler mHandler;

    public BaseCursorAdapter(Context context, Cursor c) {
        super(context, c);
        mIsBackground = false;
        mIsChanged = false;
        mIsNewQuery = false;
        mIsFirstShow = false;

        // Bound to the looper of the constructing thread, which is where the delayed load is
        // posted; the adapter must therefore be created on a looper thread, normally the UI
        // thread.
        mHandler = new Handler();
    }

    public BaseCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mIsBackground = false;
        mIsChanged = false;
        mIsNewQuery = false;
        mIsFirstShow = true;

        mHandler = new Handler();
    }

    @Override
    protected void onContentChanged() {
        Log.d("BaseCursorAdapter", getClass().getName() + " onContentChanged mIsBackground: " + mIsBackground);

        // 在activity的存续期,如果mAutoRequery为真, 则当ContentObserver监视到数据变化时,刷新view;
        if (mIsBackground) {
            mIsChanged = true;
        } else {
            try {
                super.onContentChanged();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Log.d("BaseCursorAdapter", getClass().getName() + " changeCursor...");

        // Passing the same cursor does nothing. Otherwise the old cursor has its observers removed
        // and is always closed, even if unregistering throws.
        if (cursor != mCursor) {
            if (mCursor != null) {
                try {
                    Log.d("BaseCursorAdapter", getClass().getName() + " mCursor.unregisterContentObserver...");

                    mCursor.unregisterContentObserver(mChangeObserver);
                    mCursor.unregisterDataSetObserver(mDataSetObserver);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mCursor.close();
                }

            }

            mCursor = cursor;

            if (cursor != null) {
                try {
                    Log.d("BaseCursorAdapter", getClass().getName() + " cursor.unregisterContentObserver...");

                    cursor.registerContentObserver(mChangeObserver);
                    cursor.registerDataSetObserver(mDataSetObserver);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so the new cursor must have an _id column;
                    // getColumnIndexOrThrow throws if it is missing.
                    mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
                    mDataValid = true;
                    // notify the observers about the new cursor
                    notifyDataSetChanged();
                }
            } else {
                Log.d("BaseCursorAdapter", getClass().getName() + " notifyDataSetInvalidated...");

                // With no cursor, the row-id column is -1 and the data is marked invalid.
                mRowIDColumn = -1;
                mDataValid = false;
                notifyDataSetInvalidated();
            }
        }
    }

    public boolean isChanged() {
        Log.d("BaseCursorAdapter", getClass().getName() + " isChanged: " + mIsChanged);

        return mIsChanged;
    }

    public void gotoFront() {
        gotoFront(null);
    }

    public void gotoFront(View view) {
        Log.d(
                "BaseCursorAdapter",
                getClass().getName() + " gotoFront... " + view + " mIsChanged:" + mIsChanged + " mIsFirstShow:"
                        + mIsFirstShow + " mIsNewQuery:" + mIsNewQuery);

        mIsBackground = false;
        mAutoRequery = true;

        if (mIsChanged) {
            mIsChanged = false;
            asyncLoadCursor(view);
        }

        // Both branches can run on one call, for example on a first show after a change, and then
        // two loads are scheduled.
        if (mIsFirstShow || mIsNewQuery) {
            mIsFirstShow = false;
            asyncLoadCursor();
        }
    }

    public void gotoBackground() {
        Log.d("BaseCursorAdapter", getClass().getName() + " gotoBackground...");

        mIsBackground = true;
        mIsChanged = false;
        mAutoRequery = false;
        mIsNewQuery = false;

        if (mAsyncQueryTask != null) {
            // Cancelling makes onCancelled close the current cursor and set mIsChanged, although this
            // method had just cleared that flag.
            mAsyncQueryTask.cancel(true);
        }
    }

    public void setIsNewQuery(boolean isNewQuery) {
        mIsNewQuery = isNewQuery;
    }

    public void asyncLoadCursor() {
        asyncLoadCursor(null);
    }

    public void asyncLoadCursor(final View view) {
        if (view != null) {
            // The view stays GONE until onPostExecute loads the result, which hides stale content
            // during the reload.
            view.setVisibility(View.GONE);
        }

        if (mAsyncQueryTask != null) {
            mAsyncQueryTask.cancel(true);
        }

        // The task is created and run only when the delayed runnable fires, so mAsyncQueryTask
        // stays null until then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAsyncQueryTask = new AsyncQueryTask(view);
                mAsyncQueryTask.execute();
            }
        }, 10);
    }

    public abstract Cursor getQueryCursor();

    private class AsyncQueryTask extends AsyncTask<Void, Void, Cursor> {
        View mView;

        public AsyncQueryTask(View view) {
            mView = view;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // Closes a cursor that finished loading after cancellation, since it will never be
            // handed to changeCursor. AsyncTask's base onCancelled(Cursor) then calls the
            // no-argument onCancelled below.
            if (cursor != null) {
                cursor.close();
            }
            super.onCancelled(cursor);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the list and marks the data changed so that the next gotoFront reloads it.
            changeCursor(null);
            mIsChanged = true;
        }

        @Override
        protected void onPreExecute() {
            Log.d("BaseCursorAdapter", " onPreExecute...mIsNewQuery:" + mIsNewQuery);

            // For a new query, the old rows are cleared before the background load starts.
            if (mIsNewQuery) {
                changeCursor(null);
                mIsNewQuery = false;
            }
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Log.d("BaseCursorAdapter", " doInBackground...mCursor:" + mCursor);

            // Lowers the worker thread's priority so the query competes less with UI work.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            return getQueryCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            Log.d("BaseCursorAdapter", " onPostExecute...mCursor:" + mCursor);

            try {
                changeCursor(cursor);
                if (mView != null) {
                    if (mView.getVisibility() == View.GONE) {
                        mView.setVisibility(View.VISIBLE);
                    }
                }

                // Clears the reference only after a successful swap, so later calls do not cancel
                // a task that has already finished.
                mAsyncQueryTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
