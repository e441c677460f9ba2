/*
 * Moves a save file between the activity's private files directory and a cloud save service, keyed
 * by the userId field. doUpload reads the named local file into memory and passes it to
 * CloudSaveServer.upload. doDownload fetches bytes and, when some arrive, asks the user in a
 * ConfirmDialog before overwriting the local file. cloudFileName is shared state: each entry point
 * sets it before getFilePath builds the path from it. Every return path of both methods dismisses
 * the ProgressDialog for the current activity.
 */
package org.cocos2dx.cpp.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import example.publisher.CloudSaveServer;

import org.cocos2dx.cpp.playgames.CloudSaveLifecycleListener;

/**
 * Singleton that holds the Activity passed to the latest getInstance call.
 */
public class CloudOption {
	public boolean isAbleUseCloud = false;
	public String maxTime = "26014556715250";
	public boolean isEnterGame = false;
	/**
	 * Must be set before doUpload or doDownload is called, because a null value blocks both in
	 * loginCloud.
	 */
	public String userId = null;

	// cloud
	private String cloudFileName = null;
	private String appId = "YOUR_APP_ID";
	private String token = "token";
	private String channel = "channel";
	private String sign = "sign";

	private static CloudOption cloudInstance = null;
	private Activity mActivity = null;

	private CloudOption(Activity act) {
		mActivity = act;
	}

	public static CloudOption getInstance(Activity act) {
		if (cloudInstance == null) {
			cloudInstance = new CloudOption(act);
		}
		// This runs even when the instance already exists, so getFilePath reads getFilesDir from
		// the activity passed most recently.
		cloudInstance.mActivity = act;

		return cloudInstance;
	}

	/**
	 * A null userId field shows a short toast, closes the loading dialog and blocks upload and
	 * download. The check reads the field, not the userId parameter of doUpload.
	 */
	private boolean loginCloud() {
		if (userId == null) {
			Toast.makeText(mActivity, "\u8bf7\u767b\u5f55", Toast.LENGTH_SHORT)
					.show();
			ProgressDialog.getInstance(mActivity).dismiss();
			return false;
		}
		return true;
	}

	public void doUpload(String cloudFile, String userId) {
		if (!loginCloud())
			return;
		cloudFileName = cloudFile;
		// getSaveFile relies on cloudFileName being set on the line above.
		byte[] cloudData = getSaveFile();

		// An empty or absent local file still passes this check, because getSaveFile returns a
		// one-byte array for it, and that byte is uploaded.
		if (null == cloudData || cloudData.length <= 0) {
			Log.e("jing", "\u83b7\u53d6\u5b58\u50a8\u6587\u4ef6\u5931\u8d25\u3002");
			ProgressDialog.getInstance(mActivity).dismiss();
			return;
		} else {
			Log.e("jing", "\u83b7\u53d6\u5b58\u50a8\u6587\u4ef6\u6210\u529f\u3002");
		}
		CloudSaveServer.upload(this.userId, cloudFileName, cloudData);
		// The dialog closes after CloudSaveServer.upload returns, whatever the upload did.
		ProgressDialog.getInstance(mActivity).dismiss();
	}

	public void doDownload(String cloudFile) {
		if (!loginCloud())
			return;
		Log.e("jing", cloudFile + "====doDownload user is == " + userId);
		cloudFileName = cloudFile;
		byte[] cloudArchive = CloudSaveServer.download(userId, cloudFile);
		ProgressDialog.getInstance(mActivity).dismiss();
		// A null result shows no dialog and leaves the local file unchanged.
		if (cloudArchive != null) {
			showIsUseCloudArchive(cloudArchive, cloudFile);
		}
	}


	/**
	 * Reads the whole file into memory. A zero-length or absent file gives a one-byte array
	 * holding a space, and a failed read gives null. The int cast assumes the length fits in an int.
	 */
	private byte[] getSaveFile() {
		String filePath = getFilePath();
		if (filePath == null || filePath.isEmpty()) {
			Log.e("jing", "\u6587\u4ef6\u627e\u4e0d\u5230");
			return null;
		}
		File file = new File(filePath);
		// File.length returns 0 for a file that does not exist, which is why an absent file takes
		// this branch as well.
		if (file.length() < 1) {
			Log.e("jing", "\u6587\u4ef6\u4e3a\u7a7a");
			return " ".getBytes();
		}
		// For example, a 1024-byte file gives a 1024-byte buffer.
		int len = (int) file.length();
		byte[] data = new byte[len];

		Log.e("jing", cloudFileName + "===get\u6587\u4ef6\u5927\u5c0f\u4e3a===" + file.length());
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(filePath);
			fin.read(data);
			Log.e("jing", cloudFileName + len + "+sb\u6587\u4ef6\u5185\u5bb9\u4e3a\uff1a+" + new String(data));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Overwrites the local file named cloudFile with the downloaded bytes, then notifies
	 * CloudSaveLifecycleListener through syncCloudCallbackWrapper. The notice is skipped when
	 * opening or writing throws.
	 */
	private void setSaveFile(byte[] cloudArchive, String cloudFile) {
		cloudFileName = cloudFile;
		String archiveString = cloudFile + cloudArchive.length + "==\u6587\u4ef6\u5199\u5165\u5185\u5bb9\u4e3a===:" + cloudArchive;
		Log.e("jing", archiveString);
		String filePath = getFilePath();
		if (filePath == null || filePath.isEmpty()) {
			Log.e("jing", "\u6587\u4ef6\u8def\u5f84\u83b7\u53d6\u5931\u8d25");
			return;
		}
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(filePath);
			fout.write(cloudArchive);
			Log.e("jing", cloudFile + "=========set\u6587\u4ef6\u5927\u5c0f\u4e3a=======" + file.length());
			CloudSaveLifecycleListener.getInstance().syncCloudCallbackWrapper();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Joins the files directory of mActivity, a slash and cloudFileName. For example,
	 * /data/app/files and save.dat give /data/app/files/save.dat. A null cloudFileName becomes the
	 * text "null".
	 */
	private String getFilePath() {
		StringBuffer sb = new StringBuffer();
		sb.append(mActivity.getFilesDir().getAbsolutePath()).append("/")
				.append(cloudFileName);
		String filePath = sb.toString();
		Log.i("jing", "\u6587\u4ef6\u8def\u5f84\u4e3a: " + filePath);
		return filePath;
	}


	/**
	 * Cancel only closes the dialog, while confirm writes the archive and then closes it. Passing
	 * null as the close listener hides the close button.
	 */
	private void showIsUseCloudArchive(final byte[] cloudArchive, final String cloudFile) {
		final ConfirmDialog dialog = new ConfirmDialog(mActivity);
		dialog.initParam("该账号有存档记录，需要下载云端存档到本地吗？", "取消", "确认", new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				setSaveFile(cloudArchive, cloudFile);
				dialog.dismiss();
			}
		}, null);
		dialog.show();
	}
}
