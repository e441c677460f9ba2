/*
 * Modal confirm dialog with a message, up to two labelled buttons and an optional close button,
 * styled with R.style.dialog and laid out from R.layout.confirm_dialog. Callers give text and
 * listeners to initParam and then show the dialog. onCreate inflates the layout, looks up the
 * views in initModule and applies the stored values in initView. A button is shown only when it
 * has a listener, so passing null hides it. Touches outside and the back key are both disabled, so
 * the dialog closes only through code such as a listener calling dismiss.
 */
package org.cocos2dx.cpp.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.cocos2dx.hellocpp.R;

/**
 * Text and listeners are set through initParam. onCreate applies them when the view is built, and
 * initParam applies them again to a view that is already built.
 */
public class ConfirmDialog extends android.app.Dialog {
	private static ConfirmDialog confirmDialogInstance = null;

	public ConfirmDialog(Context context) {
		super(context, R.style.dialog);
	}

	/**
	 * Shared instance tied to the last Context passed. Another Context gets a new dialog.
	 */
	public static ConfirmDialog getInstance(Context con) {
		// Dialog wraps the given context in a theme wrapper, so the wrapper's base context is what
		// gets compared with con. The cast assumes getContext returns a ContextWrapper.
		if (confirmDialogInstance == null
				|| ((ContextWrapper) confirmDialogInstance.getContext()).getBaseContext() != con) {
			confirmDialogInstance = new ConfirmDialog(con);
		}

		return confirmDialogInstance;
	}

	/**
	 * These stay null until onCreate runs. initParam uses message being null to tell whether the
	 * views exist yet.
	 */
	private TextView message = null;
	private Button btnCancel = null;
	private Button btnConfirm = null;
	private Button btnClose = null;

	/**
	 * With these empty defaults and null listeners, a dialog shown without initParam has a blank
	 * message and no buttons.
	 */
	private String leftText = "";
	private String rightText = "";
	private String msgText = "";

	private View.OnClickListener leftBtnClick = null;
	private View.OnClickListener rightBtnClick = null;
	private View.OnClickListener closeBtnClick = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		initModule();
		initView();
	}

	private void initView() {
		// msgText is null when initParam received null, and the layout's own text is then kept.
		if(msgText != null){
			message.setText(msgText);
		}

		initLeftBtn(leftText, leftBtnClick);
		initRightBtn(rightText, rightBtnClick);
		initCloseBtn(closeBtnClick);
	}

	private void initCloseBtn(View.OnClickListener clickListener) {
		if (clickListener == null) {
			btnClose.setVisibility(View.GONE);
		} else {
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setOnClickListener(clickListener);
		}
	}

	private void initRightBtn(String text,
			View.OnClickListener clickListener) {
		if (clickListener == null) {
			btnConfirm.setVisibility(View.GONE);
		} else {
			// A null label keeps the layout's text but still shows the button.
			if (text != null) {
				btnConfirm.setText(text);
			}
			btnConfirm.setVisibility(View.VISIBLE);
			btnConfirm.setOnClickListener(clickListener);
		}
	}

	private void initLeftBtn(String text,
			View.OnClickListener clickListener) {
		if (clickListener == null) {
			btnCancel.setVisibility(View.GONE);
		} else {
			if (text != null){
				Log.e("jing","setLeft");
				btnCancel.setText(text);

			}
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(clickListener);
		}
	}

	private void initModule() {
		Log.e("jing", "initModule");
		message = findViewById(R.id.confirm_msg_id);
		btnCancel = findViewById(R.id.btn_cancel);
		btnConfirm = findViewById(R.id.btn_confirm);
		btnClose = findViewById(R.id.confirm_close);
	}

	public void initParam(String message, String leftBtn, String rightBtn,
			View.OnClickListener leftBtnClick, View.OnClickListener rightBtnClick,
			View.OnClickListener closeBtnClick) {
		Log.e("jing","initParam");
		this.msgText = message;
		this.leftText = leftBtn;
		this.rightText = rightBtn;
		this.leftBtnClick = leftBtnClick;
		this.rightBtnClick = rightBtnClick;
		this.closeBtnClick = closeBtnClick;
		if (this.message != null) {
			initView();
		}
	}


}
