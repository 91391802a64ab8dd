/*
 * Hosts the main messaging screen: a SlipView with a conversation list page and a label list page,
 * where the active page is stored through MessageUtils as view id 0 or 1. onCreate either hands
 * off to GuideOneActivity and finishes when the database needs initialising, or builds both pages
 * in initView. Later lifecycle callbacks are forwarded to both pages, and onStart moves the
 * SlipView to the page that matches the stored mode. Menu, context-menu and key events go to
 * whichever page MessageUtils reports as current. Cloud login, release lookup and theme caching
 * run three seconds after each resume on a low-priority thread.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.provider.Telephony.Mms;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.service.XmppClientService;
import com.caltelix.msg.admob.AdmobManager;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.provider.ProviderService;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.util.Analysis;
import com.caltelix.msg.util.CloudUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.ThemeUtils;
import com.caltelix.msg.widget.ConvListScreen;
import com.caltelix.msg.widget.LabelListScreen;
import com.caltelix.msg.widget.SlipView;
import com.caltelix.msg.widget.TabMenu;
import com.caltelix.storage.LocalStorage;
import com.quettra.qservicelib.Quettra;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * This activity provides a list view of existing conversations.
 */
public class ConversationList extends Activity {
	/**
	 * Static reference to the latest instance. It is assigned first in onCreate and used as the
	 * context for analytics events, the slip listener and the rating preferences.
	 */
	private static Context mContext = null;
	
    /**
     * Boolean launch extra. When it is true, onStart logs an analytics launch event and removes
     * the extra so the next start does not log it again.
     */
    public static String EXTRA_KEY_FROM_HOME = "com.caltelix.msg.extra_is_from_home";
    
    /**
     * Boolean launch extra handled like EXTRA_KEY_FROM_HOME. It is checked only when the home
     * extra is absent.
     */
    public static String EXTRA_KEY_FROM_NOTIFICATION = "com.caltelix.msg.extra_is_from_notification";
    
    /**
     * Written from the background thread started in onResume, with the newest release held by
     * LocalStorage.
     */
    private CaltelixRelease mReleaseInfo = null;
    
    private ConvListScreen mConvListView = null;
    
    private LabelListScreen mLabelListView = null;
    
    /**
     * Container inside the conversation page whose child views are removed on every pause.
     */
    private LinearLayout mSingleLayout = null;
    
    private LinearLayout mAdLayout;
    private SlipView mSlipView = null;
    
    /**
     * Built lazily in onMenuOpened for the current mode. It is reset to null after a page slip or
     * a dismissal, so the next open builds it with that mode's items.
     */
    private TabMenu mTabMenu;
    
    /**
     * Theme and custom UI captured at creation. onRestart compares the current values with these
     * and restarts the activity if either changed.
     */
    private String mThemeName;
    private String mOldCustom;
    
    /**
     * Created with the activity, so its delayed tasks run on the thread that created the activity.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {    	
        mContext = this;
        
        Quettra qs = Quettra.getQService();
        qs.initialize(ConversationList.this, getPackageName());
        
        // Locale and theme are applied before setContentView, so the inflated layout uses them.
        LanguageUtils.updateAppLocale(this);
        
        ThemeUtils.onActivityCreateSetTheme(this);
        mThemeName = ThemeUtils.getShowingTheme(this);
        mOldCustom = CustomUIManager.getCurrentCustom(1);
        
        // use black window background before set background drawable
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen);
        
        // if need init db data, start GuideOneActivity.
        if (MessageUtils.needInitDb(this)) {
            startActivity(GuideOneActivity.getLaunchIntent(this));
            isGuide = true;
            finish();
            return ;
        } else {
	        // On the first pass after initialisation, thread names are filled into the message
	        // summary. On later runs the provider service starts, and the table initialisation is
	        // posted to run three seconds later through mHandler.
	        if (!PreferenceHelper.isInitedMsgThreadName(mContext)) {
	        	MessageSummary.fillNameForMsgSummary(mContext);
	        }  else {
	        	ProviderService.startProviderService(this);
	        	
	        	mHandler.postDelayed(new Runnable() {     
			    @Override
		            public void run() {
		            	CaltelixMsg.initCaltelixMsgTable(ConversationList.this);
	                }
	            }, 3000);
	        }
	        
	        initView();
	        
	        MessageUtils.showUpdatedVersionSummary(this);
	        
	        Analysis.umengOnError(this);
	        
	        // Runs the Umeng update check on any network, not only Wi-Fi, with no download
	        // listener.
	        UmengUpdateAgent.update(this);
	         UmengUpdateAgent.setUpdateOnlyWifi(false);
	         UmengUpdateAgent.setOnDownloadListener(null);
        }
    }
    
    
    /**
     * Refreshes the shared theme cache; called from the background thread started in onResume.
     */
    private void initThemeCache() {
		Cache.getInstance().updateLocalThemes(this);
	}


