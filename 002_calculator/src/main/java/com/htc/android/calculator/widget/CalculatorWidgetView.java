/*
 * Runs a full calculator inside a home-screen widget. After the host inflates the layout,
 * onLayoutInflated builds Persist, Logic and HistoryAdapter around the CalculatorDisplay and hands
 * one shared EventListener to the display and every button. Focus of the display's edit text
 * changes in two hops: handleMessage turns host notifications into UI messages, and
 * handleUiMessage applies them. onActivityDestroy calls release, which undoes this wiring. The
 * colour subclasses override only getLayoutResource.
 */
package com.htc.android.calculator.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;

import com.htc.android.calculator.CalculatorButton;
import com.htc.android.calculator.CalculatorDisplay;
import com.htc.android.calculator.CalculatorImageButton;
import com.htc.android.calculator.EventListener;
import com.htc.android.calculator.History;
import com.htc.android.calculator.HistoryAdapter;
import com.htc.android.calculator.Logic;
import com.htc.android.calculator.Persist;
import com.htc.home.AbstractWidgetView;

import java.util.ArrayList;
import java.util.Iterator;

public class CalculatorWidgetView extends AbstractWidgetView {
	/**
	 * Private codes that handleMessage posts to mUiHandler and handleUiMessage matches.
	 */
	private static final int DISABLE_FOCUS = 600;
	private static final int ENABLE_FOCUS = 500;
	public static final boolean USE_HISTORY = false;
	private CalculatorImageButton mButtonBack;
	private CalculatorButton mButtonDel;
	private ArrayList<CalculatorButton> mButtons;
	private Bitmap mCacheBitmap;
	private Context mContext;
	/**
	 * Shared by the display and all eighteen buttons; it drives Logic.
	 */
	EventListener mListener;
	private CalculatorDisplay mDisplay;
	private History mHistory;
	private Logic mLogic;
	private Persist mPersist;
	private int mPosition;
	/**
	 * Set on the root view and as the listener's default long-click handler; the host activity
	 * must implement View.OnLongClickListener or the cast fails.
	 */
	private View.OnLongClickListener mOnLongClickListener= new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
            boolean result=false;
			// Forward long clicks on the widget to the host activity
			if(mView!=null&&mHostActivity!=null){
				  ((View.OnLongClickListener) mHostActivity).onLongClick(mView);
				  result=true;
			}
			return result;

		}
		
	};
	protected boolean mSupportLandscape;
	private View mView;

	public CalculatorWidgetView() {
		
		mListener = new EventListener();
		
	}

	/**
	 * Del and back get their own fields (back is a CalculatorImageButton); the sixteen digit, dot
	 * and operator buttons go into mButtons. Each one gets the shared listener and is made
	 * non-focusable.
	 */
	private void findViews(View main) {
		mButtons = new ArrayList<CalculatorButton>();
		mButtonDel = (CalculatorButton) main.findViewById(R.id.del);
		mButtonDel.setEventListener(mListener);
		mButtonDel.setFocusable(false);
		mButtonBack = (CalculatorImageButton) main.findViewById(R.id.back);
		mButtonBack.setEventListener(mListener);
		mButtonBack.setFocusable(false);
		CalculatorButton buttonDigit0 = (CalculatorButton) main.findViewById(R.id.digit0);
		CalculatorButton buttonDigit1 = (CalculatorButton) main.findViewById(R.id.digit1);
		CalculatorButton buttonDigit2 = (CalculatorButton) main.findViewById(R.id.digit2);
		CalculatorButton buttonDigit3 = (CalculatorButton) main.findViewById(R.id.digit3);
		CalculatorButton buttonDigit4 = (CalculatorButton) main.findViewById(R.id.digit4);
		CalculatorButton buttonDigit5 = (CalculatorButton) main.findViewById(R.id.digit5);
		CalculatorButton buttonDigit6 = (CalculatorButton) main.findViewById(R.id.digit6);
		CalculatorButton buttonDigit7 = (CalculatorButton) main.findViewById(R.id.digit7);
		CalculatorButton buttonDigit8 = (CalculatorButton) main.findViewById(R.id.digit8);
		CalculatorButton buttonDigit9 = (CalculatorButton) main.findViewById(R.id.digit9);
		CalculatorButton buttonDot = (CalculatorButton) main.findViewById(R.id.dot);
		CalculatorButton buttonDiv = (CalculatorButton) main.findViewById(R.id.div);
		CalculatorButton buttonMul = (CalculatorButton) main.findViewById(R.id.mul);
		CalculatorButton buttonPlus = (CalculatorButton) main.findViewById(R.id.plus);
		CalculatorButton buttonMinus = (CalculatorButton) main.findViewById(R.id.minus);
		CalculatorButton buttonEqual = (CalculatorButton) main.findViewById(R.id.equal);
		mButtons.add(buttonDigit0);
		mButtons.add(buttonDigit1);
		mButtons.add(buttonDigit2);
		mButtons.add(buttonDigit3);
		mButtons.add(buttonDigit4);
		mButtons.add(buttonDigit5);
		mButtons.add(buttonDigit6);
		mButtons.add(buttonDigit7);
		mButtons.add(buttonDigit8);
		mButtons.add(buttonDigit9);
		mButtons.add(buttonDot);
		mButtons.add(buttonDiv);
		mButtons.add(buttonMul);
		mButtons.add(buttonPlus);
		mButtons.add(buttonMinus);
		mButtons.add(buttonEqual);
		Iterator iterator = mButtons.iterator();
		while (iterator.hasNext()) {
			CalculatorButton button = (CalculatorButton) iterator.next();
			button.setEventListener(mListener);
			button.setFocusable(false);
		}
	}

	/**
	 * Del and back are cleared one by one because they are not in mButtons. This uses mView,
	 * mButtons and mHistory, so onLayoutInflated must have run first.
	 */
	private void release() {
		if (mCacheBitmap != null) {
			mView.destroyDrawingCache();
		}
		mButtonDel.setEventListener(null);
		mButtonDel.setOnLongClickListener(null);
		mButtonBack.setEventListener(null);
		Iterator iterator = mButtons.iterator();
		while (iterator.hasNext()) {
			CalculatorButton button = (CalculatorButton) iterator.next();
			button.setEventListener(null);
		}
		mButtons.clear();
		mListener.setHandler(null, null);
		mListener.setDefaultOnLongClickListener(null);
		mHistory.clear();
	}

	public int getLayoutResource() {
		// Each override also clears mSupportLandscape as a side effect.
		mSupportLandscape = false;
		return R.layout.main;
	}

	public int getNotifyType() {
		return 20;
	}

	public int getSpanX() {
		return 4;
	}

	public int getSpanY() {
		return 4;
	}

	/**
	 * Only codes 1 and 2 are relayed; any other code is ignored.
	 */
	public void handleMessage(Message msg) {
		// Notification 2 takes focus away from the display, 1 gives it back
		if(msg.what==2){
			mUiHandler.sendEmptyMessage(DISABLE_FOCUS);
		}else if(msg.what==1){
			mUiHandler.sendEmptyMessage(ENABLE_FOCUS);
		}
	}

	public void handleUiMessage(Message msg) {
		// The base class sees every UI message first.
		super.handleUiMessage(msg);
		switch (msg.what) {
		case DISABLE_FOCUS:
			mDisplay.setEditTextFocusable(false);
			break;
		case ENABLE_FOCUS:
			mDisplay.setEditTextFocusable(true);
			// Once focusable again, the edit text, reached through Logic's display, requests
			// focus.
			mLogic.getDisplay().getEditText().requestFocus();
			break;
		}
	}

	public void onActivityDestroy() {
		super.onActivityDestroy();
		release();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Order matters: Persist supplies the History that Logic and HistoryAdapter both take, and the
	 * listener receives its Context and Logic.
	 */
	public void onLayoutInflated(View view, int index, Intent launchIntent) {
		super.onLayoutInflated(view, index, launchIntent);
		mContext = view.getContext();
		mView = view;
		mView.setDrawingCacheEnabled(false);
		mView.setOnLongClickListener(mOnLongClickListener);
		mPersist = new Persist(mContext);
		mHistory = mPersist.history;
		mDisplay = (CalculatorDisplay) view.findViewById(R.id.display);
		mLogic = new Logic(mContext, mHistory, mDisplay);
		HistoryAdapter adapter = new HistoryAdapter(mContext, mHistory, mLogic);
		mHistory.setObserver(adapter);
		mListener.setHandler(mContext, mLogic);
		mListener.setDefaultOnLongClickListener(mOnLongClickListener);
		mDisplay.setOnKeyListener(mListener);
		findViews(view);
		// The cache stays off while wiring and is enabled only afterwards; release checks the kept
		// bitmap.
		mView.setDrawingCacheEnabled(true);
		mCacheBitmap = mView.getDrawingCache();
	}

	private void onPositionChange() {
	}

	/**
	 * For example, setting 2 twice stores it twice but calls onPositionChange only once.
	 */
	public void setPosition(int position) {
		int oldPosition = mPosition;
		mPosition = position;
		if (oldPosition != position) {
			onPositionChange();
		}
	}
}
