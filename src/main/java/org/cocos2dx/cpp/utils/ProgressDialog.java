/*
 * Loading dialog that cannot be cancelled. It shows a fixed message and spins an image, built from
 * R.layout.progress_dialog in onCreate.
 */
package org.cocos2dx.cpp.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.cocos2dx.hellocpp.R;

public class ProgressDialog extends android.app.Dialog{
	private static ProgressDialog progressDialogInstance = null;
	public ProgressDialog(Context context) {
		super(context, R.style.dialog);
	}
	
	/**
	 * Shared instance tied to the last Context passed. Another Context gets a new dialog.
	 */
	public static ProgressDialog getInstance(Context con){
		if(progressDialogInstance == null
				|| ((ContextWrapper) progressDialogInstance.getContext()).getBaseContext() != con){
			progressDialogInstance = new ProgressDialog(con);
		}
		return progressDialogInstance;
	}
	
	private String messageText =  "正在加载...";
 
	private TextView message = null;
	private ImageView progressImage = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		initView();
		setAnimate();
	}

	private void initView() {
		setProgressMsg();
	}

	private void setProgressMsg() {
		message = findViewById(R.id.progress_msg_id);
		progressImage = findViewById(R.id.progress_load);
		message.setText(messageText);
	}

	private void setAnimate() {
		// Rotates from 0 to 359 degrees around the image centre (0.5 of its own width and height)
		// every 2000 ms and repeats without end.
		Animation anim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(2000);
		anim.setFillAfter(true);
		anim.setRepeatCount(Animation.INFINITE);
		progressImage.setAnimation(anim);
	}

	/**
	 * The body is empty, so the shown text always stays messageText.
	 */
	public void setMessage(String strMessage) {
	}
}
