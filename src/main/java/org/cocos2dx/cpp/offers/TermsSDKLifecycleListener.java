/*
 * Coordinates the age verification result with the native side's request to show terms, in either
 * order. ageVerificationCriteriaMet and ageVerificationCriteriaNotMet record the result and mark
 * it known; showTerms then reports a known result straight away through the native
 * termsFinishedCallback, posts the terms dialog over the event bus when
 * ageVerificationPendingDialogDisplay flagged one, or else reports the current result. On creation
 * it also finishes a launcher-started activity that is not the root of its task.
 */
package org.cocos2dx.cpp.offers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.otto.Bus;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class TermsSDKLifecycleListener extends AppLifecycle
{
	/**
	 * getJniInstance returns this field, which stays null until getInstance has run; the public
	 * constructor does not set it.
	 */
	private static TermsSDKLifecycleListener sInstance = null;
	private Bus mBus;
	private boolean mShouldDisplayTermsDialog = false;
	private boolean mShowTermsCalled = false;
	private boolean mIsAgeCriteriaMet = false;
	private boolean mTermsCallbackCalled = false;

	private String mPrivacyPolicyUrl;
	private String mEULAUrl;
	private String mTosUrl;
	
	public static TermsSDKLifecycleListener getInstance()
	{
		if(sInstance == null) {
			sInstance = new TermsSDKLifecycleListener();
		}
		return sInstance;
	}

	public TermsSDKLifecycleListener()
	{
		// Needs the application instance to exist already, since the bus comes from it.
		mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		//If activity is not the root of its task and was started from the launcher,
		//finish it.
		if (!activity.isTaskRoot())
		{
			Intent intent = activity.getIntent();
			String intentAction = intent.getAction();

			// Only a launcher MAIN start is finished; other intents opening a non-root instance
			// are left alone.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && 
					intentAction.equals(Intent.ACTION_MAIN))
			{
				activity.finish();
			}
		}
	}
	
	private boolean areTermsIntentsInitialized()
	{
		return mTosUrl == null || mEULAUrl == null || mPrivacyPolicyUrl == null;
	}
	
	@Override
	public void onDestroy(Activity activity)
	{
		super.onDestroy(activity);
	}

	public static Object getJniInstance()
	{
		return sInstance;
	}
	/**
	 * Shows the terms dialog if one is pending, otherwise reports the age verification result.
	 */
	public void showTerms()
	{
		//if the terms result is already known, report it right away
		if(mTermsCallbackCalled) 
		{
			termsFinishedCallback(mIsAgeCriteriaMet);
			return;
		}
		// Recorded so a criteria result that arrives later is reported at once by termsCallback.
		mShowTermsCalled = true;
		if(mShouldDisplayTermsDialog) 
		{
			// The dialog call is wrapped in AppActivity.EventRunWithGLSurfaceView and posted on
			// the bus, so the handler of that event decides where it runs.
			mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable()
			{
				@Override
				public void run() {
					displayTermsDialog();				
				}
			}));
		}
		else 
		{
			// With no dialog pending, reports the current value, which is false before any
			// criteria callback; a later criteria callback reports again because mShowTermsCalled
			// is now set.
			termsFinishedCallback(mIsAgeCriteriaMet);
		}
	}
	
	public void hidePopOffer()
	{
		mBus.post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction() 
		{
			@Override
			public void run(Activity activity) {

			}
		}));
	}
	
	public String getURLForPrivacyPolicy() {
		// Returns a fixed address; mPrivacyPolicyUrl is not read here.
		return "http://publisher.example/statement/PrivacyPolicy.html";
	}

	public String getURLForTOS() {
		return mTosUrl;
	}

	public String getURLForEULA() {
		return mEULAUrl;
	}

	private Uri getUriForIntent(Intent intent) {
		return intent.getData();
	}
	
	/* Defining callback for cpp for indicating end of age verification */
	public native void termsFinishedCallback(boolean isAgeVerificationCriteriaMet);

	public void initializeSDK()
	{
	}

	public void pauseDrawing()
	{
	}

	public void restartDrawing()
	{
	}

	public void offersClosed()
	{
	}

	public void offersReleased()
	{
	}

	public void showPopOffer()
	{
	}
	
	private void displayTermsDialog()
	{
		
	}

	private void initializeTermsIntents()
	{
	}
	
	public void countryIsRealNameSensitive()
	{
	}
	
	public void ageVerificationCriteriaMet() 
	{
		mShouldDisplayTermsDialog = false;
		mIsAgeCriteriaMet = true;
		termsCallback(true);
	}
	
	public void ageVerificationCriteriaNotMet() 
	{
		mIsAgeCriteriaMet = false;
		termsCallback(false);
	}
	
	private void termsCallback(boolean isAgeCriteriaMet)
	{
		// If showTerms came first, the result goes to native now; otherwise marking it known lets
		// the next showTerms report it. Example: criteria met, then showTerms, gives a single
		// native call with true, made from showTerms.
		if(mShowTermsCalled) {
			termsFinishedCallback(isAgeCriteriaMet);
		}
		mTermsCallbackCalled = true;
	}
	
	public void ageVerificationPendingDialogDisplay() 
	{
		// Read only by showTerms, and only while no criteria result is known.
		mShouldDisplayTermsDialog = true;
	}
}
