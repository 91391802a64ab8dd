/*
 * Shows the messages filed under one label, whose id comes from an intent extra and is replaced by
 * onNewIntent. LabelMessageListAdapter does the querying. A data-set observer turns each change
 * into the title's unread and total counts, and TabMenu stands in for the options menu. The label
 * id and unread mode are shared across menu gating, context-menu building, title text and resend
 * behaviour. Item actions rely on an order: adapter.getItem(position) sets the adapter's current
 * item, and getItemData() then reads it. openMessage picks a viewer from the item's draft flag,
 * message type, MMS type and attachment type.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.transaction.TransactionService;
import com.caltelix.msg.util.CloudUtils;
import com.caltelix.msg.widget.TabMenu;
import com.umeng.analytics.MobclickAgent;

public class LabelMessageListActivity extends BaseDeleteListActivity {
    private static final String TAG = "LabelMessageListActivity";

    // Context menu item ids
    private static final int MENU_COPY_TO_CLIPBOARD = 24;
    private static final int MENU_DELETE_SINGLE = 50;
    private static final int MENU_UNLOCK = 54;
    private static final int MENU_LOCK = 55;
    private static final int MENU_MOVE_TO_FOLDER = 56;
    private static final int MENU_FORWARD = 57;
    private static final int MENU_SHARE_MESSAGE = 58;
    private static final int MENU_OPEN_THREAD = 60;
    private static final int MENU_REPLY = 62;
    private static final int MENU_MAIL_SMS_RESEND = 63;
    private static final int MENU_ADD_TO_PLAN = 64;

    private LabelMessageListAdapter mListAdapter;
 
    /**
     * Defaults to 0 when the extra is absent. The code compares it with the literal ids 1, 2, 3
     * and 4 to choose menu entries, redirects and resend behaviour.
     */
    protected long mLabelId;
    public static String EXTRA_UNREAD_MODE = "com.caltelix.msg.extra.UNREAD_MODE";
    private boolean mUnreadMode;
    private LinearLayout mSingleLayout;
    /**
     * Used only to delay the cloud login that each onResume schedules.
     */
    private Handler mHandler;
    private TabMenu mTabMenu;
    private LinearLayout mAdLayout;
    long old = 0L;
    long cur = 0L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        
        setContentView(R.layout.list_screen);
  
        mLabelId = getIntent().getLongExtra("com.caltelix.msg.LABEL_ID", 0);
        mUnreadMode = getIntent().getBooleanExtra(EXTRA_UNREAD_MODE, false);

        ListView listView = getListView();
        listView.setOnCreateContextMenuListener(mListOnCreateContextMenuListener);
        listView.setOnKeyListener(mListKeyListener);
        mSingleLayout = (LinearLayout)findViewById(R.id.single_layout_inbox);
        setTitleView();
        // The loading title stays until the adapter's observer first fires and setTitleMsgCount
        // replaces it.
        setTitle(getString(R.string.loading), Gravity.CENTER, Gravity.CENTER);
        
        // Must come after setContentView, because it needs the layout's list view and casts it to
        // DeleteListView.
        initListAdapter();


        // The pro key picks which tab menu resource is inflated.
        if (MmsApp.IS_PRO_KEY_INSTALLED) { 
        	mTabMenu = new TabMenu(this, R.menu.tabmenu_label_message_list_pro);
        } else {
        	mTabMenu = new TabMenu(this, R.menu.tabmenu_label_message_list);
        }
        
        // Tab menu clicks go to the int overload of onOptionsItemSelected, not the framework's
        // MenuItem one.
        mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(int id) {
				onOptionsItemSelected(id);
			}
		});
        
        mAdLayout = (LinearLayout)findViewById(R.id.ad_layout);
        setAdLayout();
    }
    
    /**
     * Also called from onStart, so the ad area is re-checked every time the screen becomes
     * visible.
     */
    public void setAdLayout() {
    	if (MmsApp.IS_PRO_KEY_INSTALLED) { 
    		mAdLayout.setVisibility(View.GONE);
        } else {
        	mAdLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeleteModeChanged(boolean deleteMode) {
    	super.onDeleteModeChanged(deleteMode);
    	
    	// The single layout is hidden while batch delete mode is on and shown again when it ends.
    	if (deleteMode) {
    		mSingleLayout.setVisibility(View.GONE);
    	} else {
    		mSingleLayout.setVisibility(View.VISIBLE);
    	}

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume ... ");
        super.onResume();
        if (mListAdapter != null) {
            // Pairs with gotoBackground in onStop. The adapter then refreshes contact data for the
            // visible rows.
            mListAdapter.gotoFront();
            mListAdapter.asyncUpdateContact(getListView());
        }
        
        // Posted 3000 ms after every resume, so each return to this screen schedules another login
        // attempt.
        mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				CloudUtils.loginCaltelixCloud(LabelMessageListActivity.this);
			}
        	
        }, 3000);
        MobclickAgent.onEvent(this, "LabelMessageList");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// A single placeholder item gives the menu something to open, so pressing the menu key
    	// reaches onMenuOpened, which shows the tab menu instead.
    	menu.add("menu");
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
     	if (mTabMenu != null) {
    		// Pressing the menu key toggles the tab menu: it is dismissed if showing, otherwise
    		// shown at the bottom of the frame layout.
    		if (mTabMenu.isShowing()) {
    			mTabMenu.dismiss();
    		} else {
    			mTabMenu.showAtLocation(findViewById(R.id.framelayout), Gravity.BOTTOM, 0, 0);
    		}
    		
    		if (mUnreadMode) {
    			mTabMenu.setMenuItemEnabled(R.id.menu_list_unread, false);
    		} else {
    			mTabMenu.setMenuItemEnabled(R.id.menu_list_unread, true);
    		}
    		
    		// Order matters here. For label 4 this block first enables mark-as-read, and the next
    		// block disables it again.
    		if (mLabelId == 3 || mLabelId == 2) {
    			mTabMenu.setMenuItemEnabled(R.id.menu_mark_as_read, false);
    		} else {
    			mTabMenu.setMenuItemEnabled(R.id.menu_mark_as_read, true);  	
    		}
    		
    		if (mLabelId == 4) {
    			mTabMenu.setMenuItemEnabled(R.id.menu_mark_as_read, false);
    			mTabMenu.setMenuItemEnabled(R.id.menu_to_draft_box, false);
    			mTabMenu.setMenuItemEnabled(R.id.menu_to_conversation_mode, false);
    		} else {
    			mTabMenu.setMenuItemEnabled(R.id.menu_to_draft_box, true);
    			mTabMenu.setMenuItemEnabled(R.id.menu_to_conversation_mode, true);
    		}
    		
    		// Batch mode is offered only when the adapter has at least one row.
    		if (null != mListAdapter && mListAdapter.getCount() > 0) {
    			mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, true);
    		} else {
    			mTabMenu.setMenuItemEnabled(R.id.menu_batch_mode, false);
    		}
        }
    	return false;
    }
    

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart ... ");
        super.onStart();
        // For label 1, if the current view id is not 1 the screen hands over to ConversationList
        // and closes itself, skipping the ad update.
        if ((MessageUtils.getCurentViewId(this) != 1) && mLabelId == 1) {
        	startActivity(new Intent(this, ConversationList.class));
        	finish();
        } else {
        	if (mLabelId == 1) {
        		ConversationList.markAllSeen(this);
        	}
            setAdLayout();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "ON NEW INTENT....");
        super.onNewIntent(intent);

        // The activity is reused for a new label. The same extras and defaults as onCreate are
        // read, and the adapter is told to requery rather than being rebuilt.
        mLabelId = intent.getLongExtra("com.caltelix.msg.LABEL_ID", 0);
        mUnreadMode  = intent.getBooleanExtra(EXTRA_UNREAD_MODE, false);

        if (mListAdapter != null) {
        	mListAdapter.setLabelId(mLabelId);
        	mListAdapter.setUnreadMode(mUnreadMode);
        	
            // Requery the list for the new label.
            setTitle(R.string.loading);
        	mListAdapter.setIsNewQuery(true);       
        }

        // Unlike onStart, this runs for every label, not just label 1.
        ConversationList.markAllSeen(this);

    }

    private final View.OnCreateContextMenuListener mListOnCreateContextMenuListener
        = new View.OnCreateContextMenuListener() {
        // Header and entries come from the adapter's current item data, not from the long-pressed
        // position. With no adapter or no current item, the menu gets no entries.
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {        	
        	LabelMessageListItemData itemData;
        	
        	if (null != mListAdapter) {
        		itemData = mListAdapter.getItemData();
        		
            	if (null == itemData) {
            		return;
            	}
        	} else {
        		return;
        	}
        	
        	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A negative position adds no entries.
            if (info.position >= 0) {
        		menu.setHeaderTitle(itemData.getFrom());
        		
                menu.add(0, MENU_DELETE_SINGLE, 0, R.string.menu_delete_single);

                if (mLabelId != 4) {
                	menu.add(0, MENU_MOVE_TO_FOLDER, 0, R.string.move_to_folder);
                }

                // 130: MMS notification indication, not downloaded yet
                if (itemData.mMmsType != 130) {
                	// Reply is offered only on label 1 and only with exactly one recipient. The
                	// MENU_REPLY handler reads recipient 0.
                	if (mLabelId == 1 && itemData.mRecipients.size() == 1) {
                		menu.add(0, MENU_REPLY, 0, R.string.menu_reply).setIcon(R.drawable.ic_menu_reply);
                	}
                	
                	if (mLabelId != 4 && !itemData.mIsDraft) {
                		menu.add(0, MENU_FORWARD, 0, R.string.menu_forward);
                	}
                	
                	// Share applies only to message type 1, and only when the item is not an
                	// undownloaded MMS notification.
                	if (itemData.mMessageType == 1) {
                		menu.add(0, MENU_SHARE_MESSAGE, 0, R.string.share_message);
                	}
                }
                
                if (mLabelId != 4 && !itemData.mIsDraft) {
                	menu.add(0, MENU_OPEN_THREAD, 0, R.string.open_thread);
                }
                
                // Copy, add to plan and resend are added for every type-1 item, whatever its MMS
                // type.
                if (itemData.mMessageType == 1) {
                    menu.add(0, MENU_COPY_TO_CLIPBOARD, 0, R.string.copy_message_text);
                    menu.add(0, MENU_ADD_TO_PLAN, 0, R.string.add_to_plan);
                    menu.add(0, MENU_MAIL_SMS_RESEND, 0, R.string.resend);
                }
            }
        }
    };

    private final View.OnKeyListener mListKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of DEL is handled, and it is consumed even when no row is
            // selected. Other keys fall through.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        if (getListView().getSelectedItemId() > 0) {
                            LabelMessageListItemData itemData = mListAdapter.getItemData();
                            if (itemData != null) {
                                MessageUtils.confirmDelMsgDialog(LabelMessageListActivity.this,
                                        itemData.mMessageUri, itemData.mIsLocked);
                            }
                        }
                        return true;
                }
            }
            return false;
        }
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        // Clears the single layout's children on pause.
        if (mSingleLayout != null) {
        	mSingleLayout.removeAllViews();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Listeners are cleared on both stop and destroy.
        Contact.clearAllListeners();

        if (mListAdapter != null) {
            mListAdapter.gotoBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mListAdapter) {
        	// The adapter's cursor is closed only when the activity is destroyed, not on stop.
        	mListAdapter.closeCursor();
        }

        Contact.clearAllListeners();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so no menu items are prepared here.
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        MessageUtils.startSearch(this);
        return true;
    }

    /**
     * Batch mode switches on delete mode and returns false. Check-update starts the version check,
     * and any other id returns true with no action.
     */
    public boolean onOptionsItemSelected(int itemid) {
        switch (itemid) {
        	case R.id.menu_batch_mode:
        		setDeleteMode(true);
        		return false;
        	case R.id.menu_checkupdate:
        		XmppClientService.startCheckNewVersion(this);
        		break;
        }
        return true;        	
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.v(TAG, "onListItemClick: position=" + position + ", id=" + id);
        // Called for its side effect of making this row the adapter's current item, so getItemData
        // on the next line reads it. With one header, tapping position 3 selects adapter index 2.
        mListAdapter.getItem(position - l.getHeaderViewsCount());
        openMessage(this, mListAdapter.getItemData());
    }

    /** Opens a listed message, as the folder lists and the search screen do on a tap. */
    static void openMessage(Activity activity, LabelMessageListItemData itemData) {
        // A null item is ignored.
        if (itemData != null) {
            if (itemData.isDraft()) {
                // Drafts open in the editor
                MessageUtils.editDraft(activity, itemData.mMessageUri);
            } else if (itemData.mMessageType == 2) {
                // An MMS still in notification state (type 130) is either downloading, which shows
                // a toast, or is offered for download.
                if (itemData.mMmsType == 130) {
                    if (MessageUtils.isDownloading(itemData.mMessageUri)) {
                        Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
                    } else {
                        // ready to fetch MMS from server
                        showMmsIndDialog(activity, itemData);
                    }
                } else {
                    // Attachment types 2 and 3 open the attachment viewer on a Mms content URI
                    // built from the message id. Other MMS open in the full viewer.
                    switch (itemData.mAttachmentType) {
                        case 2:
                        case 3:
                        	Uri mmsMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, itemData.mMessageId);
                    		MessageUtils.viewMmsMessageAttachment(activity, mmsMessageUri, null);
                    		break;
                        default:
                        	MessageUtils.viewMms(activity, itemData.mMessageUri);
                    }
                }
            } else if (itemData.mMessageType == 1 || "com.caltelix.msg.item/chat".equalsIgnoreCase(itemData.mMimeType)) {
            	// Chat items share the SMS viewer with type 1, and the label id is passed along.
            	MessageUtils.viewSms(activity, itemData.mMessageUri, itemData.mLabelId);
            } else {
            	// Any other type goes to the generic viewer by id and mime type.
            	MessageUtils.viewMsg(activity, itemData.mMessageId, itemData.mMimeType);
            }
        }
    }

    /**
     * Download starts TransactionService with the message URI as a string and the retrieve
     * transaction type. Cancel has no listener and just dismisses the dialog.
     */
    private static void showMmsIndDialog(final Activity activity, final LabelMessageListItemData itemData) {
        Log.v(TAG, "showMmsIndDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dg_title_mms_ind);
        builder.setMessage(R.string.dg_msg_mms_ind);
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent service = new Intent(activity, TransactionService.class);
                service.putExtra("uri", itemData.mMessageUri.toString());
                Log.v(TAG, "download ind uri:" + itemData.mMessageUri);
                service.putExtra("type", TransactionService.RETRIEVE_TRANSACTION);
                activity.startService(service);

                Toast.makeText(activity, R.string.downloading, Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info can be null. In that case the adapter's current item is left as it was,
        // and the action applies to it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            mListAdapter.getItem(info.position - getListView().getHeaderViewsCount());
        }
        LabelMessageListItemData itemData = mListAdapter.getItemData();
        if (itemData != null) {
            switch (item.getItemId()) {
                case MENU_LOCK:
                    MessageUtils.lockMessage(this, itemData.mMessageUri, true);
                    break;

                case MENU_UNLOCK:
                    MessageUtils.lockMessage(this, itemData.mMessageUri, false);
                    break;

                case MENU_REPLY:
                	// Type-4 items open their thread instead of starting a reply.
                	if (itemData.mMessageType == 4) {
                		MessageUtils.openThread(this, itemData.mThreadSummaryId);
                	} else {
                		MessageUtils.replyMessage(this, (itemData.mRecipients.get(0)).getNumber());
                	}
                	
                	break;

                case MENU_FORWARD:
                    // Type 4 forwards its subject text. A type with no branch here does nothing.
                    if (itemData.mMessageType == 2) {
                        MessageUtils.forwardMms(this, itemData.mMessageUri);
                    } else if (itemData.mMessageType == 1) {
                    	MessageUtils.forwardSms(this, itemData.mMessageUri);
                    } else if (itemData.mMessageType == 4) {
                    	MessageUtils.forwardSms(this, itemData.mSubject);
                    }
                    break;
                    
                case MENU_SHARE_MESSAGE:
                	MessageUtils.shareTextMessage(this, itemData.mSubject);
                	break;

                case MENU_DELETE_SINGLE:
                    MessageUtils.confirmDelMsgDialog(this, itemData.mMessageUri, itemData.mIsLocked);
                    break;

                case MENU_COPY_TO_CLIPBOARD:
                	MessageUtils.copyToClipboard(LabelMessageListActivity.this, itemData.mSubject);
                    Toast.makeText(this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
                    break;

                case MENU_MOVE_TO_FOLDER:
                	MessageUtils.showMoveToFolderDialog(this, itemData.mMessageUri);
                	break;
                	
                case MENU_OPEN_THREAD:
                	MessageUtils.openThread(this, itemData.mThreadSummaryId);
                	break;
                	
                case MENU_MAIL_SMS_RESEND:
                	// Label 2 resends the stored message itself. Other labels compose a new send
                	// to all recipients using the subject text.
                	if (mLabelId == 2) {
                		MessageUtils.resendSms(this, itemData.mMessageUri);
                	} else {
                		MessageUtils.sendMessage(this, itemData.mRecipients.getNumbers(), itemData.mSubject);
                	}
                    break;
                    
                case MENU_ADD_TO_PLAN:                    	
        			MessageUtils.addToPlan(this, itemData.mSubject);
                    break;
            }
        }

        // Every menu id is reported as handled, including ids with no case.
        return true;
    }

    /**
     * The adapter is built with the current label and mode, then also registered as the list's
     * recycler, fling-delete and scroll listener. Each data change recomputes the unread count and
     * total, and updates the title whenever the total is non-negative.
     */
    private void initListAdapter() {
    	Log.d(TAG, "initListAdapter...");
    	mListAdapter = new LabelMessageListAdapter(this, mLabelId, mUnreadMode);
    	
		mListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				int unreadCount = mListAdapter.getUnreadCount(LabelMessageListActivity.this);
				int allCount = mListAdapter.getCount();
				if (allCount >= 0) {
					setTitleMsgCount(unreadCount, allCount);
				}
			}
		});

		setListAdapter(mListAdapter);
		    	
		ListView listView = getListView();
		listView.setRecyclerListener(mListAdapter);
		((DeleteListView)listView).setFlingDeleteListener(mListAdapter);
		listView.setOnScrollListener(mListAdapter);
    }
    
    private void setTitleView() {
    	// The title bar gets the new-message button on the left and the search button on the
    	// right.
    	View menuNewView = MessageUtils.getTitleMenuNew(this, null);
    	View menuSearchView = MessageUtils.getTitleMenuSearch(this, null);
    	
    	setLeftTitleView(menuNewView);
    	addRightTitleView(menuSearchView);
    }
    
    private void setTitleMsgCount(int unreadCount, int allCount) {
    	// Unread mode is read back from the adapter first, since the adapter can change it after
    	// construction.
    	if (mListAdapter != null) {
    		mUnreadMode = mListAdapter.isUnreadMode();
    	}

    	String label;
    	String countText;
    	// In unread mode the title is the unread-inbox text with the unread count. Otherwise the
    	// label's own name is used.
    	if (mUnreadMode) {
    		label = getString(R.string.unread_inbox_title);
    		countText = getString(R.string.unread_inbox_count, unreadCount);
    	} else {
    		// Don't show 0 if no unread message.
    		if (allCount <= unreadCount) {
    			label = Label.getLabelNameById(this, (int)mLabelId); 
    			countText = "" + allCount;
    		} else if (unreadCount == 0) {
    			label = Label.getLabelNameById(this, (int)mLabelId);
				countText = "" + allCount;
    		} else {
				label = Label.getLabelNameById(this, (int)mLabelId);
				// The only branch that shows both numbers: 3 unread of 10 formats the
				// label_msg_count string with 3 and 10.
				countText = getString(R.string.label_msg_count, unreadCount, allCount);
			}
    	}
    	
    	setTitle(label);
    	setCount(countText);
    } 
}
