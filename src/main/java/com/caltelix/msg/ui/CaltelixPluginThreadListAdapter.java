/*
 * Turns a message cursor into chat rows (bubble or plain), and runs a delete mode in which each
 * row shows a checkbox. bindView reads type, date, text_body and _id from each row. It shows the
 * timestamp only when the row is three minutes or more from the one before it, and styles the row
 * as sent or received through ThemeManager. Checked ids live in mDeleteMap, which setChecked,
 * selectAll and setDeleteMode change and listeners observe. wantToDeleteSelected copies that map
 * and deletes those rows on a worker thread. Text sizes are static, so every instance shares them,
 * and addTextSize moves all three together.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class CaltelixPluginThreadListAdapter extends CursorAdapter {

    /**
     * Pixel sizes, applied with COMPLEX_UNIT_PX; being static, one setting covers every adapter
     * instance.
     */
    private static float mSentBodyTextSize;
    private static float mReceivedBodyTextSize;
    private static float mDateTextSize;
    private boolean mDeleteMode = false;
    private LayoutInflater mInflater;
    private boolean mIsBubbleMode;// 气泡模式
    private boolean mIsShowTime = false;
    private DeleteModeChangeListener mDeleteModeChangeListener;// 删除模式变更监听
    private CheckChangeListener mCheckChangeListener;
    /**
     * Ids of checked rows. Only the keys matter and values are always true; a present key means
     * the checkbox is ticked on bind.
     */
    private Hashtable<String, Boolean> mDeleteMap = new Hashtable<String, Boolean>();

    interface DeleteModeChangeListener {
        public void onChanged(boolean isDeleteMode);
    }

    interface CheckChangeListener {
        public void onChanged(Hashtable<String, Boolean> map);
    }

    public CaltelixPluginThreadListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        /** Local setting, find whether it is in bubble mode or not */
        mIsBubbleMode = MessageUtils.isBubbleView(context);
    }

    public static void setSentBodyTextSize(float size) {
        mSentBodyTextSize = size;
    }

    public static void setReceivedBodyTextSize(float size) {
        mReceivedBodyTextSize = size;
    }

    public static void setDateTextSize(float size) {
        mDateTextSize = size;
    }

    /**
     * Clamps a size to the range 6 to 60, so 62 becomes 60 and 4 becomes 6.
     */
    private static float getValidTextSize(float textSize) {
        if (textSize > 60)
            textSize = 60;
        else if (textSize < 6)
            textSize = 6;
        return textSize;
    }

    public static float getDateTextSize() {
        return mDateTextSize;
    }

    public static float getLeftBodyTextSize() {
        return mReceivedBodyTextSize;
    }

    public static float getRightBodyTextSize() {
        return mSentBodyTextSize;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh holder is built on each bind rather than kept on the view, so the child views
        // are looked up every time.
        ViewHolder holder = new ViewHolder();

        holder.mSubject = (TextView) view.findViewById(R.id.text_view);
        holder.mDate = (TextView) view.findViewById(R.id.timestamp);

        // 获取信息的类型
        int type = cursor.getInt(cursor
                .getColumnIndex("type"));// 0：发出去的消息

        long date = cursor.getLong(cursor
                .getColumnIndex("date"));
        String dateStr = MessageUtils.formatTimeStampString(context, date,
                true);

        cursor.getString(cursor.getColumnIndex("mime_type"));

        // The cursor steps back one row to compare dates, then forward again so the rest of
        // bindView reads the current row. On the first row move(-1) fails and leaves the cursor
        // before the first row, so the isBeforeFirst branch steps forward and always shows the
        // time.
        long groupTime = cursor
                .getLong(cursor
                        .getColumnIndex("date"));

        // 每隔3分钟显示一次消息时间
        // true = 显示，否则不显示
        if (cursor.move(-1)) {
            long preGroupTime = cursor
                    .getLong(cursor
                            .getColumnIndex("date"));

            // 再往下移动当前游标
            cursor.move(1);

            // 比较上一对话和当前对话的时间
            long delta = Math.abs(preGroupTime - groupTime);
            // A gap under 180000 ms hides the time; rows 150 seconds apart give 150000 ms, so the
            // later one shows no date.
            if (delta < 3 * 60 * 1000) {
                mIsShowTime = false;
            } else {
                mIsShowTime = true;
            }
        } else if (cursor.isBeforeFirst()) {
            // 往下移动当前游标
            cursor.move(1);
            mIsShowTime = true;
        }

        if (mIsShowTime) {
            holder.mDate.setText(dateStr);
            // 设置日期显示大小
            holder.mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDateTextSize());
            holder.mDate.setVisibility(View.VISIBLE);
        } else {
            holder.mDate.setVisibility(View.GONE);
        }

        String body = cursor
                .getString(cursor
                        .getColumnIndex("text_body"));

        SpannableStringBuilder smileBody = new SpannableStringBuilder(
                MessageUtils.getSmileText(body));
        holder.mSubject.setText(smileBody);

        /** 设置信息显示的位置和不同的颜色背景 */
        boolean isLeft = true;
        // Only type 0 counts as sent and goes right with the sent size; every other type goes left
        // with the received size.
        if (type == 0) {
            // 0：发出去的消息
            isLeft = false;
            holder.mSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getRightBodyTextSize());
        } else {
            // 接收别人的消息
            isLeft = true;
            // 设置字体大小
            holder.mSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getLeftBodyTextSize());
        }

        // 设置每个列表项的背景装饰
        if (mIsBubbleMode)
            setItemBackground(view, isLeft);

        // 气泡背景
        LinearLayout mmsLayout = (LinearLayout) view
                .findViewById(R.id.mms_layout_bubble);
        // Runs for every row, whether or not bubble mode is on.
        ThemeManager.applyBubbleBg(mmsLayout, isLeft);
        ThemeManager.applyBubbleText(holder.mSubject, isLeft);
        ThemeManager.applyBubbleDateText(holder.mDate);
        // 删除复选框的显示
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The row's _id is captured for the listener, so a click toggles the id this view was last
        // bound to.
        final String _id = cursor
                .getString(cursor
                        .getColumnIndex("_id"));
        // The listener is replaced on every bind because views are recycled across rows.
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setChecked(_id, checkBox.isChecked());
            }
        });

        // Checkbox state is rebuilt from mDeleteMap on each bind, so a recycled view never keeps
        // another row's tick.
        if (mDeleteMode) {
            checkBox.setVisibility(View.VISIBLE);
            if (mDeleteMap.containsKey(_id)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        TextView mSubject;
        TextView mDate;
    }

    /**
     * 设置复选状态
     * 
     * @param _id
     * @param isChecked
     */
    public void setChecked(String _id, boolean isChecked) {
        // Unchecking removes the key rather than storing false, so the map's size equals the
        // number of checked rows.
        if (isChecked) {
            mDeleteMap.put(_id, true);
        } else {
            mDeleteMap.remove(_id);
        }
        // The listener gets the live map, not a copy.
        if (mCheckChangeListener != null)
            mCheckChangeListener.onChanged(mDeleteMap);
    }

    /**
     * 是否选择了某项
     * 
     * @return
     */
    public boolean hasSelected() {
        // True when at least one id is checked.
        return !(mDeleteMap == null || mDeleteMap.size() == 0
                || mDeleteMap.size() <= 0);
    }

    public void setCheckChangeListener(CheckChangeListener listener) {
        mCheckChangeListener = listener;
    }

    public void setDeleteModeChangeListener(
            DeleteModeChangeListener deleteModeChangeListener) {
        this.mDeleteModeChangeListener = deleteModeChangeListener;
    }

    /**
     * 设置删除模式
     */
    public void setDeleteMode(boolean isDeleteMode) {
        // A switch in either direction clears all selections and redraws so the checkboxes appear
        // or vanish; the listener fires only on a real change.
        if (mDeleteMode != isDeleteMode) {
            mDeleteMode = isDeleteMode;
            mDeleteMap.clear();
            this.notifyDataSetChanged();

            if (mDeleteModeChangeListener != null)
                mDeleteModeChangeListener.onChanged(mDeleteMode);
        }
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    /**
     * 调节信息显示时，各信息显示元素大小叠加的函数。
     */
    public static void addTextSize(int dSize, CursorAdapter adapter) {
        // Shifts all three sizes by dSize, then clamps each to 6..60. For example, date 14 with
        // bodies of 58 and dSize 4 gives 18, 60 and 60. Only the passed adapter is redrawn now;
        // others use the new sizes on their next bind.
        mDateTextSize += dSize;
        mReceivedBodyTextSize += dSize;
        mSentBodyTextSize += dSize;
        mDateTextSize = getValidTextSize(mDateTextSize);
        mReceivedBodyTextSize = getValidTextSize(mReceivedBodyTextSize);
        mSentBodyTextSize = getValidTextSize(mSentBodyTextSize);
        adapter.notifyDataSetChanged();
    }

    public void confirmDelMsgDialog(Context context, final String _id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm_dialog_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setMessage(R.string.confirm_delete_message);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The delete starts on a new thread once the user confirms; the no button
                        // does nothing.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                deleteSingleItem(_id);
                            }
                        }).start();
                    }

                });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * 删除单条信息
     * 
     * @param _id
     */
    private void deleteSingleItem(String _id) {
        // Deletes the row whose _id matches, using the same in (...) clause form as
        // deleteSelected.
        SqliteWrapper.delete(mContext,
                com.caltelix.msg.provider.CaltelixMsg.CONTENT_URI,
                "_id in (" + _id + ")", null);
    }

    /**
     * 删除选择的信息
     */
    public void wantToDeleteSelected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dg_title_delete_selected);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setMessage(R.string.dg_msg_delete_selected);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog shows before the worker starts and is dismissed on the UI
                // thread after it ends. The cast of mContext to Activity there needs the adapter
                // to have been built with an Activity.
                final ProgressDialog progressDialog = CommonLib
                        .createDeletingDialog(mContext);
                progressDialog.show();

                // The copy is needed because setDeleteMode(false) below clears mDeleteMap right
                // after the thread starts.
                final Hashtable<String, Boolean> map = cloneMap(mDeleteMap);
                new Thread(new Runnable() {
                    public void run() {
                        // 执行删除操作
                        deleteSelected(map);

                        // 删除之后取消进度条
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // An exception from dismiss is printed and swallowed, so the
                                    // runnable ends normally.
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
                // Leaves delete mode at once, clearing the selection and hiding checkboxes while
                // the worker may still be deleting.
                setDeleteMode(false);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * 删除选择的信息
     */
    private void deleteSelected(Hashtable<String, Boolean> map) {
        StringBuilder builder = null;
        ArrayList<String> ids = getCheckedIds(map);

        if (ids.size() > 0) {
            // Builds the id list from ArrayList.toString. Ids 12 and 7 give "[12, 7]"; cutting the
            // brackets yields the clause "_id in (12, 7)".
            builder = new StringBuilder(ids.toString());
            builder.deleteCharAt(0);
            builder.setLength(builder.length() - 1);
        }

        // builder stays null when nothing is checked, so no delete is issued.
        if (builder != null) {
            SqliteWrapper.delete(mContext,
                    com.caltelix.msg.provider.CaltelixMsg.CONTENT_URI,
                    "_id in (" + builder.toString() + ")", null);
        }

        // Clears only the copy passed in; the adapter's own map is untouched.
        map.clear();
    }

    public ArrayList<String> getCheckedIds(Hashtable<String, Boolean> map) {
        ArrayList<String> ids = new ArrayList<String>();

        Set<String> items = map.keySet();
        for (String _id : items) {
            ids.add(_id);
        }

        return ids;
    }

    private Hashtable<String, Boolean> cloneMap(
            Hashtable<String, Boolean> hashtable) {
        // Shallow copy sized to the source; keys and Boolean values are shared with it.
        Hashtable<String, Boolean> map = new Hashtable<String, Boolean>(
                hashtable.size());

        Set<Map.Entry<String, Boolean>> entry = hashtable.entrySet();
        for (Map.Entry<String, Boolean> en : entry) {
            map.put(en.getKey(), en.getValue());
        }

        return map;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Picks the layout from the current bubble setting at each inflation.
        return (MessageUtils.isBubbleView(context)) ? mInflater.inflate(
                R.layout.mrbean_message_list_item_bubble, parent, false)
                : mInflater.inflate(R.layout.mrbean_message_list_item,
                        parent, false);
    }

    /**
     * 设置每个对话项的背景本装饰。
     */
    private void setItemBackground(View convertView, boolean isLeft) {
        // Reads the setting live rather than mIsBubbleMode; bindView calls this only when
        // mIsBubbleMode is true.
        if (MessageUtils.isBubbleView(mContext)) {
            LinearLayout mmsLayoutParent = (LinearLayout) convertView
                    .findViewById(R.id.mms_layout_view_parent);
            LinearLayout mmsLayout = (LinearLayout) convertView
                    .findViewById(R.id.mms_layout_bubble);
            // Sent rows get 30 dp of left padding and right gravity; received rows mirror this
            // with 30 dp on the right and left gravity.
            int padding = CommonLib.getPixByDip(30);
            if (!isLeft) {
                mmsLayoutParent.setPadding(padding, 0, 0, 0);
                mmsLayoutParent.setGravity(Gravity.RIGHT);
            } else {
                mmsLayoutParent.setPadding(0, 0, padding, 0);
                mmsLayoutParent.setGravity(Gravity.LEFT);
            }
            ThemeManager.applyBubbleBg(mmsLayout, isLeft);
        } else {
            LinearLayout mmsLayout = (LinearLayout) convertView
                    .findViewById(R.id.mms_layout_bubble);
            ThemeManager.applyListBubbleBg(mmsLayout, isLeft);
        }
    }

    public void selectAll(boolean checked) {
        int count = getCount();

        if (checked) {
            for (int i = 0; i < count; i++) {
                // getItem moves the adapter's cursor to row i and returns it, so each pass reads
                // that row's _id.
                Cursor cursor = (Cursor) getItem(i);
                String _id = cursor
                        .getString(cursor
                                .getColumnIndex("_id"));
                mDeleteMap.put(_id, true);
            }
        } else {
            mDeleteMap.clear();
        }

        // Unchecking clears every id at once; the listener hears of it before the redraw.
        if (mCheckChangeListener != null)
            mCheckChangeListener.onChanged(mDeleteMap);

        this.notifyDataSetChanged();
    }
}