	/**
	 * Every resource lookup made through this activity is answered by the PackageResources
	 * singleton instead of the default package resources.
	 */
	public Resources getResources() {
    	return PackageResources.getInstance();
    }
	
	/**
	 * Both pages are inflated without a parent and added to the SlipView in this order. That makes
	 * page 0 the conversation list and page 1 the label list, which switchToCurrentView and the
	 * tab menu handlers rely on.
	 */
	private void initView() {
    	LayoutInflater mFactory = LayoutInflater.from(this);
    	mConvListView = (ConvListScreen)mFactory.inflate(R.layout.conv_list_screen, null, false);
    	
    	mLabelListView = (LabelListScreen)mFactory.inflate(R.layout.label_list_screen, null, false);
    	
    	mSingleLayout = (LinearLayout) mConvListView.findViewById(R.id.single_layout);
    	mSlipView = (SlipView)findViewById(R.id.slipview);
    	mSlipView.addView(mConvListView);
    	mSlipView.addView(mLabelListView);
    	
    	// set ad layout
        mAdLayout = (LinearLayout) findViewById(R.id.ad_layout);
        // After each slip, the mode of the page now shown is stored (0 for conversations, 1 for
        // labels). The tab menu is dropped so that its items match the new mode.
        mSlipView.setOnViewSlipListener(new SlipView.OnViewSlipListener() {
			
			@Override
			public void onViewSlipped(View currentView) {
				if (currentView instanceof ConvListScreen) {
                    MobclickAgent.onEvent(mContext, "SwitchMode");
                    MessageUtils.setCurentViewId(ConversationList.this, 0);
				} else {
                    MobclickAgent.onEvent(mContext, "SwitchMode");
                    MessageUtils.setCurentViewId(ConversationList.this, 1);
					notifyLabelList();
				}
				mTabMenu = null;
				
				if (MessageUtils.isConversationMode(ConversationList.this)) {
					Log.i("ConversationList",
							"=========== onViewFlipped , current MODE is --Conversation list--");
				} else {
					Log.i("ConversationList",
							"=========== onViewFlipped , current MODE is --Label list--");
				}
			}
			
			@Override
			public void onViewSlipped(int viewId) {
				
			}
		});
		setAdLayout();
        
		mLabelListView.setAdLayout();
        mLabelListView.adjustAd();
    }
	
	void notifyLabelList() {
		mLabelListView.adjustAd();
	}

