/*
 * Holds Play Games sign-in and achievement state behind a lazily created singleton that is
 * registered on the application event bus between onStart and onStop. The native login,
 * full-authentication and deauthentication callbacks are posted to that bus wrapped in
 * EventRunWithGLSurfaceView instead of being called directly. An achievement report made while the
 * user counts as disconnected, or before the achievement list flag is set, is pushed onto a stack
 * for later. checkIfUserIsNotConnected returns false, so isLogged returns true, and
 * isFullyAuthenticated depends on the user ID, display name and download flag.
 */
package org.cocos2dx.cpp.playgames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;

public class PlayGamesLifecycleListener extends AppLifecycle {
	private static final String ENC_IV = "ENC_IV_PLACEHOLDER";
	private static final String ENC_KEY = "ENC_KEY_PLACEHOLDER";
	private static final int CONNECT_DELAY_TIMEOUT_MILLIS = 5000;

	private static PlayGamesLifecycleListener sInstance;

	private Bus mBus;

	private String mCurrentUserID;
	private String mUserDisplayName;
	private boolean mIsLoginWithUI = false;

	/**
	 * Starts as an empty, non-null list; isFullyAuthenticated still checks it for null.
	 */
	private ArrayList<String> mFriendIDs = new ArrayList<String>();

	private ArrayMap<String, LocalAchievement> mLoadedAchievements = new ArrayMap<String, LocalAchievement>();

	private Timer mConnectionTimer;

	/**
	 * Filled by reportAchievementProgress whenever it cannot report at once; Stack's pop would
	 * hand back the newest entry first.
	 */
	private Stack<LateAchievementData> mLateAchievements = new Stack<LateAchievementData>();
	private boolean mIsDataDownloaded = false;
	/**
	 * Until this is true, every achievement report goes to mLateAchievements.
	 */
	private boolean mIsAchievementListDownloaded = false;
	private static final boolean REFRESH_CACHE = false;

	private final String ENCODING_UTF_8 = "UTF-8";

	private static final int RESOLUTION_REQUEST_CODE = 14;

	private static final int ACTIVITY_LEADERBOARDS_RESULT_CODE = 664;
	private static final int ACTIVITY_ACHIEVEMENTS_RESULT_CODE = 665;
	private static final int PLAY_SERVICES_RESULT_CODE = 667;

	/**
	 * Takes the application's event bus once; creating the Timer starts its background thread,
	 * which onDestroy cancels.
	 */
	public PlayGamesLifecycleListener() {
		mBus = PuzzleCraftApplication.getAppInstance().getEventBus();
		mConnectionTimer = new Timer();
	}

	public static PlayGamesLifecycleListener getInstance() {
		if (sInstance == null) {
			sInstance = new PlayGamesLifecycleListener();
		}
		return sInstance;
	}

	// ------------------------------
	// Activity Events
	// ------------------------------

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onStart(Activity activity) {
		// Registered here and unregistered in onStop, so bus events reach this instance only while
		// the activity is started.
		mBus.register(this);

		super.onStart(activity);

	}

	@Override
	public void onStop(Activity activity) {

		mBus.unregister(this);

		super.onStop(activity);

	}

	@Override
	public void onDestroy(final Activity activity) {
		// Cancelling ends this instance's timer thread. Clearing the singleton makes the next
		// getInstance build a new instance with a fresh Timer and bus reference.
		mConnectionTimer.cancel();
		sInstance = null;
		super.onDestroy(activity);

	}

	@Override
	public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {

	}

