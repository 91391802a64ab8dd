/*
 * Binds a list of SummaryDesc backup entries to rows inflated from backup_item, reusing recycled
 * rows through a ViewHolder stored in the row tag. Each row shows a title and detail derived from
 * its SummaryDesc, and its restore button calls back into BackupActivity.setRestore with the row
 * position. The whole list is replaced through changeData, which triggers a redraw.
 */
package com.caltelix.msg.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;

import java.util.ArrayList;

public class BackupAdapter extends BaseAdapter  {

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView title1;
        TextView title2;
        TextView detail;
        LinearLayout recover;
        TextView restore;
    }

    /**
     * Named list type that BackupRestoreUtils.getBackupList returns and changeData accepts.
     */
    public static class Data extends ArrayList<SummaryDesc> {
    }

    private LayoutInflater mInflater;
    private Data mData;
    private Context mContext;

    public BackupAdapter(Context context, Data data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
	    mContext = context;
    }

    @Override
    public int getCount() {
        // Null data, as passed by BackupActivity at construction, counts as zero rows.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when changeData replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and builds a holder only when no recycled row is supplied.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.backup_item, null);

            holder = new ViewHolder();
            holder.title1 = (TextView) convertView.findViewById(R.id.title1);
            holder.title2 = (TextView) convertView.findViewById(R.id.title2);
            holder.detail = (TextView) convertView.findViewById(R.id.detail);
            holder.recover = (LinearLayout) convertView.findViewById(R.id.button_recover);
            holder.restore = (TextView) convertView.findViewById(R.id.restore_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title1.setText(mContext.getString(R.string.backup_item_details) + " ");
        holder.title2.setText(mData.get(position).getTitle(mContext));
        holder.detail.setText(mData.get(position).getDetail(mContext));
        holder.restore.setText(mContext.getString(R.string.restore));
        
        holder.title2.getPaint().setFakeBoldText(true); 
        
        holder.recover.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
		
        // The listener is set again on every bind so it captures this row's current position; a
        // recycled row never keeps the position of its previous entry. It acts only when the
        // context is a BackupActivity.
        holder.recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof BackupActivity) {
                    if (v instanceof LinearLayout) {
                        ImageView roater = (ImageView)((LinearLayout)v).findViewById(R.id.restore_button);
                        Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
                        roater.startAnimation(rotate);
                    }
                    ((BackupActivity)mContext).setRestore(position);
                }
            }
        });
        
        return convertView;
    }

    /**
     * Stores the given list by reference and notifies the ListView so it rebinds every visible
     * row.
     */
    public void changeData(Data data) {
        mData = data;
        notifyDataSetChanged();
    }
}
