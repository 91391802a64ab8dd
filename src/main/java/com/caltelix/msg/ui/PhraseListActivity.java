/*
 * Lists saved phrases for editing or, when started with request_result "true", lets the user pick
 * one and returns its content. New and edited text passes through a single dialog, showEditDialog,
 * which hands it to the adapter to insert or update. A long press opens a modify or delete menu.
 * Options come from a TabMenu popup, and batch deletion uses the base class's delete mode. Several
 * handlers move the adapter's cursor to the chosen row first, because getContent reads from the
 * adapter's current row.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.widget.TabMenu;

public class PhraseListActivity extends BaseDeleteListActivity {

	private static final int MENU_MODIFY_PHRASE = 51;
	private static final int MENU_DELETE_SINGLE = 52;

	private PhraseListAdapter mPhraseAdapter;
	private boolean mForResult = false;
	private TabMenu mTabMenu;
	private LinearLayout mPhraselistAdLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phrase_list_screen);

		mPhraseAdapter = new PhraseListAdapter(this);
		setListAdapter(mPhraseAdapter);

		DeleteListView deleteListView = (DeleteListView) this.getListView();
		// 设置列表长按事件的菜单
		deleteListView.setOnCreateContextMenuListener(mContextMenuListener);
		// Fling deletes on the list are passed to the adapter.
		deleteListView.setFlingDeleteListener(mPhraseAdapter);

		// 判断是否有效请求并返回数据
		String operate = getIntent().getStringExtra("request_result");
		// Only the exact string "true" turns on return mode, and the title then asks the user to
		// tap a phrase.
		mForResult = operate != null && operate.equals("true");

		this.setTitle(mForResult ? R.string.click_to_select
				: R.string.phrase_title);

		View leftView = MessageUtils.getTitleMenuNew(
				PhraseListActivity.this, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An id of -1 with create true opens an empty dialog for a new phrase.
						showEditDialog(-1, true);
					}
				});
		this.setLeftTitleView(leftView);

		View rightView = MessageUtils
				.getTitleMenuEmpty(PhraseListActivity.this);
		this.addRightTitleView(rightView, false);

		this.setIsRightTitleEmpty(true);

		// With the pro key installed a different tab menu resource is used, and the ad layout
		// below is hidden.
		if (MmsApp.IS_PRO_KEY_INSTALLED) {
			mTabMenu = new TabMenu(this, R.menu.tabmenu_phrase_list_pro);
		} else {
			mTabMenu = new TabMenu(this, R.menu.tabmenu_phrase_list);
		}
		mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int id) {
				// Routes tab clicks to the int overload below, not the MenuItem form.
				PhraseListActivity.this.onOptionsItemSelected(id);
			}
		});

		this.setMoveButtonVisible(false);
		mPhraselistAdLayout = (LinearLayout) findViewById(R.id.phrase_list_ad_layout);
		// 是否安装有pro key？
		if (MmsApp.IS_PRO_KEY_INSTALLED) {
			mPhraselistAdLayout.setVisibility(View.GONE);
		} else {
			mPhraselistAdLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The placeholder item keeps the options menu non-empty; what the user sees is the TabMenu
		// popup toggled in onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (mTabMenu != null) {
			if (mTabMenu.isShowing()) {
				mTabMenu.dismiss();
			} else {
				mTabMenu.showAtLocation(this.getListView(), Gravity.BOTTOM, 0,
						0);
			}

			// 设置菜单使用状态
			if (mPhraseAdapter != null && mPhraseAdapter.getCount() > 0) {
				// Batch mode is offered only when at least one phrase exists.
				mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, true);
			} else {
				mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, false);
			}
		}
		// Returning false keeps the system menu from showing.
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mPhraseAdapter != null) {
			// Pairs with onStop: adapter content listening is off while stopped and turned on
			// again after a restart.
			mPhraseAdapter.enabledContentChangedListener(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPhraseAdapter != null) {
			mPhraseAdapter.enabledContentChangedListener(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Moves the adapter cursor to the long-pressed item before reading it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor c = mPhraseAdapter.getCursor();
		// Header rows are subtracted so the list position maps to a cursor row, while info.id
		// picks the phrase to edit or delete.
		c.moveToPosition(info.position - getListView().getHeaderViewsCount());
		final long id = info.id;
		switch (item.getItemId()) {
		case MENU_MODIFY_PHRASE:
			showEditDialog(id, false);
			break;
		case MENU_DELETE_SINGLE:
			mPhraseAdapter.confirmDeletePhraseDialog(id);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(int itemId) {

		switch (itemId) {
		case R.id.menu_batch_mode:
			this.setDeleteMode(true);
			break;
		case R.id.menu_to_new:
			showEditDialog(-1, true);
			break;
		case R.id.menu_checkupdate:
			XmppClientService.startCheckNewVersion(this);
			break;
		default:
			break;
		}
		return true;
	}

	// 上下文菜单
	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			Cursor cursor = mPhraseAdapter.getCursor();
			String content = cursor.getString(cursor
					.getColumnIndex("content"));
			menu.setHeaderTitle(content);
			menu.add(0, MENU_MODIFY_PHRASE, 0, R.string.menu_modify_phrase);
			menu.add(0, MENU_DELETE_SINGLE, 0, R.string.menu_delete_single);
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Same header adjustment; both branches then read getContent, directly or through the edit
		// dialog, from this row.
		mPhraseAdapter.getCursor().moveToPosition(position - l.getHeaderViewsCount());
		if (mForResult) {// 返回值
			Intent intent = new Intent();
			// The content comes from the adapter's current row, moved to position above.
			intent.putExtra("com.caltelix.msg.PHRASE_CONTENT", mPhraseAdapter.getContent());
			setResult(0, intent);
			finish();
		} else {
			showEditDialog(id, false);
		}
	}

	/** 编辑短语对话框，create为true，代表新建，false表示编辑 */
	private void showEditDialog(final long id, final boolean create) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(create ? R.string.dg_title_create_phrase
				: R.string.dg_title_modify_phrase);
		LayoutInflater inflater = LayoutInflater.from(PhraseListActivity.this);
		View view = inflater.inflate(R.layout.edit_phrase, null);
		final EditText content = (EditText) view.findViewById(R.id.content);
		if (!create) {
			// When editing, the field is filled from the adapter's current row, so callers move
			// the cursor first.
			content.setText(mPhraseAdapter.getContent());
		}
		builder.setView(view);

		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String string = content.getText().toString();
				// Empty text shows a toast and saves nothing; the dialog closes either way.
				if (TextUtils.isEmpty(string)) {
					Toast.makeText(
							PhraseListActivity.this,
							create ? R.string.content_null_not_save
									: R.string.content_null_not_update,
							Toast.LENGTH_SHORT).show();
				} else {
					if (!create) {
						mPhraseAdapter.updatePhrase(id, string);
					} else {
						mPhraseAdapter.insertPhrase(string);
					}
				}
			}
		};

		builder.setPositiveButton(android.R.string.yes, okClick);

		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

}
