/*
 * A bottom-anchored picker panel: a row of tab buttons switches between the app's own smiley grid
 * and five emoji categories, and the chosen content is shown as grid pages inside a ScrollLayout
 * with a row of page dots above it. The chosen tab is stored only as the selected state of the
 * bottom panel's buttons, so setBtnSelected must run before initSmiley or initEmojiViews. Later,
 * getSelectedBtnId decides how grid taps and getExpressionText read a cell. onFinishInflate finds
 * the views, wires the listeners and opens the smiley tab, and callers supply the delete and
 * grid-click listeners through the setters.
 */
package com.caltelix.msg.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.emoji.EmojiUtils;
import com.caltelix.msg.ui.MessageUtils;

import java.util.ArrayList;

public class SmileyRelativeLayout extends RelativeLayout {

	private Context mContext = null;
	/**
	 * Set once by each constructor, so installing the plugin takes effect only for a newly built
	 * view; while false, initEmojiViews shows an install prompt instead of grids.
	 */
	private boolean mIsInstalledEmoji = false;
	ArrayList<EmojiUtils.IconPropertie> mHistoryList = new ArrayList<EmojiUtils.IconPropertie>();
	
	ImageButton mBtnBack;
	ImageButton mBtnRecent, mBtnSmiley;
	ImageButton mBtnSmile, mBtnFlower, mBtnRinger, mBtnCar, mBtnSymbol;

	ScrollLayout mScrollLayout;
	LinearLayout mIndicatorPanel;
	
	private BaseAdapter mGridAdapter;