    /**
     * Hides the ad strip when the pro key is installed and shows it otherwise; called at creation
     * and on each start.
     */
    public void setAdLayout() {
        if (MmsApp.IS_PRO_KEY_INSTALLED) {
        	mAdLayout.setVisibility(View.GONE);
        } else {
        	mAdLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single placeholder item gives the activity a menu, so onMenuOpened is called and can
        // show the custom TabMenu instead.
        menu.add( "menu");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
    	// A menu press while the tab menu is showing dismisses it and drops it; otherwise the menu
    	// is shown at the bottom. In conversation mode the unread item is disabled while the
    	// adapter already filters to unread threads. Returning false keeps the system menu from
    	// opening.
    	if (mTabMenu == null) {
    		initTabMenu();
    	}
    	if (mTabMenu != null) {
    		if (mTabMenu.isShowing()) {
    			mTabMenu.dismiss();
    			mTabMenu = null;
			} else {
				mTabMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
    		
    		if (mTabMenu != null && MessageUtils.isConversationMode(this)
					&& mConvListView.getAdapter() != null) {
				if (mConvListView.getAdapter().isUnreadMode()) {
					mTabMenu.setMenuItemEnabled(R.id.menu_list_unread, false);
				} else {
					mTabMenu.setMenuItemEnabled(R.id.menu_list_unread, true);
				}
    		}
    	}
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// log
		Log.i("ConversationList", "dispatchKeyEvent() keyCode:" + event.getKeyCode()
				+ " action:" + event.getAction());

		// Starts true, so a swallowed menu key reports itself as handled for both its down and up
		// events.
		boolean ret = true;
		// the menu key is consumed while the conversation list is in delete mode
		if (KeyEvent.KEYCODE_MENU == event.getKeyCode()
				&& mConvListView.isDeleteMode()
				&& MessageUtils.isConversationMode(this)) {
			if (KeyEvent.ACTION_UP == event.getAction()) {
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}
	
	/**
	 * Chooses one of four menu resources from the mode and the pro-key state. Mode items rebuild
	 * the menu after switching pages. Items it does not handle itself go to the page of the
	 * current mode.
	 */
	private void initTabMenu() {
		if (MessageUtils.isConversationMode(this)) {
			if (MmsApp.IS_PRO_KEY_INSTALLED) {
				mTabMenu = new TabMenu(this, R.menu.tabmenu_conversation_pro);
			} else {
				mTabMenu = new TabMenu(this, R.menu.tabmenu_conversation);
			}
		} else {
			if (MmsApp.IS_PRO_KEY_INSTALLED) {
				mTabMenu = new TabMenu(this, R.menu.tabmenu_lable_list_pro);
			} else {
				mTabMenu = new TabMenu(this, R.menu.tabmenu_lable_list);
			}
		}
		
		mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(int menuId) {
				switch (menuId) {
				case R.id.menu_to_conversation_mode:
					// switchToPage(-1) is used to reach page 0 and switchToPage(1) to reach page
					// 1. Each is called only when the SlipView is not already on that page.
					if (mSlipView.getCurScreen() != 0){
						mSlipView.switchToPage(-1);
					}
					initTabMenu();
					break;
					
				case R.id.menu_to_box_mode:
					if (mSlipView.getCurScreen() != 1){
						mSlipView.switchToPage(1);
					} 
					initTabMenu();
					break;

				case R.id.menu_checkupdate:
					XmppClientService.startCheckNewVersion(ConversationList.this);
					break;
					
				default:
					if (!MessageUtils.isConversationMode(ConversationList.this)) {
						// In label list mode.
						mLabelListView.onOptionsItemSelectedLabelList(menuId);
					} else {
						mConvListView.onOptionsItemSelected(menuId);
					}

					break;
				}
			}
		});
	}
    
    /**
     * Marks every conversation as seen when CommonLib reports a seen field. Otherwise it only
     * cancels the new-message notification, on a new thread.
     */
    public static void markAllSeen(final Context context) {
		if (CommonLib.hasSeenField()) {
			Conversation.markAllConversationsAsSeen(context);
		} else {
			CommonLib.runInNewThread(new Runnable() {
				@Override
				public void run() {
						MessagingNotification.cancelNotification(context,
							MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID);
				}
			});
		}
	}
    
    @Override
	protected void onDestroy() {
		Log.d("ConversationList", "onDestroy");

		super.onDestroy();

		// The null checks cover the guide path, where initView never ran. The interstitial is
		// shown only when the activity did not hand off to the guide and no pro key is installed.
		if (mConvListView != null) {
			mConvListView.onDestroy();
		}
        
        if (mLabelListView != null) {
            mLabelListView.onDestroy();
        }
        
        XmppClient.release();
        
        if(!isGuide && !MmsApp.IS_PRO_KEY_INSTALLED){
        	AdmobManager.showInterstitialAd(this,
        			"YOUR_ADMOB_INTERSTITIAL_ID");
        }

	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.d("ConversationList", "ON NEW INTENT....");
        
        super.onNewIntent(intent);
        // onStart and onResume read the launch extras from getIntent()
        setIntent(intent);
       
    	// A reload request flips the SlipView to the other page. Any other intent is passed to the
    	// conversation page.
    	if(intent.getBooleanExtra("reload_activity_flag", false)) {
           	if (mSlipView.getCurScreen() == 0) {
    			mSlipView.switchToPage(1);
    		} else {
    			mSlipView.switchToPage(-1);
    		}  
    	} else {
    		mConvListView.onNewIntent(intent);
    	}
    }
    
    @Override
    protected void onStart() {
		Log.d("ConversationList", "onStart...");
		super.onStart();
		Intent intent = getIntent();
		boolean isFromHome = intent.getBooleanExtra(EXTRA_KEY_FROM_HOME, false);
		boolean isFromNotification = intent.getBooleanExtra(
				EXTRA_KEY_FROM_NOTIFICATION, false);
		if (isFromHome) {
			intent.removeExtra(EXTRA_KEY_FROM_HOME);
			MobclickAgent.onEvent(this, "StartAppByIcon");
		} else if (isFromNotification) {
			intent.removeExtra(EXTRA_KEY_FROM_NOTIFICATION);
			MobclickAgent.onEvent(this, "StartAppByNotification");
		}
		// Moves the SlipView to the page that matches the stored mode before the conversation page
		// starts and the ad strips are updated.
		switchToCurrentView();
		mConvListView.onStart();
		showTimingRatingDialog();
		setAdLayout();
		mLabelListView.setAdLayout();
	}
    
    public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// In label mode the label page's result is returned. In conversation mode the conversation
		// page handles the item first, and the default handling supplies the return value.
		if (!MessageUtils.isConversationMode(this)) {
			// In label list mode.
			ret = mLabelListView.onContextItemSelectedLabelList(item);
		} else {
			mConvListView.onContextItemSelectedConvList(item);
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}
    
    

	@Override
	protected void onRestart() {
		Log.d("ConversationList", "onRestart...");
		super.onRestart();
		// Either call restarts the activity when the theme or custom UI differs from the one
		// captured in onCreate.
		ThemeUtils.restartIfThemeChanged(this, mThemeName);
	    CustomUIManager.restartIfCustomChanged(this, 1, mOldCustom);
	}
    
    @Override
	protected void onStop() {
		Log.d("ConversationList", "onStop...");

		super.onStop();
	}
    
    @Override
	public boolean onSearchRequested() {
		// Starts the app's own search and reports the request as handled.
		MessageUtils.startSearch(this);
		return true;
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret;
        // Every key-down goes to the page of the current mode, and its result is returned
        // directly. super.onKeyDown is not called here, so default key handling depends on the
        // pages.
        if(!MessageUtils.isConversationMode(this)) {
        	ret = mLabelListView.onKeyDownLabelList(keyCode, event);
        }else {
        	ret = mConvListView.onKeyDownConversationList(keyCode, event) ;    		
        }
        return ret;
    }
    
    /**
     * Builds an insert-or-edit contact intent. An address that Mms.isEmailAddress accepts fills
     * the email field; any other address is added as a mobile phone number.
     */
    public static Intent createAddContactIntent(String address) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        if (Mms.isEmailAddress(address)) {
            intent.putExtra(Intents.Insert.EMAIL, address);
        } else {
            intent.putExtra(Intents.Insert.PHONE, address);
            intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MOBILE);
        }
        // setFlags replaces any existing flags, so FLAG_ACTIVITY_NEW_DOCUMENT is the only flag
        // set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Re-applies the app locale and the custom background of the conversation page after the
    	// configuration change.
    	LanguageUtils.updateAppLocale(this);
    	ThemeManager.applyCustomUIViewBg(mConvListView, 1);
    }
    
