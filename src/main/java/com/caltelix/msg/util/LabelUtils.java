/*
 * Creates, renames and deletes user labels (rows with type 2) in the Label provider through
 * SqliteWrapper, and opens the message list for a label. Also packs and unpacks backtick-separated
 * "labelname`name`box" strings.
 */
package com.caltelix.msg.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.caltelix.msg.provider.Label;
import com.caltelix.msg.ui.LabelMessageListActivity;

public class LabelUtils {

	/**
	 * The type=2 selection removes only user labels; an id belonging to another type deletes
	 * nothing and returns false.
	 */
	public static boolean deleteUserLabel(Context context,long labelId) {
		Uri deleteUri = ContentUris.withAppendedId(Label.CONTENT_URI, labelId);
		int delnum = SqliteWrapper.delete(context, deleteUri,
				"type=2", null);
		return delnum > 0;
	}

	/**
	 * Expects the packed form, not a bare name: "labelname`Work`1" stores "Work". The new id is
	 * the current maximum user label id plus one.
	 */
	public static int creatUserLable(Context context, String labelName) {
		labelName = getSpecialSmsLabelName(labelName);
		long id = Label.getMaxUserLabelId(context) + 1;
		ContentValues cv = new ContentValues(3);
		cv.put("_id", id);
		cv.put("type", 2);
		cv.put("name", labelName);
		SqliteWrapper.insert(context, Label.CONTENT_URI, cv);
		return (int) id;
	}

	/**
	 * Unlike creatUserLable, this stores labelName unchanged and returns the inserted row's Uri.
	 */
	public static Uri insertUserLable(Context context, String labelName) {
		long id = Label.getMaxUserLabelId(context) + 1;
		ContentValues cv = new ContentValues(3);
		cv.put("_id", id);
		cv.put("type", 2);
		cv.put("name", labelName);
		return SqliteWrapper.insert(context, Label.CONTENT_URI, cv);
	}

	public static boolean updateUserLabel(Context context, long labelId,
			String labelName) {
		ContentValues cv = new ContentValues(1);
		cv.put("name", labelName);
		Uri uri = ContentUris.withAppendedId(Label.CONTENT_URI, labelId);
		int updateNum = SqliteWrapper.update(context, uri, cv, "_id="
				+ labelId, null);

		return updateNum > 0;
	}

	public static void startMessageList(Context context, long labelId) {
		Intent intent = new Intent(context, LabelMessageListActivity.class);
		intent.putExtra("com.caltelix.msg.LABEL_ID", labelId);
		context.startActivity(intent);
	}

	public static int getSpecialSmsType(String type) {
		// Index 2 holds the message box, so "labelname`Work`1" gives 1; fewer than three fields
		// throws.
		String[] typeArray = type.split("`");
		return Integer.parseInt(typeArray[2]);
	}

	public static String getSpecialSmsLabelName(String type) {
		String[] typeArray = type.split("`");
		return typeArray[1];
	}

	public static String getSpecialLabel(String labelName, int messageBox) {
		return "labelname`" + labelName + "`" + messageBox;
	}
}
