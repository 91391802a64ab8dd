/*
 * Keeps each part handed to the setters in fields and builds views from them only in onCreate,
 * which the dialog runs when it is first shown, so parts set later do not reach the screen.
 * onCreate fills R.layout.alert_dialog panel by panel, hides any panel left without content, then
 * picks backgrounds by which panels remain. Buttons sit in three slots, 0 positive, 1 negative and
 * 2 neutral, shared by the dialog, its Builder and the button ids. The Builder gathers the same
 * parts and copies every one of them, null or not, into a new dialog in create.
 */
package com.caltelix.msg.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * The app's own alert dialog: title with icon, message, a list or a custom view, and up to three
 * buttons, laid out by R.layout.alert_dialog and painted with the panel backgrounds of the
 * AlertDialog styleable, so it looks the same on every device. A button or list click calls its
 * listener and then dismisses the dialog.
 */
public class AlertDialog extends Dialog implements DialogInterface {

	private CharSequence mTitle;
	private Drawable mIcon;
	private CharSequence mMessage;
	private View mView;
	private ListAdapter mAdapter;
	private DialogInterface.OnClickListener mAdapterListener;
	private CharSequence[] mButtonText = new CharSequence[3];
	private DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];

	/**
	 * Protected, so code outside this package and its subclasses gets a dialog through Builder;
	 * the ThemeDialogAlert style sets the window's look.
	 */
	protected AlertDialog(Context context) {
		super(context, R.style.ThemeDialogAlert);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Kept for onCreate, which shows mTitle in the layout's own title view; the super call
		// sets the window title, which FEATURE_NO_TITLE keeps off screen.
		mTitle = title;
		super.setTitle(title);
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setMessage(CharSequence message) {
		mMessage = message;
	}

	/**
	 * Sets the view shown under the title; it must be set before the dialog is first shown.
	 */
	public void setView(View view) {
		mView = view;
	}

	/**
	 * which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
	 */
	public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
		// The text decides whether the button appears, so a listener stored with null text is
		// never reachable.
		int slot = slotOf(which);
		mButtonText[slot] = text;
		mButtonListener[slot] = listener;
	}

	public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
		mAdapter = adapter;
		mAdapterListener = listener;
	}

	private static final int[] BUTTON_IDS = { R.id.button1, R.id.button2, R.id.button3 };

	/** Slot 0 positive, 1 negative, 2 neutral, the order of button1..button3. */
	private static int slotOf(int which) {
		// Any which other than BUTTON_NEGATIVE or BUTTON_NEUTRAL is stored in slot 0, the positive
		// button.
		switch (which) {
		case BUTTON_NEGATIVE:
			return 1;
		case BUTTON_NEUTRAL:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Maps a slot back to its DialogInterface constant: create passes BUTTON_WHICH[i] so that
	 * slotOf returns i, and a click reports this value as which.
	 */
	private static final int[] BUTTON_WHICH = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the window refuses feature requests once
		// content is set; the layout's topPanel takes the place of the system title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);

		// isEmpty treats null and "" alike, so an untitled dialog loses the whole top panel, icon
		// included, even when an icon was set.
		boolean hasTitle = !TextUtils.isEmpty(mTitle);
		View topPanel = findViewById(R.id.topPanel);
		if (hasTitle) {
			((TextView) findViewById(R.id.alertTitle)).setText(mTitle);
			ImageView icon = (ImageView) findViewById(R.id.icon);
			if (mIcon != null) {
				icon.setImageDrawable(mIcon);
			} else {
				icon.setVisibility(View.GONE);
			}
		} else {
			topPanel.setVisibility(View.GONE);
		}

		View contentPanel = findViewById(R.id.contentPanel);
		TextView message = (TextView) findViewById(R.id.message);
		// Unlike the title, a message that is empty but not null keeps its view visible.
		if (mMessage != null) {
			message.setText(mMessage);
		} else {
			message.setVisibility(View.GONE);
		}
		if (mAdapter != null) {
			// Inflated with contentPanel as the parent only for layout parameters, then appended
			// to contentPanel by addView.
			ListView list = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.select_dialog,
					(ViewGroup) contentPanel, false);
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mAdapterListener != null) {
						// The listener gets the clicked position as which, and the dialog then
						// closes whatever the listener did.
						mAdapterListener.onClick(AlertDialog.this, position);
					}
					dismiss();
				}
			});
			((ViewGroup) contentPanel).addView(list);
		} else if (mMessage == null) {
			// contentPanel is hidden only when there is neither a list nor a message.
			contentPanel.setVisibility(View.GONE);
		}

		View customPanel = findViewById(R.id.customPanel);
		if (mView != null) {
			((FrameLayout) findViewById(R.id.custom)).addView(mView);
		} else {
			customPanel.setVisibility(View.GONE);
		}

		boolean hasButtons = false;
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			Button button = (Button) findViewById(BUTTON_IDS[i]);
			// A null text hides the button; hasButtons stays false only when all three texts are
			// null, and then the whole button panel is hidden.
			if (mButtonText[i] == null) {
				button.setVisibility(View.GONE);
				continue;
			}
			hasButtons = true;
			button.setText(mButtonText[i]);
			// Copied into a final local so that each click listener keeps its own slot.
			final int slot = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mButtonListener[slot] != null) {
						mButtonListener[slot].onClick(AlertDialog.this, BUTTON_WHICH[slot]);
					}
					// Dismissed after the listener returns, so the listener still runs while the
					// dialog is showing.
					dismiss();
				}
			});
		}
		View buttonPanel = findViewById(R.id.buttonPanel);
		if (!hasButtons) {
			buttonPanel.setVisibility(View.GONE);
		}

		// The panels take the app's backgrounds: dark top and middle, a medium bottom for the
		// buttons, and the full one when a panel stands alone.
		TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, 0,
				R.style.AlertDialogPanels);
		// Alone means only the content or custom view remains. For example, a message with no
		// title and no buttons gets fullDark instead of centerDark. The drawables are read from
		// the AlertDialogPanels style.
		boolean alone = !hasTitle && !hasButtons;
		topPanel.setBackgroundDrawable(a.getDrawable(R.styleable.AlertDialog_topDark));
		Drawable center = a.getDrawable(alone ? R.styleable.AlertDialog_fullDark
				: R.styleable.AlertDialog_centerDark);
		contentPanel.setBackgroundDrawable(center);
		// The custom panel follows the same alone rule as the content panel and reads its own
		// drawable from the array.
		customPanel.setBackgroundDrawable(a.getDrawable(alone ? R.styleable.AlertDialog_fullDark
				: R.styleable.AlertDialog_centerDark));
		buttonPanel.setBackgroundDrawable(a.getDrawable(R.styleable.AlertDialog_bottomMedium));
		a.recycle();
	}

	/**
	 * Collects the parts of an AlertDialog; every setter returns the builder.
	 */
	public static class Builder {
		private Context mContext;
		private CharSequence mTitle;
		private Drawable mIcon;
		private CharSequence mMessage;
		private View mView;
		private ListAdapter mAdapter;
		private DialogInterface.OnClickListener mAdapterListener;
		private CharSequence[] mButtonText = new CharSequence[3];
		private DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
		/**
		 * Cancelable unless told otherwise; create passes this flag to setCancelable.
		 */
		private boolean mCancelable = true;
		private DialogInterface.OnKeyListener mOnKeyListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleId) {
			// getText keeps any styling that the string resource holds.
			return setTitle(mContext.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			// Resolved at once, so the drawable is loaded when the builder is filled, not when the
			// dialog opens.
			return setIcon(mContext.getResources().getDrawable(iconId));
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			// Builder slots use the dialog's numbering, and create turns them back into which
			// values through BUTTON_WHICH.
			return setButton(0, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setNeutralButton(mContext.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(2, text, listener);
		}

		private Builder setButton(int slot, CharSequence text, DialogInterface.OnClickListener listener) {
			mButtonText[slot] = text;
			mButtonListener[slot] = listener;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
			mAdapter = adapter;
			mAdapterListener = listener;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
			mOnKeyListener = onKeyListener;
			return this;
		}

		public AlertDialog create() {
			// Each call makes a new dialog from the builder's current parts; null parts are passed
			// on as null, and onCreate hides their panels.
			AlertDialog dialog = new AlertDialog(mContext);
			dialog.setTitle(mTitle);
			dialog.setIcon(mIcon);
			dialog.setMessage(mMessage);
			dialog.setView(mView);
			dialog.setAdapter(mAdapter, mAdapterListener);
			for (int i = 0; i < 3; i++) {
				dialog.setButton(BUTTON_WHICH[i], mButtonText[i], mButtonListener[i]);
			}
			dialog.setCancelable(mCancelable);
			dialog.setOnKeyListener(mOnKeyListener);
			return dialog;
		}

		/**
		 * create then show, so onCreate builds the views right away; each call opens another
		 * dialog.
		 */
		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
