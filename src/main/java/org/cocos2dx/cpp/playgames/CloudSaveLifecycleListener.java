/*
 * Manages the game's cloud save: dialogs on the current activity let the player choose download or
 * upload, and each choice hands a fixed save name to CloudOption, which does the transfer. Uploads
 * are gated by CloudOption's isAbleUseCloud flag and a "date" entry in the "save_date"
 * preferences; initCloudSaveTime sets both, and isSaveCloud reads the flag back. Local copies live
 * in a private "cloud_save" app directory beside a ".nosync" backup, and the base name comes from
 * the native getSaveFilename. A one-thread write executor and a one-permit semaphore let
 * isFileInConflict wait until a queued write task has run. Native callbacks are posted on the
 * application event bus wrapped in EventRunWithGLSurfaceView instead of being called directly.
 */
package org.cocos2dx.cpp.playgames;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PayUtil;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.cpp.utils.CloudOption;
import org.cocos2dx.cpp.utils.ConfirmDialog;
import org.cocos2dx.cpp.utils.CrashlyticsUtils;
import org.cocos2dx.cpp.utils.ProgressDialog;

public class CloudSaveLifecycleListener extends AppLifecycle {

	// Keep track of the save directory file name
	private static final String CLOUD_SAVE_DIRECTORY_NAME = "cloud_save";
	// Keep track of the temporary save file
	private static final String GOOGLE_TEMP_SAVE_FILENAME = "googlesave.temp";
	// Keep track of the conflict save file
	private static final String GOOGLE_TEMP_CONFLICT_SAVE_FILENAME = "googlesave_conflict.temp";
	// Keep track of the backup save file name
	private static final String CLOUD_SAVE_FILENAME_NOSYNC_SUFFIX = ".nosync";

	private static final long AWAIT_MAX_DELAY_IN_MILLIS = 5000;

	// Debug tag
	private static final String TAG = "CloudSaveAndroid";

	/**
	 * Shared instance, made by whichever getInstance overload runs first; the activity overload
	 * also swaps in the current activity on each call.
	 */
	private static CloudSaveLifecycleListener mInstance;

	/**
	 * Starts with one permit. writeCloudFile takes it away for each write, the write task gives it
	 * back when it ends, and isFileInConflict blocks on it until the permit is back.
	 */
	private SaveWriteSemaphore mSaveWriteSemaphore = new SaveWriteSemaphore(1);
	/**
	 * One worker thread and a queue that holds one waiting task, with DiscardOldestPolicy: if one
	 * write runs and another waits, a third submission drops the waiting one, so at most two write
	 * tasks exist at once.
	 */
	private ExecutorService savesWriteExecutor;
	private ExecutorService mReadExecutor;
	/**
	 * Set only when getInstance(Activity) creates the instance; showCloudSaveDialog,
	 * initCloudSaveTime and isSaveCloud read it, so that overload must have made the instance
	 * first.
	 */
	private static SharedPreferences sharedPreferences;
	private Activity mActivity = null;

