package com.caltelix.msg.security;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

/**
 * The pattern view of the lock screens: the nine buttons inside a layout's grid, taken row by row
 * as cells 0 to 8. Touching cells in turn builds the pattern (LockPatternUtils' digit string); a
 * cell counts once. When the visible-pattern setting is on, each touched cell shows its place in
 * the pattern.
 */
class LockPatternGrid implements View.OnClickListener {
	private final ArrayList<Button> mCells = new ArrayList<Button>();
	private final StringBuilder mPattern = new StringBuilder();
	private final boolean mVisible;
	private final boolean mTactile;

	LockPatternGrid(ViewGroup grid, boolean visible, boolean tactile) {
		mVisible = visible;
		mTactile = tactile;
		collectCells(grid);
		// The tag is the cell's index in collection order, and onClick turns it into the cell's
		// digit. For example, the sixth button found gets tag 5 and digit '5'.
		for (int i = 0; i < mCells.size(); i++) {
			mCells.get(i).setTag(Integer.valueOf(i));
			mCells.get(i).setOnClickListener(this);
		}
	}

	/**
	 * The search is depth-first in child order, so the layout's button order fixes the cell
	 * numbers. Every Button inside the grid counts as a cell.
	 */
	private void collectCells(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				mCells.add((Button) child);
			} else if (child instanceof ViewGroup) {
				collectCells((ViewGroup) child);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A tag of 0 to 8 becomes the character '0' to '8'.
		char cell = (char) ('0' + ((Integer) v.getTag()).intValue());
		// A cell already in the pattern is ignored, so each digit appears at most once.
		if (mPattern.indexOf(String.valueOf(cell)) >= 0) {
			return;
		}
		mPattern.append(cell);
		if (mTactile) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if (mVisible) {
			// The number shown is the cell's place in the pattern. For example, the third cell
			// touched shows "3".
			v.setSelected(true);
			((Button) v).setText(String.valueOf(mPattern.length()));
		}
	}

	String getPattern() {
		return mPattern.toString();
	}

	void clear() {
		// Empties both the drawing and the visible marks, ready for a new drawing.
		mPattern.setLength(0);
		for (Button cell : mCells) {
			cell.setSelected(false);
			cell.setText("");
		}
	}
}