	/**
	 * Player ID callback
	 *
	 * @param success
	 */
	private void onLoginCallback(final boolean success) {
		// Clears the UI-login guard first, so loginWithUI and silentLogin stop returning early,
		// then posts the native loginCallback.
		mIsLoginWithUI = false;
		mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {

			@Override
			public void run() {
				loginCallback(success);
			}
		}));
	}

	private void onFullAuthenticationCallback() {
		mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {

			@Override
			public void run() {
				fullAuthenticationCallback();
			}
		}));
	}

	/**
	 * AES in CBC mode with PKCS7 padding. The key's UTF-8 bytes are used as they are, so
	 * Cipher.init fails unless they are 16, 24 or 32 bytes long; any exception is printed and null
	 * is returned.
	 */
	private byte[] encrypt(byte[] text, String key, String iv) {
		try {
			byte[] ivBytes = iv.getBytes(ENCODING_UTF_8);
			Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(ENCODING_UTF_8), "AES");
			// IV padded or truncated to 16 bytes
			byte[] paddedIvBytes = new byte[16];
			// For example, a 10-byte IV is followed by six zero bytes, and a 20-byte IV keeps only
			// its first 16.
			System.arraycopy(ivBytes, 0, paddedIvBytes, 0, ivBytes.length <= 16 ? ivBytes.length : 16);
			ecipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(paddedIvBytes));

			return ecipher.doFinal(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}



	/**
	 * Returns false, so isLogged returns true and only the achievement list flag defers reports.
	 */
	protected boolean checkIfUserIsNotConnected() {

		return false;
	}

	public void silentLogin() {

		if (mIsLoginWithUI) {
			return;
		}
	}

	/**
	 * @return <code>true</code> if all relevant data was downloaded, <code>false</code> otherwise
	 */
	public boolean isFullyAuthenticated() {
		// All four must hold; TextUtils.isEmpty treats null as empty, so an unset user ID or
		// display name fails the check.
		return mFriendIDs != null && mIsDataDownloaded && !TextUtils.isEmpty(mCurrentUserID) && !TextUtils.isEmpty(mUserDisplayName);
	}

	public boolean isLogged() {
		return !checkIfUserIsNotConnected();
	}

	public void loginWithUI() {
		if (mIsLoginWithUI) {
			// already opened or trying to do so
			return;
		}
	}

	public void logout() {

	}

	public void reportAchievementProgress(final String id, final float value) {

		if (checkIfUserIsNotConnected() || !mIsAchievementListDownloaded) {
			// not connected or achievement list is not downloaded yet: keep it for later
			mLateAchievements.push(new LateAchievementData(id, value));
			return;
		}

		handleAchievementProgress(id, value);
	}

	// ------------------------------
	// Connection Callbacks
	// ------------------------------
	public void onConnected(Bundle connectionHint) {

	}

	public void onConnectionSuspended(int cause) {

	}

	public void reportLeaderboardScore(final String leaderboard, final long score) {

	}

	public void reportScore(final String leaderboard, int score) {


	}

	private void handleAchievementProgress(final String id, final float value) {


	}

	private void loadAchievementData() {


	}

	private void loadPlusData(final String currentAccountName) {

	}

	/**
	 * Immutable pair of achievement id and progress, kept on mLateAchievements until it can be
	 * reported.
	 */
	class LateAchievementData {
		public final String achievementID;
		public final float achievementProgress;

		public LateAchievementData(final String id, final float progress) {
			achievementID = id;
			achievementProgress = progress;
		}

	}

	public void showAchievementsView() {


	}

	public void showLeaderboard() {

	}

	class LocalAchievement {
	}

	public native void deauthenticatePlayGames();

	public native void loginCallback(boolean success);

	public native void fullAuthenticationCallback();

	public native void setUserData(String userID, String userDisplayName, Object friendsIDs[]);

	private void scheduleWatchdog() {

	}

	/**
	 * Posts the native deauthenticatePlayGames on the event bus, the same way as the login
	 * callbacks.
	 */
	private void deauthenticatePlayGamesCallbackWrapper() {
		mBus.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {

			@Override
			public void run() {
				deauthenticatePlayGames();
			}
		}));
	}

	// --------------------------------------------------------------------------------------------

	class ConnectionWatchdog extends TimerTask {

		@Override
		public void run() {
		}

	}

	private void stopTimer() {

	}
}
