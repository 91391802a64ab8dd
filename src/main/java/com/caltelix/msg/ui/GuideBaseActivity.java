/*
 * Base screen for the steps of a guide. Subclasses add pages to a horizontal GuideScrollLayout,
 * set step titles and the intents for the previous and next step, and override onScrollViewChanged
 * and saveCurrentSettings. Vertical swipes go through doSlipAction to move to the previous or next
 * step, whether they come from the layout's touch-move listener or from this activity's
 * GestureDetector fling; horizontal ones are left to the layout for page changes. Touches and key
 * presses restart an idle timer that, while animation is enabled, shows GuideAnimationDialog after
 * 3000 ms without input. Leaving the whole guide marks it finished in preferences, sets the static
 * kill flags and broadcasts an action that makes every live step derived from this class finish.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.GuideScrollLayout;
import com.caltelix.msg.widget.ScrollLayout;

public class GuideBaseActivity extends Activity implements GestureDetector.OnGestureListener {

	protected GuideScrollLayout mGuideScrollLayout = null;//滑屏组件
	private TextView mtvGuideStepDesc = null;//步骤标题
	private TextView mtvGuideStep = null;//步骤
	private GestureDetector mDetector = null;//手势监测器
	private IdleAnimationHandler mTimeHandler = null;//超时处理器
	private Intent mNextActivityIntent = null;//下个步骤Intent
	private Intent mPreActivityIntent = null;//上一个步骤Intent
	/**
	 * Stays -1 until the layout first reports a page change; getCurrentScrollViewIndex turns that
	 * -1 into 0.
	 */
	private int mCurrentViewIndex = -1;//当前View的索引
	/**
	 * Read by resetAnimHandlerTimer: while false, the idle timer is only cancelled and never
	 * armed.
	 */
	private boolean mIsShowAnim = false;//是否显示动画
	/**
	 * This flag and mHasPreStep only set whether the Next and Previous menu items are enabled;
	 * swipes and the Back key check the intents instead.
	 */
	private boolean mHasNextStep = true;//下一步
	private boolean mHasPreStep = true;//上一步
	/** 辅助退出3个引导步骤，具体看调用它的地方 */
	public static boolean mKillMyself = true;
	
	/**
	 * Static, so a value set by one guide step is seen by every other step in the process.
	 */
	private static boolean mIsFirstInCaltelix = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_step);
		
		// Cleared on each creation so that onResume does not finish a newly started step at once
		// after an earlier quit left the flag true.
		mKillMyself = false;
		mtvGuideStepDesc = (TextView)findViewById(R.id.guide_desc_text);
		mtvGuideStep = (TextView)findViewById(R.id.guide_first_title);
		clearRedundantLayoutData();
		mGuideScrollLayout = (GuideScrollLayout)findViewById(R.id.guide_image_scrollview);
		// Paired with unregisterReceiver in onDestroy; saveAndQuitAllGuide sends this action so
		// each open step finishes itself.
		IntentFilter filter = new IntentFilter("com.caltelix.msg.action.GIUDE_KILL_YOURSELF");
        this.registerReceiver(mReceiver, filter);
        mTimeHandler = new IdleAnimationHandler();
		mGuideScrollLayout.setOnViewChangedListener(new GuideScrollLayout.ViewChangedListener() {
			@Override
			public void changed(int which) {
				Log.d("GuideBaseActivity",  "onViewChanged , current theme view index = " + which);
				// Stored before the subclass callback, so getCurrentScrollViewIndex already
				// returns the new page inside onScrollViewChanged.
				mCurrentViewIndex = which;
				onScrollViewChanged(mCurrentViewIndex);
			}
		});
		mGuideScrollLayout.setOnTouchMoveListener(new ScrollLayout.TouchMovedListener() {
			@Override
			public void moved(float distanceX, float distanceY, float velocityX, float velocityY) {
				doSlipAction(distanceX, distanceY, velocityX, velocityY);
			}
		});
		mGuideScrollLayout.setOnScrollLayoutTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("GuideBaseActivity", "mGuideScrollLayout onTouchEvent ... ");
				// Returning false leaves the event to the layout's own scrolling; the touch only
				// pushes back the idle timer.
				resetAnimHandlerTimer();
				return false;
			}
		});
		// Gets events only through onTouchEvent, that is, touches that no child view consumed.
		mDetector = new GestureDetector(this, this);
	}
	
	/**
	 * 子类继承实现主题改变时的业务逻辑
	 * @param which
	 */
	protected void onScrollViewChanged(int which) {
	}
	
	/**
	 * 设置目录标题
	 * @param title 标题
	 */
	protected void setTitleStepDescText(String title) {
		mtvGuideStepDesc.setText(title);
	}
	
	/**
	 * 设置中间部分子步骤说标题明
	 * @param text 说明
	 */
	protected void setTitleStepText(String text) {
		mtvGuideStep.setText(text);
	}
	
	/**
	 * 添加滑动视图
	 * @param view
	 */
	protected void addScrollView(View view) {
		mGuideScrollLayout.addScrollLayoutView(view);
	}
	
	/**
	 * 设置上一步Activity Intent
	 * @param preActivityIntent
	 */
	protected void setPreActivityIntent(Intent preActivityIntent) {
		mPreActivityIntent = preActivityIntent;
	}
	
	/**
	 * 设置下一步Activity Intent
	 * @param nextActivityIntent
	 */
	protected void setNextActivityIntent(Intent nextActivityIntent) {
		mNextActivityIntent = nextActivityIntent;
	}
	
	/**
	 * 子类继承实现保存当前信息至Preference
	 */
	protected void saveCurrentSettings() {
		
	}
	
	public int getCurrentScrollViewIndex() {
		return mCurrentViewIndex < 0 ? 0 : mCurrentViewIndex;
	}
	
	/**
	 * 设置是否显示动画
	 * @param isShowAnim
	 */
	public void setShowAnimationFlag(boolean isShowAnim) {
		mIsShowAnim = isShowAnim;
	}
	
	/**
	 * 设置是否有上一步
	 * @param hasPreStep
	 */
	public void setHasPreStepFlag(boolean hasPreStep) {
		mHasPreStep = hasPreStep;
	}
	
	/**
	 * 设置是否有下一步
	 * @param hasNextStep
	 */
	public void setHasNextStepFlag(boolean hasNextStep) {
		mHasNextStep = hasNextStep;
	}
	
	/**
	 * 跳转至当前滑动界面
	 * @param index
	 */
	public void snapToScreenView(int index){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// The offset treats each page as one screen wide: on a 720-pixel-wide display, index 2
		// scrolls to x = 1440.
		mGuideScrollLayout.snapToScreenView(index, width * index);
	}
	
	public void invalidateGuideScrollLayout() {
		mGuideScrollLayout.invalidate();
	}
	
	/**
	 * 处理返回键：有上一步则返回上一步，否则跳过全部引导
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press counts as activity for the idle animation timer.
		resetAnimHandlerTimer();
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// A step with no previous intent treats Back as skipping the guide: it marks the guide
			// finished, opens the final target and closes all steps.
			if (mPreActivityIntent != null) {
				slipToPre();
			} else {
				slipToNext(getLastStepJumpIntent(this));
				saveAndQuitAllGuide();
			}
		}
		// Every key, Back included, is still passed on to Activity after the handling above.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set by saveAndQuitAllGuide, so a step that comes back to the front after the guide was
		// left closes.
		if (mKillMyself) {
			finish();
		}
		// Once getLastStepJumpIntent has stored this flag, any guide step resumed later closes
		// itself.
		boolean isGuideFinished = PreferenceHelper.getDefPref(this).getBoolean("pref_key_guide_finished", false);
		if (isGuideFinished) {
			finish();
		}
		
		// Re-arms the idle timer that onPause cancelled.
		resetAnimHandlerTimer();
	}

	@Override
	protected void onPause() {
		// Keeps the idle animation from appearing while the step is not in the foreground.
		removeAnimHandlerTimer();
		super.onPause();
	}
	
	/**
	 * 跳转到下个步骤
	 */
	protected void slipToNext() {
		// Without a next intent the call does nothing, so upward swipes and the Next item are
		// ignored.
		if (mNextActivityIntent != null) {
			saveCurrentSettings();
			// CLEAR_TOP reuses an instance of the target already in the task and closes the
			// activities above it, so going back and forth does not stack up steps.
			mNextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mNextActivityIntent);
			// Uses the opposite animation pair from slipToPre.
			overridePendingTransition(R.anim.slip_top_out, R.anim.slip_bottom_in);
		}
	}
	
	/**
	 * 跳转到上一步
	 */
	protected void slipToPre() {
		if(mPreActivityIntent != null) {
			saveCurrentSettings();
			mPreActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mPreActivityIntent);
			overridePendingTransition(R.anim.slip_top_in, R.anim.slip_bottom_out);
		}
	}
	
	/**
	 * 跳转到下个步骤(指定的Activity)
	 * @param intent 下个步骤所执行的Activity的Intent
	 */
	protected void slipToNext(Intent intent) {
		// Unlike slipToNext(), there is no null check here: the caller must pass an intent.
		saveCurrentSettings();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slip_top_out, R.anim.slip_bottom_in);
	}
	
	/*协议OnGestureListener的方法*/
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d("GuideBaseActivity", "onFling... e1="+e1+"; e2="+e2+"; velocityX="+velocityX+"; velocityY="+velocityY);		
		// Distances are end minus start, so a downward fling has positive distanceY and leads to
		// the previous step.
		return doSlipAction(e2.getX() - e1.getX(), e2.getY() - e1.getY(), velocityX, velocityY);
	}
	/*协议OnGestureListener的方法*/
	
	/**
	 * 该方法用于滑动事件
	 * @param event 当前事件
	 * @return 获取是否消耗该事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("GuideBaseActivity", "onTouchEvent ... ");
		// Touches that reach the activity itself also restart the idle timer.
		resetAnimHandlerTimer();
		return mDetector.onTouchEvent(event);
	}
	
	/**
	 * 手势具体触发动作
	 * @param distanceX 
	 * @param distanceY
	 * @param velocityX
	 * @param velocityY
	 * @return 是否消耗事件
	 */
	private boolean doSlipAction(float distanceX, float distanceY, float velocityX, float velocityY) {
		boolean ret = false;
		
		// A move counts as horizontal when |dx| exceeds 0.577 times |dy|. With dx 50 and dy 100,
		// 50 is below 57.7, so the move is vertical, but 100 is under the 120 threshold and
		// nothing happens. With dx 30 and dy -150 the move goes to the next step.
		if(Math.abs(distanceX) > 0.577 * Math.abs(distanceY)) {
			//水平方向为主的滑动不切换步骤，返回false
		} else if(distanceY > 120) {
			slipToPre();
			ret = true;
		} else if(distanceY < -120) {
			slipToNext();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Created in onCreate on the main thread, so messages are handled there; only what == 1 does
	 * anything.
	 */
	private class IdleAnimationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					Log.d("GuideBaseActivity", "anim start after 3000ms");
					startAnim(GuideBaseActivity.this);
					// Re-arms the timer, so while animation stays enabled the dialog shows again
					// after each further 3000 ms without input.
					resetAnimHandlerTimer();
					break;
				default:
					break;
			}
		}
	}

	private void resetAnimHandlerTimer() {
		Log.d("GuideBaseActivity",  "resetAnimHandlerTimer ...  and start animation flag is :" + mIsShowAnim);
		// Removing before posting keeps at most one pending message, so each touch pushes the
		// deadline back by a full 3000 ms.
		mTimeHandler.removeMessages(1);
		Message msg = mTimeHandler.obtainMessage(1);
		if (mIsShowAnim) {
			mTimeHandler.sendMessageDelayed(msg, 3000L);
		}
	}
	
	private void removeAnimHandlerTimer() {
		Log.d("GuideBaseActivity",  "removeAnimHandlerTimer ... ");
		mTimeHandler.removeMessages(1);
	}
	
	private void startAnim(Context context) {
		GuideAnimationDialog guideAnimationDlg = new GuideAnimationDialog(context);
		guideAnimationDlg.show();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 match the cases in onOptionsItemSelected; the two flags are read
		// whenever this method builds the menu.
		menu.add(0, 0, 0, R.string.guide_pre).setEnabled(mHasPreStep);
		menu.add(0, 1, 0, R.string.guide_next).setEnabled(mHasNextStep);
		menu.add(0, 2, 0, R.string.guide_skip);
		return true;
	}
	
	private boolean isStartFromMenu(Context context) {
		SharedPreferences pref = PreferenceHelper.getDefPref(context);
		return pref.getBoolean("pref_key_guide_start_from_menu", false);
	}
	public Intent getLastStepJumpIntent(Context context) {
		Intent mainIntent = null;
		// Storing the finished flag before the target is chosen is a side effect: onResume then
		// closes any guide step that is brought back later.
		setGuideFinished();
		// The menu flag selects the ConversationList screen; otherwise the launch intent from
		// InitDbWaitingActivity is used.
		if (isStartFromMenu(context)) {
			// Skip all guide setting when user start the guide from menu directly
			// Intent to main activity
			mainIntent = new Intent(context, ConversationList.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			mainIntent = InitDbWaitingActivity.getLaunchIntent(context);
		}
		return mainIntent;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Skip (id 2) does the same as Back on a step that has no previous intent.
		switch (item.getItemId()) {
		case 0:
			slipToPre();
			break;
		case 1:
			slipToNext();
			break;
		case 2:
			slipToNext(getLastStepJumpIntent(this));
			saveAndQuitAllGuide();
			break;
		default:
			return true;
		}
		
		return false;
	}
	
	protected void saveAndQuitAllGuide() {
		// The static flags make steps finish in onResume, and the broadcast reaches every step
		// whose receiver is still registered, this one included, before finish().
		saveCurrentSettings();
		
		//重置
		GuideTwoActivity.mKillMyself = true;
		GuideThreeActivity.mKillMyself = true;
		GuideOneActivity.mKillMyself = true;
		
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("com.caltelix.msg.action.GIUDE_KILL_YOURSELF");
		sendBroadcast(intent);
		finish();
	}
	
	
	@Override
	protected void onDestroy() {
		Log.d("GuideBaseActivity", "onDestroy...: "+getClass().getName());
		super.onDestroy();
		// Balances the registerReceiver call made in onCreate.
		unregisterReceiver(mReceiver);
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.caltelix.msg.action.GIUDE_KILL_YOURSELF".equalsIgnoreCase(action)) {
				finish();
			}
		}
		
	};
	
	private void clearRedundantLayoutData() {
		findViewById(R.id.guide_desc_cb).setVisibility(View.GONE);
		findViewById(R.id.guide_operate_cb).setVisibility(View.GONE);
		findViewById(R.id.confirm_layout).setVisibility(View.GONE);
	}

	protected void setGuideFinished() {
		// Read back in onResume by every step.
		PreferenceHelper.putDefPrefSetting(this, "pref_key_guide_finished", true);
	}

	protected void setFirstInCaltelix(boolean isFirstInCaltelix) {
		// Static, so the first-run value set by GuideOneActivity is visible from the later steps.
		mIsFirstInCaltelix = isFirstInCaltelix;
	}
	
	protected boolean isFirstInCaltelix() {
		return mIsFirstInCaltelix;
	}
}