	/**
	 * Used by getInstance(Activity); builds the same two executors as the public constructor and
	 * also keeps the activity.
	 */
	private CloudSaveLifecycleListener(Activity activity) {
		savesWriteExecutor = new ThreadPoolExecutor(1, 1, 1000L,
				TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		mReadExecutor = Executors.newSingleThreadExecutor();
		mActivity = activity;
	}

	/**
	 * Leaves mActivity null until getInstance(Activity) assigns it, so the dialog methods need
	 * that overload to be called first.
	 */
	public CloudSaveLifecycleListener() {
		savesWriteExecutor = new ThreadPoolExecutor(1, 1, 1000L,
				TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		mReadExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns the shared instance, creating it without an activity or preferences if none exists
	 * yet.
	 */
	public static CloudSaveLifecycleListener getInstance() {
		if (mInstance == null) {

			mInstance = new CloudSaveLifecycleListener();

		}
		return mInstance;
	}
	/**
	 * Only the call that creates the instance stores the "save_date" preferences, which stay null
	 * for an instance first made by getInstance(). Every call stores its activity, so the dialogs
	 * show on the activity that lives now.
	 */
	public static CloudSaveLifecycleListener getInstance(Activity activity) {
		if (mInstance == null) {
			sharedPreferences = activity.getSharedPreferences("save_date", Context.MODE_PRIVATE);
			mInstance = new CloudSaveLifecycleListener(activity);

		}
		mInstance.mActivity = activity;
		return mInstance;
	}

	/**
	 * Builds a new ConfirmDialog each call; the left button only closes it, and the right starts a
	 * download for every name in the list, which holds just "pc2.atgsave".
	 */
	public void showDownLoadDialog(){
		final ConfirmDialog dialog = new ConfirmDialog(mActivity);
		final List<String> fileNameList = new ArrayList<>();
		fileNameList.add("pc2.atgsave");
		dialog.initParam("\"确认\"下载存档后会覆盖本地的存档进度，确认下载吗？", "取消", "确认", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is shown before any download starts. CloudOption dismisses it
				// when the transfer ends.
				ProgressDialog.getInstance(mActivity).setMessage("正在下载存档...");
				ProgressDialog.getInstance(mActivity).show();
				// Each call only hands the name to CloudOption, and the confirm dialog is
				// dismissed as soon as the calls return.
				for (String fileName : fileNameList){
					Log.e("jing","文件为"+fileName);
					downloadCloud(fileName);
				}
				dialog.dismiss();
			}
		}, null);
		dialog.show();
	}
	/**
	 * Same shape as showDownLoadDialog, but confirming first clears CloudOption's isAbleUseCloud,
	 * so isSaveCloud reports false until initCloudSaveTime sets it again.
	 */
	public void showUploadDialog(){
		final List<String> fileNameList = new ArrayList<>();
		final ConfirmDialog dialog = new ConfirmDialog(mActivity);
		fileNameList.add("pc2.atgsave");

		dialog.initParam("\"确认\"上传存档后会覆盖之前的云端存档进度，确认上传吗？", "取消", "确认", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudOption.getInstance(mActivity).isAbleUseCloud = false;
				ProgressDialog.getInstance(mActivity).setMessage("正在上传存档...");
				ProgressDialog.getInstance(mActivity).show();
				for (String fileName : fileNameList){
					Log.e("jing","文件为"+fileName);
					uploadCloud(fileName);
				}
				dialog.dismiss();
			}
		}, null);
		dialog.show();
	}
	/**
	 * Builds the three listeners here, but sets up and shows the shared ConfirmDialog through
	 * runOnUiThread, since Android views must be touched on the UI thread.
	 */
	public void showCloudSaveDialog(){
		final OnClickListener leftClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.getInstance(mActivity).dismiss();
				showDownLoadDialog();
			}
		};
		final OnClickListener rightClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.getInstance(mActivity).dismiss();
				// isSaveCloud returns CloudOption's isAbleUseCloud flag; while it is false only a
				// toast appears and no upload dialog opens.
				if (!isSaveCloud()){
					Toast.makeText(mActivity,"游玩时间过短，无法使用云存功能。",Toast.LENGTH_LONG).show();
				}else {
					// Stores CloudOption's maxTime as the new "date"; commit writes synchronously
					// before the upload dialog opens.
					Editor editor = sharedPreferences.edit();
					editor.putString("date", CloudOption.getInstance(mActivity).maxTime);
					editor.commit();//提交修改
					showUploadDialog();
				}
			}
		};
		final OnClickListener closeClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.getInstance(mActivity).dismiss();
			}
		};
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConfirmDialog.getInstance(mActivity).initParam("", "存档下载", "存档上传", leftClick, rightClick, closeClick);
				ConfirmDialog.getInstance(mActivity).show();
			}
		});
	}
	private void downloadCloud(String saveFileName) {
		CloudOption.getInstance(mActivity).doDownload(saveFileName);
	}

	private void uploadCloud(String saveFileName) {
		CloudOption.getInstance(mActivity).doUpload(saveFileName, "110");
	}
	/**
	 * Records the current epoch milliseconds only while the flag is false, then sets the flag.
	 * Example: a first call at 1000 ms with the flag false stores "1000", and a call at 5000 ms
	 * finds the flag true and keeps "1000" unless an upload has cleared the flag in between.
	 */
	public void initCloudSaveTime(){
		String nowTime = String.valueOf(new Date().getTime());
		if (!CloudOption.getInstance(mActivity).isAbleUseCloud){
			System.out.println("初始化时间为："+nowTime);
			Editor editor = sharedPreferences.edit();
			editor.putString("date", nowTime);
			editor.commit();//提交修改
		}
		CloudOption.getInstance(mActivity).isAbleUseCloud = true;
	}
	/**
	 * Parses the stored "date" (falling back to CloudOption's maxTime) and logs it beside the
	 * current time, but returns only the flag. Long.valueOf throws NumberFormatException if the
	 * string is not a number.
	 */
	public boolean isSaveCloud(){

		long now = new Date().getTime();
		long old = Long.valueOf(sharedPreferences.getString("date", CloudOption.getInstance(mActivity).maxTime));
		System.out.println("初始化时间为："+old+"现在时间为："+now);
		return CloudOption.getInstance(mActivity).isAbleUseCloud;
	}

	/**
	 * Whichever value isSaveCloud returns, the non-cancelable variant is shown, posted to the UI
	 * thread.
	 */
	public void showExitDialog() {
		Log.e("jing","退出游戏");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isSaveCloud()){
					showExitDialog(false);
				}else {
					showExitDialog(false);
				}
			}
		});

	}
	/**
	 * With true, the message offers an upload before quitting, the left button opens the upload
	 * dialog and the third listener only dismisses; with false, the left button only dismisses and
	 * no third listener is passed.
	 */
	private void showExitDialog(boolean isCancelable) {
		final ConfirmDialog dialog = new ConfirmDialog(mActivity);
		String btn1str ;
		String btn2str;
		String msgstr;
		OnClickListener listener;
		if (isCancelable){
			btn1str = "上传存档";
			btn2str = "退出";
			msgstr = "您还没有上传本次游玩的存档，需要上传存档至云端吗？";
			listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};
		}else {
			btn1str = "取消";
			btn2str = "退出";
			msgstr = "是否退出游戏？";
			listener = null;
		}
		dialog.initParam(msgstr, btn1str, btn2str, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCancelable){
					// getInstance() returns the same singleton, so the upload dialog uses the
					// current mActivity.
					getInstance().showUploadDialog();
				}
				dialog.dismiss();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quits in this order: PayUtil.exitgame, finishing the activity, dismissing, then
				// System.exit(0) ends the process.
				PayUtil.exitgame();
				mActivity.finish();
				dialog.dismiss();
				System.exit(0);
			}
		}, listener);
		dialog.show();
	}

	/**
	 * PlayGamesLifecycleListener.checkIfUserIsNotConnected returns false, so this is false and the
	 * connection guards below never return early.
	 */
	private boolean checkIfGPGIsNotConnected() {
		return PlayGamesLifecycleListener.getInstance()
				.checkIfUserIsNotConnected();
	}

	/**
	 * Native save name plus ".nosync"; for example, "a.sav" gives "a.sav.nosync".
	 */
	private String getNoSyncFileName() {
		return getSaveFilename() + CLOUD_SAVE_FILENAME_NOSYNC_SUFFIX;
	}

	/**
	 * Returns true when either file is missing. Otherwise the native resolveConflicts receives the
	 * backup path first and the local path second; a nonzero answer copies the backup over the
	 * local save and returns false, and zero copies the local save over the backup, returning
	 * false only if that copy fails.
	 */
	private boolean resolveLocalConflict() {
		File localSave = new File(
				addSeparatorToFileIfNeeded(getCloudDirectory())
						+ getSaveFilename());
		File backupSave = new File(
				addSeparatorToFileIfNeeded(localSave.getParent())
						+ getNoSyncFileName());
		if (!localSave.exists() || !backupSave.exists()) {
			return true;
		}

		int betterResolution = resolveConflicts(new Object[] {
				backupSave.getAbsolutePath(), localSave.getAbsolutePath() });
		if (betterResolution != 0) {
			Log.d(TAG, "local backup is better resolution no need to resolve");
			copyFiles(backupSave, localSave);
			return false;
		} else {
			Log.d(TAG, "cloud save is better resolution resolving!");
			if (!copyFiles(localSave, backupSave)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Implemented natively; receives the two absolute paths as an Object array, backup first.
	 */
	public native int resolveConflicts(Object[] objects);

	public boolean resolveGPGFileConflict() {
		return false;
	}

	/**
	 * Wraps the native syncCloudCallback in an EventRunWithGLSurfaceView posted on the application
	 * event bus instead of calling it directly.
	 */
	public void syncCloudCallbackWrapper() {
		PuzzleCraftApplication
				.getAppInstance()
				.getEventBus()
				.post(new AppActivity.EventRunWithGLSurfaceView(new Runnable() {

					@Override
					public void run() {
						syncCloudCallback();
					}
				}));
	}

	public native void syncCloudCallback();

	/**
	 * Context.getDir creates the directory when needed; if it is still missing and mkdirs fails,
	 * the error goes to Crashlytics and an empty string is returned instead of a path.
	 */
	public String getCloudDirectory() {
		File dir = PuzzleCraftApplication.getAppInstance().getDir(CLOUD_SAVE_DIRECTORY_NAME, Context.MODE_PRIVATE);
		if (!dir.exists() && !dir.mkdirs()) {
			CrashlyticsUtils.logException(new Exception(
					"could not create cloud directory " + dir.getAbsolutePath()));
			return "";
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Looks only for the named file inside the local cloud_save directory.
	 */
	public boolean isFileInCloud(String fileName) {
		String cloudDirectory = getCloudDirectory();
		String path = (!cloudDirectory.endsWith(File.separator)) ? cloudDirectory + File.separator
				: cloudDirectory;
		path += fileName;
		return new File(path).exists();
	}

	/**
	 * If the save file is missing, logs to Crashlytics and returns before taking a permit.
	 * Otherwise it takes the permit and queues a task that gives it back, so isFileInConflict
	 * blocks until that task has run.
	 */
	public void writeCloudFile(String localCloudSaveFile) {

		if (checkIfGPGIsNotConnected()) {
			return;
		}
		File localCloudBackupSaveFile = new File(
				addSeparatorToFileIfNeeded(new File(localCloudSaveFile)
						.getParent()) + getNoSyncFileName());

		if (!new File(localCloudSaveFile).exists()) {
			CrashlyticsUtils.logException(new Exception(
					"cloud save don't exists"));
			return;
		}

		// With a write already pending the count is 0, so the override below logs and skips the
		// reduction, and the count stays at zero.
		mSaveWriteSemaphore.reducePermits(1);
		savesWriteExecutor.execute(new Runnable() {

			@Override
			public void run() {

				if (mSaveWriteSemaphore.availablePermits() > 0) {
					// If a permit is present when the task runs, it is logged and removed before the
					// release below, so the count is one after every write task.
					Log.v(TAG, "release permits are more than zero "
							+ mSaveWriteSemaphore.availablePermits());
					CrashlyticsUtils.logException(new Exception(
							"release permits are more than zero "
									+ mSaveWriteSemaphore.availablePermits()));
					mSaveWriteSemaphore.reducePermits(mSaveWriteSemaphore
							.availablePermits());
				}

				// The write has ended: give back the permit that writeCloudFile took.
				mSaveWriteSemaphore.release();
			}
		});

	}

	/**
	 * Checks for a local conflict between the cloud save and its backup.
	 * Always reports no conflict.
	 *
	 * @param path
	 *            The absolute path of the cloud backup
	 * @return <code>false</code>
	 */
	public boolean isFileInConflict(final String path) {
		// Blocks while a write task holds the permit; an interrupt is swallowed by
		// acquireWriteSemaphore and the method goes on.
		acquireWriteSemaphore();
		checkIfGPGIsNotConnected();

		File localCloudBackupSaveFile = new File(
				addSeparatorToFileIfNeeded(getCloudDirectory())
						+ getNoSyncFileName());

		File localCloudSaveFile = new File(
				addSeparatorToFileIfNeeded(getCloudDirectory())
						+ getSaveFilename());

		boolean isLocalConflict = false;

		Log.d(TAG, "is local conflict " + isLocalConflict);

		// Gives the permit back so later writes and checks can take it.
		mSaveWriteSemaphore.release();

		return false;
	}

	/**
	 * On interrupt, prints the stack trace and returns without a permit.
	 */
	private void acquireWriteSemaphore() {
		try {
			mSaveWriteSemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Copies the file at path into cloud_save under its own name. Nothing happens when the source
	 * is missing, or when shouldReplace is false and a copy already exists there.
	 */
	public void moveFileToCloud(final String path, boolean shouldReplace) {
		if (checkIfGPGIsNotConnected()) {
			return;
		}
		final File localFile = new File(path);
		if (!localFile.exists()) {
			return;
		}
		File cloudFile = new File(addSeparatorToFileIfNeeded(getCloudDirectory()) + localFile.getName());
		File localNoSync = new File(addSeparatorToFileIfNeeded(cloudFile.getParent())
				+ getNoSyncFileName());

		// shouldn't replace the file on the cloud!
		if (!shouldReplace && cloudFile.exists()) {
			return;
		}

		// copyFiles takes the destination first: cloudFile receives localFile's bytes.
		if (!copyFiles(cloudFile, localFile)) {
			return;
		}
		localNoSync.exists();

	}

	/**
	 * Appends File.separator unless it is already there; for example, "/data/x" becomes
	 * "/data/x/", and "/data/x/" is unchanged.
	 */
	private String addSeparatorToFileIfNeeded(String path) {
		return (!path.endsWith(File.separator)) ? path + File.separator
				: path;
	}

	public void readCloudFile() {

	}

	/**
	 * If the save exists in cloud_save, it is copied to path and then deleted, which makes a move;
	 * if the copy fails, the cloud copy stays. If there is no cloud save and nothing at path, an
	 * empty file is created at path.
	 */
	public void moveFileFromCloud(String path, boolean initialSync) {
		String local = getCloudDirectory();
		local = (!local.endsWith(File.separator)) ? local + File.separator
				: local;
		local += getSaveFilename();

		File localFile = new File(local);
		File newFile = new File(path);

		if (localFile.exists()) {
			if (copyFiles(newFile, localFile)) {
				localFile.delete();
			} else {
				return;
			}
		} else if (!newFile.exists()) {
			// certify that the file exists
			try {
				// createNewFile needs the parent directory to exist; on IOException the error is
				// printed and sent to Crashlytics.
				newFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				CrashlyticsUtils.logException(e);
			}
		}
	}

	/**
	 * Copies localFile's bytes into cloudFile, replacing it. Returns false when the copy fails.
	 */
	private boolean copyFiles(File cloudFile, File localFile) {
		// try-with-resources closes both streams even on error; opening the output truncates
		// cloudFile first, so a failed copy can leave it partly written.
		try (FileInputStream in = new FileInputStream(localFile);
				FileOutputStream out = new FileOutputStream(cloudFile)) {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of file; only the count read is written, so the last short
			// chunk is copied exactly.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			CrashlyticsUtils.logException(e);
			return false;
		}
	}

	public void deleteCloud() {

	}

	public native String getSaveFilename();

	/**
	 * Makes Semaphore's protected reducePermits public, with guards.
	 */
	class SaveWriteSemaphore extends Semaphore {

		public SaveWriteSemaphore(final int permits) {
			super(permits);
		}

		@Override
		public void reducePermits(final int reduction) {
			// Zero or negative reductions are logged and ignored, and a reduction larger than the
			// free permits (for example 1 with 0 free) is skipped, so the count never goes
			// negative.
			if (reduction <= 0) {
				CrashlyticsUtils.logException(new Exception(
						"Permits reduction was negative"));
			} else {
				final int available = availablePermits();
				if (available < reduction) {
					Log.d(TAG, "Tried to release more permits than was available(" +
							available + ")");
					return;
				}
				super.reducePermits(reduction);
			}
		}
	}
}
