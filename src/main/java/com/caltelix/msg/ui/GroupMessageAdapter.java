/*
 * Lists the group-message entries of one thread, loaded as a GroupUtils.GroupList by fresh() on a
 * background AsyncTask and copied into mData on the main thread before the list is notified. Each
 * row shows the message body in both a successful and a failing bubble. Each bubble appears only
 * when its recipient list is non-empty. Clicking a bubble or its status indicator opens
 * GroupUtils.startSentRicipentsActivity with true for sent or false for unsent recipients. The
 * text-size value is static, so every instance shares it.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.theme.ThemeManager;

public class GroupMessageAdapter extends BaseAdapter {
    /**
     * -1 until the constructor sets it; passed to GroupUtils.getData and the recipient activity.
     */
    long mThreadId = -1;
	/**
	 * Changed only in onPostExecute on the main thread, so getCount and getView never see a
	 * half-filled list.
	 */
	GroupUtils.GroupList mData = new GroupUtils.GroupList();
	Context mContext;
	private AsyncTask<Void, Void, Void> mFreshTask;
	
    public GroupMessageAdapter(Context context,long threadId) {
        this.mContext = context;
        mThreadId = threadId;
        // Resets the shared static size to 16 each time an adapter is created.
        setTextSize(16);
    }
    
    private static int mTextSize;
    private static void setTextSize(int percent){
        mTextSize = percent;
    }

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public GroupUtils.GroupItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change when fresh reloads the data.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Log.v("GroupMessageAdapter","getView() position:"+position + " view:"+view+" item:"+mData.get(position).toString());
		// Bubble backgrounds are themed only when a row is inflated; recycled rows keep theirs.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.group_message_list_item, null);
			
			ThemeManager.applyListBubbleBg(view.findViewById(R.id.successful_layout_bubble), false);
			ThemeManager.applyListBubbleBg(view.findViewById(R.id.failing_layout_bubble), false);
		}

        TextView date = (TextView) view.findViewById(R.id.timestamp);
        TextView successfulview = (TextView) view.findViewById(R.id.successful_text_view);
        TextView failingview = (TextView) view.findViewById(R.id.failing_text_view);
        ViewGroup successfulLayout = (ViewGroup) view.findViewById(R.id.successful_layout);
        ViewGroup failingLayout = (ViewGroup) view.findViewById(R.id.failing_layout);
        ViewGroup successfulLayoutBubble = (ViewGroup) view.findViewById(R.id.successful_layout_bubble);
        ViewGroup failingLayoutBubble = (ViewGroup) view.findViewById(R.id.failing_layout_bubble);
        ImageView successfullView = (ImageView) view.findViewById(R.id.successful_status_indicator);
        ImageView failingView = (ImageView) view.findViewById(R.id.failing_status_indicator);
        
        TextView successfulRicipsView = (TextView) view.findViewById(R.id.successful_ricips_view);
        TextView failingRicipsView = (TextView) view.findViewById(R.id.failing_ricips_view);

        // Sizes come from MessageListAdapter on every bind, so recycled rows pick up size changes.
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, MessageListAdapter.getDateTextSize());
        successfulview.setTextSize(TypedValue.COMPLEX_UNIT_SP, MessageListAdapter.getRightBodyTextSize());
        failingview.setTextSize(TypedValue.COMPLEX_UNIT_SP, MessageListAdapter.getRightBodyTextSize());
        successfulRicipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MessageListAdapter.getDateTextSize());
        failingRicipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MessageListAdapter.getDateTextSize());

        
		ThemeManager.applyBubbleText(failingview, false);
		ThemeManager.applyBubbleText(successfulview, false);
		ThemeManager.applyBubbleText(successfulRicipsView, false);
		ThemeManager.applyBubbleText(failingRicipsView, false);
		// Captured as final for the click listeners, so each row opens the group it was last bound
		// to.
		final GroupUtils.GroupItem group = mData.get(position);
		
		
		date.setText(MessageUtils.formatTimeStampString(mContext, group.mDate,true));
        CharSequence text =  MessageUtils.getSmileText(group.mBody);
        successfulview.setText(text);
        failingview.setText(text);
        // An entry with no sent recipients hides the whole successful section; the same check
        // below applies to unsent recipients.
        if(group.mSentRicipients.size() > 0){
            successfulLayout.setVisibility(View.VISIBLE);
            String numberString = ContactList.
                    getByNumbers(group.mSentRicipients, true)
                    .formatNames(",");
            successfulRicipsView.setText(numberString);
            
        }else{
            successfulLayout.setVisibility(View.GONE);     
        }
        
        
        if(group.mUnsentRicipients.size() > 0){
            failingLayout.setVisibility(View.VISIBLE);
            String numberString = ContactList.
                    getByNumbers(group.mUnsentRicipients, true)
                    .formatNames(",");
            failingRicipsView.setText(numberString);
        }else{
            failingLayout.setVisibility(View.GONE);     
        }
        successfullView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupUtils.startSentRicipentsActivity(mContext, group,mThreadId, true);
            }
        });
        
        failingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupUtils.startSentRicipentsActivity(mContext, group,mThreadId, false);
            }
        });
        successfulLayoutBubble.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupUtils.startSentRicipentsActivity(mContext, group,mThreadId, true);
            }
        });
        
        failingLayoutBubble.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupUtils.startSentRicipentsActivity(mContext, group,mThreadId, false);
            }
        });
		
		// The tag lets click handlers on the row read back the bound group.
		view.setTag(group);
		return view;
	}

	public void fresh(Context context) {
		Log.v("GroupMessageAdapter","fresh()");
		// Cancelling the earlier task means its onPostExecute is skipped, so an older load cannot
		// overwrite a newer one.
		if (mFreshTask != null) {
			mFreshTask.cancel(true);
		}
		mFreshTask = new AsyncTask<Void, Void, Void>() {

			GroupUtils.GroupList data;

			@Override
			protected Void doInBackground(Void... params) {
				Log.v("GroupMessageAdapter","AsyncTask.doInBackground()");
				data = GroupUtils.getData(mContext,mThreadId);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.v("GroupMessageAdapter","AsyncTask.onPostExecute()");
				// The list is replaced in place rather than reassigned, because getView and
				// getCount read mData directly.
				mData.clear();
				mData.addAll(data);
				notifyDataSetChanged();
			}

		};
		mFreshTask.execute();
	}
	
	   /**
	    * Example: 58 with factor 5 gives 63, clamped to 60; 8 with factor -4 gives 4, raised to 6.
	    * The adapter passed in is notified, not necessarily this one.
	    */
	   public void addTextSize(int factor,BaseAdapter adp){
	       int max = 60;
	       int min = 6;
       	mTextSize += factor;
       	mTextSize = mTextSize > max ? max : mTextSize;
       	mTextSize = mTextSize < min ? min : mTextSize;
       	
    	adp.notifyDataSetChanged();
	}
}
