/*
 * Supplies the rows of the language list from a list of Item objects loaded through
 * LanguageUtils.getData. The list is loaded once in the constructor and reloaded on every
 * notifyDataSetChanged, which swaps in a fresh list before the usual change notification. getView
 * binds a recycled row through a ViewHolder, and shows translator, update time and an uninstall
 * button only for package languages. That button's listener uninstalls the row's value. Item
 * equality and hashing rest on the value alone, while ordering uses the display name.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.language.LanguageUtils;

import java.util.ArrayList;

public class LangListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<Item> mData;

	public LangListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mData = LanguageUtils.getData(mContext);
	}

	@Override
	public synchronized int getCount() {
		return mData.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public synchronized long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views cached in a ViewHolder tag; a recycled row
		// reuses that holder and skips the lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.langlist_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.downLoadView = (TextView) convertView
					.findViewById(R.id.download_tip);
			holder.uninstallButton=(Button) convertView.findViewById(R.id.btn_uninstall);
			holder.updateView=(TextView) convertView.findViewById(R.id.update_time);
			holder.translator=(TextView) convertView.findViewById(R.id.translator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Item item = mData.get(position);
		// Both branches set every optional view's visibility, because a recycled row may still
		// show a previous item's state.
		if (item.mIsPackageLang) {
			holder.nameView.setText(item.mItemName);
			holder.downLoadView.setVisibility(View.GONE);
			holder.uninstallButton.setVisibility(View.VISIBLE);
		
			if (!TextUtils.isEmpty(item.mItemTranslator)) {
				// Builds the text in two steps: the made_by string, then a space and the
				// translator name.
				holder.translator.setText(R.string.made_by);
				holder.translator.setText(holder.translator.getText()
						+ " " + item.mItemTranslator);
				holder.translator.setVisibility(View.VISIBLE);
			} else {
				holder.translator.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(item.mItemUpdateTime)) {
				holder.updateView.setText(item.mItemUpdateTime);
				holder.updateView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the space of the update time, so package rows without one keep
				// the same layout.
				holder.updateView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.nameView.setText(item.mItemName);
			holder.downLoadView.setVisibility(View.GONE);
			holder.uninstallButton.setVisibility(View.GONE);
			holder.translator.setVisibility(View.GONE);
			holder.updateView.setVisibility(View.GONE);
		}
		// The listener is reset on every bind and captures this position's item, so a recycled
		// row's button acts on the item it now shows. It is also set for non-package rows, whose
		// button is hidden.
		holder.uninstallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonLib.uninstallPackage(mContext,item.mItemValue);
				
			}
		});

		return convertView;
	}

	public synchronized void notifyDataSetChanged() {
		// Replaces the whole list before notifying, so views redraw from fresh LanguageUtils data
		// rather than the old list.
		mData = LanguageUtils.getData(mContext);
		super.notifyDataSetChanged();
	}

	/**
	 * One language entry. mItemLang and mItemCountry are not set by the constructor and stay null
	 * until their setters run.
	 */
	public static class Item implements Comparable<Item> {
		String mItemName;
		String mItemValue;
		String mItemLang;
		String mItemCountry;
		String mItemUpdateTime;
		String mItemTranslator;
		boolean mIsPackageLang;
		boolean mIsInstalled;

		public Item(String itemName, String itemValue, boolean isPackage,
				boolean isInstalled,String itemTranslator, String itemUpdateTime) {
			this.mItemName = itemName;
			this.mItemValue = itemValue;
			this.mIsPackageLang = isPackage;
			this.mIsInstalled = isInstalled;
			this.mItemUpdateTime = itemUpdateTime;
			this.mItemTranslator = itemTranslator;
		}

		public void setIsInstalled(boolean installed) {
			this.mIsInstalled = installed;
		}

		public String getItemLang() {
			return mItemLang;
		}

		public void setItemLang(String itemLang) {
			this.mItemLang = itemLang;
		}
		
		public String getItemCountry() {
			return mItemCountry;
		}

		public void setItemCountry(String itemCountry) {
			this.mItemCountry = itemCountry;
		}

		public String getItemValue() {
			return mItemValue;
		}

		public void setItemName(String itemName) {
			this.mItemName = itemName;
		}
		
		public void setItemUpdateTime(String itemUpdateTime) {
			this.mItemUpdateTime = itemUpdateTime;
		}
		
		public void setItemTranslator(String itemTranslator){
			this.mItemTranslator = itemTranslator;
		}
		
		@Override
		public int compareTo(Item another) {
			// Orders by display name with String.compareTo, which is case-sensitive; a null name
			// on either side throws.
			return this.mItemName.compareTo(another.mItemName);
		}

		@Override
		public int hashCode() {
			// Hash uses only mItemValue, matching equals: 31 plus the value's hash, or 31 when the
			// value is null.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mItemValue == null) ? 0 : mItemValue.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Item other = (Item) obj;
			// Two items are equal when their values are equal or both null, whatever their names
			// or flags.
			if (mItemValue == null) {
				if (other.mItemValue != null)
					return false;
			} else if (!mItemValue.equals(other.mItemValue))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "Item [mItemName=" + mItemName + ", mItemValue="
					+ mItemValue + ", mItemLang=" + mItemLang
					+ ", mItemCountry=" + mItemCountry
					+ ", mIsPackageLang=" + mIsPackageLang + ", mIsInstalled="
					+ mIsInstalled + "]";
		}

	}

	static class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView downLoadView;
		TextView updateView;
		Button uninstallButton;
		TextView translator;
	}
}
