/*
 * Shows a list of recommended games that are not yet installed, and passes a tapped entry to the
 * AppFlood click handler. The activity adds one fragment on first creation. The fragment binds to
 * the push service in onCreate, asks for the "game" list once connected, and receives the result
 * through one broadcast action registered in onCreateView. Each successful broadcast filters out
 * installed packages and builds a fresh adapter; a broadcast without a list shows an error in the
 * loading panel. onDestroy unbinds with the token saved at bind time and unregisters the receiver.
 */
package com.caltelix.msg.recommend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appflood.AppFlood;
import com.caldalin.ezsdk.push.EasyConstants;
import com.caldalin.ezsdk.push.EasyPush;
import com.caltelix.msg.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PapayaRecommendsActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.recommends_fragment_activity);
        // The fragment is added only on first creation; after a recreate the fragment manager
        // restores it, and adding another would duplicate it.
        if (savedInstance == null) {
            Fragment newFragment = AppFloodFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.simple_fragment, newFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    public static class AppFloodFragment extends Fragment implements EasyConstants {
        private ApplicationListAdapter mAdapter;

        private EasyPush.ServiceToken mToken;
        private ListView mList;
        private LinearLayout mLoading;
        /**
         * Filtered games from the latest broadcast, refilled in place and passed to a new adapter
         * by reference.
         */
        private List<EasyPush.ApplicationItem> mApplicationList = new ArrayList<EasyPush.ApplicationItem>();
        private Activity mContext;

        private TextView mLoadingTextView;
        private ProgressBar mLoadingProgressBar;

        static AppFloodFragment newInstance() {
            AppFloodFragment f = new AppFloodFragment();

            return f;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            //unbind service
            EasyPush.unbindFromService(mToken);

            // This relies on onCreateView having registered the receiver, since unregistering one
            // that was never registered throws.
            mContext.unregisterReceiver(mReceiver);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = getActivity();
            // The activity is captured before binding because the connection, the receiver and the
            // adapter all use it; the token is kept for unbinding in onDestroy.
            mToken = EasyPush.bindToService(mContext, connection);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.application_papaya_list, container, false);
            mLoadingProgressBar = (ProgressBar) v.findViewById(R.id.loading_progressbar);
            mLoadingTextView = (TextView) v.findViewById(R.id.loading_textview);
            mLoading = (LinearLayout) v.findViewById(R.id.loading);
            mList = (ListView) v.findViewById(R.id.applist);
            mList.setOnItemClickListener(OnAppFloodItemClickListener);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.caldalin.ezsdk.papayagamelist_finished");
            // The receiver touches the views looked up above, so it is registered only after them,
            // and only for senders holding BROADCAST_PERMISSION.
            mContext.registerReceiver(mReceiver, filter, BROADCAST_PERMISSION, null);
            return v;
        }

        /**
         * Service Connection
         */
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, IBinder obj) {
                // The "game" argument selects the list kind, and the result is expected under the
                // same "game" key in the broadcast.
                EasyPush.getLatestAppFlood(mContext, mContext.getPackageName(), null, "YOUR_APPFLOOD_APP_ID", "YOUR_APPFLOOD_SECRET_KEY", "game");
            }

            public void onServiceDisconnected(ComponentName classname) {
            }
        };

        /**
         * Service Receiver
         */
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.caldalin.ezsdk.papayagamelist_finished")) {
                    List<EasyPush.ApplicationItem> list = (List<EasyPush.ApplicationItem>) intent.getSerializableExtra("game");
                    if (list != null) {
                    	// The list is cleared only when items arrived, so a broadcast without a
                    	// list keeps the previous items.
                    	mApplicationList.clear();
                    	//过滤掉已经下载好的应用
                        for(EasyPush.ApplicationItem item : list){
                        	// An intent bound only to the item's package resolves to an activity
                        	// when it is installed, and such items are dropped. If 4 games arrive
                        	// and 1 resolves, 3 are shown.
                        	Intent i = new Intent().setPackage(item.getPackageName());
                    		List<ResolveInfo> r =mContext.getPackageManager().queryIntentActivities(i, 32);
                    		if(r!=null && r.size()>0){
                    			//过滤
                    		}else{
                    			mApplicationList.add(item);
                    		}
                    	}
                    	// A new adapter is built on every successful broadcast instead of
                    	// appending, so the list always shows exactly the latest filtered result.
                    	mAdapter = new ApplicationListAdapter(mApplicationList);
                        mList.setAdapter(mAdapter);
                        mLoading.setVisibility(View.GONE);
                    } else {
                        // Only the spinner is hidden; the panel stays visible to show the error
                        // text.
                        mLoadingProgressBar.setVisibility(View.GONE);
                        mLoadingTextView.setText(R.string.recommends_request_error);
                    }

                }
            }
        };

        /**
         * Wraps the given list by reference; getItemId returns 0 for every row.
         */
        class ApplicationListAdapter extends BaseAdapter {
        	private List<EasyPush.ApplicationItem> mList;
            public ApplicationListAdapter(List<EasyPush.ApplicationItem> list){
            	mList = list;
            }
            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Object getItem(int i) {
                return mList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A fresh row is inflated each time, ignoring the recycled view. The default icon
                // is set first, and the loader, keyed by title, replaces it from the icon URL.
                View v = mContext.getLayoutInflater().inflate(R.layout.application_item, null);
                EasyPush.ApplicationItem item = (EasyPush.ApplicationItem) getItem(i);
                ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                Bitmap d= BitmapFactory.decodeResource(getResources(), R.drawable.recommend_app_default);
                imageView.setImageBitmap(d);
                AsyncImageLoader.getInstance().loadDrawable(item.getTitle(),item.getIconUrl(), imageView);

                TextView appName = (TextView) v.findViewById(R.id.application_name);
                appName.setText(item.getTitle());
                TextView devName = (TextView) v.findViewById(R.id.dev_name);
                devName.setText(item.getPublisher());
                return v;
            }
        }

        private AdapterView.OnItemClickListener OnAppFloodItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            	// The analytics event is logged first. AppFlood is initialised on every tap before
            	// the item's back and click URLs are passed to its click handler.
            	MobclickAgent.onEvent(mContext, "GameDownLoad");
            	EasyPush.ApplicationItem item = (EasyPush.ApplicationItem) mList.getItemAtPosition(i);
            	AppFlood.initialize(mContext, "YOUR_APPFLOOD_APP_ID", "YOUR_APPFLOOD_SECRET_KEY", 127);
                AppFlood.handleAFClick(mContext, item.getBackUrl(), item.getClickUrl());
            }
        };
    }


}