    /**
     * Set true by the guide hand-off in onCreate and cleared on every resume. onDestroy reads it
     * to decide whether the interstitial ad may show.
     */
    boolean isGuide = false;
	@Override
	protected void onResume() {

		Log.d("ConversationList", "onResume");

		super.onResume();
		
		isGuide = false;
		
		mLabelListView.onResume();
		
		// Receives the current intent, which onNewIntent replaces through setIntent.
		mConvListView.onResume(getIntent());
		
		// Three seconds after each resume, a minimum-priority thread logs in to the cloud, reads
		// the newest stored release and refreshes the theme cache, so this work stays off the main
		// thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
				        CloudUtils.loginCaltelixCloud(ConversationList.this);
				        
				        mReleaseInfo = LocalStorage.getInstance().getNewRelease();
				        	Log.d("ConversationList","loginCaltelixCloud..." + mReleaseInfo);
				       	initThemeCache();
				       
					}
				});

				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
				}
				}, 3000);
		
		 MobclickAgent.onResume(this);
		 MobclickAgent.onEvent(mContext, "MmsHome");
	}
	

	@Override
	protected void onPause() {

		Log.d("ConversationList", "onPause...");

		super.onPause();

		mLabelListView.gotoBackground();
		mConvListView.gotoBackground();
		
		Analysis.umengOnPause(this);
		
		// Views placed in the single layout are removed on every pause.
		if (mSingleLayout != null) {
			mSingleLayout.removeAllViews();
		} 
		
		 MobclickAgent.onPause(this);
	} 
	
	/**
	 * Page 0 belongs to conversation mode and page 1 to label mode. Nothing happens when the
	 * SlipView already shows the right page.
	 */
	private void switchToCurrentView() {
		if (MessageUtils.isConversationMode(this)
				&& mSlipView.getCurScreen() != 0) {
			mSlipView.switchToPage(-1);
		} else if (!MessageUtils.isConversationMode(this)
				&& mSlipView.getCurScreen() != 1) {
			mSlipView.switchToPage(1);
		}
	}
	
	/**
	 * Shows the rating prompt until the user has rated, at most once per five whole days. The
	 * first call only records the time. A prompt last shown 6 days ago gives daySpace 6 and shows
	 * the dialog; 4.9 days truncates to 4 and does not. The time is saved only if showing the
	 * dialog throws no exception.
	 */
	private void showTimingRatingDialog() {
		if (!PreferenceHelper.isHasRated(mContext)) {
			long currentTime = System.currentTimeMillis();
			long lastShowTime = PreferenceHelper.getLastShowTime(mContext);
			if (lastShowTime != 0) {
				long daySpace = (currentTime - lastShowTime) / (1000 * 60 * 60 * 24);
				if (daySpace >= 5) {
					try {
						MessageUtils.showTimingRatingDialog(mContext);
						PreferenceHelper.setLastShowTime(mContext, currentTime);
					 } catch (Exception e) {
							e.printStackTrace();
						}
				}
			} else {
				PreferenceHelper.setLastShowTime(mContext, currentTime);
			}
		}
	}
}