	/**
	 * Marks the smiley tab selected before rebuilding the grid, so later grid taps and
	 * getExpressionText take the smiley branch.
	 */
	OnClickListener smileyListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnSmiley.getId());
			initSmiley();
		}
	};
	
	/**
	 * Only changes the selection without rebuilding content; the button itself is hidden in
	 * onFinishInflate.
	 */
	OnClickListener recentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnRecent.getId());
		}
	};
	
	/**
	 * The five category listeners differ only in which button they select; initEmojiViews reads
	 * that selection to pick the category, so the select call must come first.
	 */
	private OnClickListener smileListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnSmile.getId());
			initEmojiViews();
		}
	};

	private OnClickListener flowerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnFlower.getId());
			initEmojiViews();
		}
	};
	
	private OnClickListener ringerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnRinger.getId());
			initEmojiViews();
		}
	};
	
	private OnClickListener carListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnCar.getId());
			initEmojiViews();
		}
	};
	
	private OnClickListener symbolListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setBtnSelected(mBtnSymbol.getId());
			initEmojiViews();
		}
	};
	
	/**
	 * Null until setDeleteListener is called; backListener forwards the back button's click to it
	 * and does nothing while it is null.
	 */
	private OnClickListener mDeleteListener = null;
	public OnClickListener backListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(mDeleteListener != null)
				mDeleteListener.onClick(v);
		}
	};
	
	/**
	 * Receives the tapped cell view; for emoji cells the view's tag is set to the emoji code
	 * first, and smiley cells are passed as they are.
	 */
	private OnClickListener mGridClickListener = null;
	
	private AdapterView.OnItemClickListener gridCliclListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Only the emoji branch looks up the item, because only there is the adapter a
        	// GridAdapter holding IconPropertie items; the tag is written only when a listener is
        	// set.
        	if(getSelectedBtnId() == mBtnSmiley.getId()){
        		if(mGridClickListener != null) {
        			mGridClickListener.onClick(view);
            	}
        	} else {
        		EmojiUtils.IconPropertie prop = (EmojiUtils.IconPropertie)parent.getAdapter().getItem(position);
        		
                if(mGridClickListener != null) {
                	String code = prop.getCode();
            		view.setTag(code);
            		mGridClickListener.onClick(view);
            	}
        	}
        }
	};

	/**
	 * All three constructors do the same setup; the child views are looked up later in
	 * onFinishInflate, so the tabs only work when this view is inflated from a layout containing
	 * those ids.
	 */
	public SmileyRelativeLayout(Context context) {
		super(context);

		mContext = context;
		mIsInstalledEmoji = isEmojiPkgInstalled();
	}

	public SmileyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mIsInstalledEmoji = isEmojiPkgInstalled();
	}

	public SmileyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		mIsInstalledEmoji = isEmojiPkgInstalled();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The bottom panel is 32dp tall in landscape and 45dp otherwise, converted to pixels by
		// CommonLib.getPixByDip; the params are replaced whole, so ALIGN_PARENT_BOTTOM must be
		// added again each time.
		View panel = findViewById(R.id.bottom_panel);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int height = CommonLib.getPixByDip(32);
			LayoutParams params1 = new LayoutParams(LayoutParams.FILL_PARENT, height);
			params1.addRule(ALIGN_PARENT_BOTTOM);
			panel.setLayoutParams(params1);
		} else {
			int height = CommonLib.getPixByDip(45);
			LayoutParams params1 = new LayoutParams(LayoutParams.FILL_PARENT, height);
			params1.addRule(ALIGN_PARENT_BOTTOM);
			panel.setLayoutParams(params1);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Each lookup must find its id, because a null button makes the listener registration
		// below throw.
		mScrollLayout = (ScrollLayout)findViewById(R.id.scroll);
		mIndicatorPanel = (LinearLayout)findViewById(R.id.top_panel);
		
		//init button
		mBtnSmiley = (ImageButton) findViewById(R.id.btnSmiley);
		mBtnRecent = (ImageButton) findViewById(R.id.btnRecent);
		mBtnSmile = (ImageButton) findViewById(R.id.btnSmile);
		mBtnFlower = (ImageButton) findViewById(R.id.btnFlower);
		mBtnRinger = (ImageButton) findViewById(R.id.btnRinger);
		mBtnCar = (ImageButton) findViewById(R.id.btnCar);
		mBtnSymbol = (ImageButton) findViewById(R.id.btnSymbol);
		mBtnBack= (ImageButton) findViewById(R.id.smile_typebutton_delete);
		
		//register listener
		mBtnSmiley.setOnClickListener(smileyListener);
		mBtnRecent.setOnClickListener(recentListener);
		mBtnSmile.setOnClickListener(smileListener);
		mBtnFlower.setOnClickListener(flowerListener);
		mBtnRinger.setOnClickListener(ringerListener);
		mBtnCar.setOnClickListener(carListener);
		mBtnSymbol.setOnClickListener(symbolListener);
		mBtnBack.setOnClickListener(backListener);
		
		// The recent tab is hidden but keeps its listener.
		mBtnRecent.setVisibility(View.GONE);
		// Opens the panel on the smiley tab with its grid already shown.
		initView();
	}

	/**
	 * Walks every child of the bottom panel, selecting only the one whose id matches; each child
	 * is cast to ImageButton, so the panel must hold only ImageButtons, and an id matching no
	 * child clears them all.
	 */
	private void setBtnSelected(int selectBtnId) {
		LinearLayout panel = (LinearLayout) findViewById(R.id.bottom_panel);
		int count = panel.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageButton imageBtn = (ImageButton) panel.getChildAt(i);

			if (selectBtnId == imageBtn.getId()) {
				imageBtn.setSelected(true);
			} else {
				imageBtn.setSelected(false);
			}
		}
	}
	
	/**
	 * Returns the id of the first selected child, or -1 when none is selected; with setBtnSelected
	 * in use, at most one child is selected.
	 */
	private int getSelectedBtnId() {
		LinearLayout panel = (LinearLayout) findViewById(R.id.bottom_panel);
		int count = panel.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageButton imageBtn = (ImageButton) panel.getChildAt(i);

			if (imageBtn.isSelected()) {
				return imageBtn.getId();
			}
		}
		
		return -1;
	}

	private void initView() {
		// init button status
		setBtnSelected(mBtnSmiley.getId());

		// init some viewes
		initSmiley();
	}

	/**
	 * Rebuilds the smiley grid only while the smiley tab is selected, leaving emoji pages
	 * untouched; the null check covers calls made before onFinishInflate.
	 */
	public void resetSmileyView() {
		if(mBtnSmiley != null && mBtnSmiley.getId() == getSelectedBtnId()){
			setBtnSelected(mBtnSmiley.getId());
			initSmiley();
		}
	}

	public void setDeleteListener(OnClickListener oncl) {
		mDeleteListener = oncl;
	}

	public void setGridClickListener(OnClickListener oncl) {
		mGridClickListener = oncl;
	}
	
	/**
	 * Each call inflates a fresh GridView and attaches the shared item handler, so taps on every
	 * page go through gridCliclListener.
	 */
	private GridView getGridView() {
		GridView grid = (GridView) inflate(getContext(), R.layout.grid_view, null);
		grid.setOnItemClickListener(gridCliclListener);
		
		return grid;
	}
	
	/**
	 * mGridAdapter is assigned by initSmiley, so this refreshes the smiley grid only, not the
	 * emoji pages, which have their own adapters.
	 */
	public void setAdapterNotifyDateChange() {
		mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the smiley adapter as a single page, hides the dots while keeping their space, drops
	 * any emoji pages and scrolls back to the first page.
	 */
	private void initSmiley() {
		GridView grid = getGridView();
		mGridAdapter = MessageUtils.getSmileyGridAdapter(mContext);
		grid.setAdapter(mGridAdapter);
		
		mIndicatorPanel.setVisibility(View.INVISIBLE);
		mScrollLayout.removeAllViews();
		mScrollLayout.addView(grid);
		mScrollLayout.snapToWidthPosition(0, 0);
	}

	/**
	 * Turns a cell's tag code into insertable text, using the smiley mapping while the smiley tab
	 * is selected and the emoji mapping otherwise, so it must be called while the tab that
	 * produced the code is still selected.
	 */
	public CharSequence getExpressionText(CharSequence tagCode) {
		CharSequence code = "";

		if(getSelectedBtnId() == mBtnSmiley.getId()) {
			code = MessageUtils.getSmileText(tagCode);
		} else {
			code = EmojiUtils.getEmojiText(mContext, tagCode);
		}

		return code;
	}

	private boolean isEmojiPkgInstalled() {
		return CommonLib.isPackageInstalled(getContext(), "com.caltelix.msg.plugin.emoji");
	}

	/**
	 * Builds a full-size centered prompt; tapping it asks for confirmation and then opens the
	 * plugin's app detail page through CommonLib. The text size is 25 raw pixels, so it does not
	 * scale with screen density.
	 */
	private View getNoEmojiView() {
		TextView tv = new TextView(mContext);
		tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tv.setGravity(Gravity.CENTER);
		tv.setText(R.string.click_for_emoji_plugin);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f);

		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.confirm_download_emoji_title);
				builder.setMessage(R.string.confirm_download_emoji);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonLib.startViewAppDetail(mContext, "com.caltelix.msg.plugin.emoji");
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
			}
		});

		return tv;
	}
	
	/**
	 * The dots are made visible first. Without the plugin, the dots are cleared and a single
	 * prompt page replaces the grids; otherwise the selected tab picks the category.
	 */
	private void initEmojiViews() {
		mIndicatorPanel.setVisibility(View.VISIBLE);
		
		if (!mIsInstalledEmoji) {
			mIndicatorPanel.removeAllViews();
			mScrollLayout.removeAllViews();
			mScrollLayout.addView(getNoEmojiView());
			mScrollLayout.snapToWidthPosition(0, 0);
		} else {
			setCurrentEmojiGird(getSelectedBtnId());
		}
	}

	/**
	 * Maps the tab id to a category key passed to EmojiUtils; an id matching no tab falls back to
	 * "SIMLE", the same key as the smile tab. An exception while reading the arrays is printed and
	 * leaves the scroll area as it was.
	 */
	private void setCurrentEmojiGird(int emojiBtnId) {
		String curType = "SIMLE";

		if (emojiBtnId == mBtnSmile.getId()) {
			curType = "SIMLE";
		} else if (emojiBtnId == mBtnFlower.getId()) {
			curType = "FLOWER";
		} else if (emojiBtnId == mBtnRinger.getId()) {
			curType = "RINGER";
		} else if (emojiBtnId == mBtnCar.getId()) {
			curType = "CAR";
		} else if (emojiBtnId == mBtnSymbol.getId()) {
			curType = "SYMBOL";
		}

		try {
			int[] currentEmojiId = EmojiUtils.getEmojiResIdArrayByType(mContext, curType);
			CharSequence[] currentEmojiCode = EmojiUtils.getEmojiCodeArrayByType(mContext, curType);
			
			setEmojiFullAdapter(currentEmojiId, currentEmojiCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Splits the parallel id and code arrays into pages of 21 icons, one GridView each. The page
	 * count is a ceiling division: 50 icons give 50/21 = 2 full pages plus one for the remainder,
	 * so pages of 21, 21 and 8. The code array must be at least as long as the id array.
	 */
	private void setEmojiFullAdapter(int[] currentEmojiId, CharSequence[] currentEmojiCode) {
		mScrollLayout.removeAllViews();
		
		int ALL_IDS_SIZE = currentEmojiId.length;
		int ITEM_ICON_IN_PAGE_SIZE = 21;
		int TABPAGE_SIZE = ALL_IDS_SIZE / ITEM_ICON_IN_PAGE_SIZE;

		if (ALL_IDS_SIZE % ITEM_ICON_IN_PAGE_SIZE != 0) {
			TABPAGE_SIZE++;
		}
		
		for (int i = 0; i < TABPAGE_SIZE; i++) {
			ArrayList<EmojiUtils.IconPropertie> idListAll = new ArrayList<EmojiUtils.IconPropertie>();
			
			for (int j = 0; j < ITEM_ICON_IN_PAGE_SIZE; j++) {

				// Ends the last page once the running index j + i*21 passes the final icon; with
				// 50 icons, the third page (i = 2) stops at j = 8.
				if ((j + i * ITEM_ICON_IN_PAGE_SIZE) >= ALL_IDS_SIZE) {
					break;
				}
				
				int iconId = currentEmojiId[j + i * ITEM_ICON_IN_PAGE_SIZE];

				String singleCode = currentEmojiCode[j + i * ITEM_ICON_IN_PAGE_SIZE].toString();
				
				EmojiUtils.IconPropertie iconProp = new EmojiUtils.IconPropertie();
				iconProp.setResId(iconId);
				iconProp.setCode(singleCode);
				idListAll.add(iconProp);
			}
			
			// With zero icons TABPAGE_SIZE is 0, so no page is added and the dot row ends up
			// empty.
			if (idListAll != null && idListAll.size() > 0) {
				GridView grid = getGridView();
				grid.setAdapter(new GridAdapter(mContext, idListAll));
				mScrollLayout.addView(grid);
			}
		}
		
		// Returns to the first page before the dots are rebuilt with their first dot selected; the
		// listener then keeps the highlighted dot in step with the page shown as the user swipes.
		mScrollLayout.snapToWidthPosition(0, 0);
		resetIndicator();
		mScrollLayout.setScrollListener(new ScrollLayout.ScrollListener() {
			@Override
			public void changed(int which) {
				setSelectedIndicator(which);
			}
		});
	}
	
	/**
	 * Adds one dot per page in the scroll layout, with a 5dp margin on every side, and preselects
	 * the first dot to match page 0; it counts the pages, so it must run after they are added.
	 */
	private void resetIndicator() {
		mIndicatorPanel.removeAllViews();
		int screen = mScrollLayout.getChildCount();
		
		for(int i = 0; i < screen; i++){
			ImageView indView = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int mar = CommonLib.getPixByDip(5);
			params.setMargins(mar, mar, mar, mar);
			indView.setLayoutParams(params);
			indView.setBackgroundResource(R.drawable.btn_indicator);
			if(i == 0)
				indView.setSelected(true);
			mIndicatorPanel.addView(indView);
		}
	}
	
	/**
	 * Selects only the dot at curScreen; an index outside 0 to count-1 clears every dot.
	 */
	private void setSelectedIndicator(int curScreen) {
		int chindren = mIndicatorPanel.getChildCount();
		View v;
		for(int i = 0; i < chindren; i++){
			v = mIndicatorPanel.getChildAt(i);
			if(i == curScreen) {
				v.setSelected(true);
			} else {
				v.setSelected(false);
			}
		}
	}
	
	/**
	 * Serves one page's icons; the items are the IconPropertie objects whose codes
	 * gridCliclListener reads, and each item id is simply its position.
	 */
	class GridAdapter extends BaseAdapter {
		Context mContext;
		
		ArrayList<EmojiUtils.IconPropertie> idListAll = new ArrayList<EmojiUtils.IconPropertie>();
		public GridAdapter(Context context, ArrayList<EmojiUtils.IconPropertie> idListAll2) {
			super();
			
			mContext = context;
			idListAll = idListAll2;
		}

		@Override
		public int getCount() {
			return idListAll.size();
		}

		@Override
		public Object getItem(int position) {
			return idListAll.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled ImageView when given one, otherwise creates a centered, unscaled one.
		 * The resource id belongs to the plugin package, so the drawable is read through that
		 * package's context. If this fails, the error is printed and the cell keeps whatever image
		 * it already had.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;

			if (convertView == null) {
				i = new ImageView(mContext);
				i.setAdjustViewBounds(false);
				i.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				i = (ImageView)convertView;
			}
			
			try {
				// icons are loaded from the emoji plugin package's resources
				Context ctx = mContext.createPackageContext("com.caltelix.msg.plugin.emoji", Context.CONTEXT_IGNORE_SECURITY);
				i.setImageDrawable(ctx.getResources().getDrawable(idListAll.get(position).getResId()));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			return i;
		}
	}
}
