/*
 * Runs the update flow in stages that must be called in order. checkUpdate fetches and parses the
 * XML on a worker thread and stores the new version fields in this object. showNoticeDialog should
 * only follow a true result, since the dialogs and the download read those fields. Accepting the
 * notice opens a progress dialog and starts downloadApk on another thread, which streams to a file
 * and posts progress and completion back through the main-thread Handler. Every outcome message
 * goes through HandleResultMsg.
 */
package com.norderen.www.yidingkettle.softupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.norderen.www.yidingkettle.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * 软件更新：从服务器取更新信息 XML，与本机 versionCode 比较；有新版本时询问是否更新，
 * 更新则下载 apk 到应用的存储目录并交给系统安装程序。
 *
 * 更新信息 XML 的格式：
 * <pre>
 * &lt;update&gt;
 *     &lt;versionCode&gt;2&lt;/versionCode&gt;
 *     &lt;versionName&gt;1.1&lt;/versionName&gt;
 *     &lt;url&gt;downloads/yidingkettle.apk&lt;/url&gt;   (绝对地址，或相对于网站地址 websiteUrl)
 *     &lt;notes&gt;更新内容&lt;/notes&gt;
 * &lt;/update&gt;
 * </pre>
 */
public class UpdateManager {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	/** checkUpdate 最多等待的时间 (ms) */
	private static final int CHECK_WAIT = 15000;
	private static final String APK_FILE_NAME = "update.apk";

	/** 检查、下载结果的提示文字，可能在工作线程中回调 */
	public interface HandleResultMsg {
		void resultMsg(String msg);
	}

	private Context mContext;
	private String websiteUrl;
	private String updateInfoUrl;
	private HandleResultMsg mHandleResultMsg;
	/**
	 * Carries dialog and progress updates from the worker threads onto the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/* 更新信息 XML 中的内容 */
	private int newVersionCode;
	private String newVersionName;
	private String apkUrl;
	private String notes;

	private AlertDialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * Volatile because the Cancel button sets it on the main thread while the download loop reads
	 * it on the worker thread.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context, String websiteUrl, String updateInfoUrl, HandleResultMsg handleResultMsg) {
		this.mContext = context;
		this.websiteUrl = websiteUrl;
		this.updateInfoUrl = updateInfoUrl;
		this.mHandleResultMsg = handleResultMsg;
	}

	/**
	 * 检查是否有新版本。网络操作在另一线程中进行，本方法等它结束（可在主线程调用）。
	 * @return 服务器上的版本比本机新时为 true；出错时为 false
	 */
	public boolean checkUpdate() {
		// A one-element array lets the anonymous thread hand its boolean back, and join makes that
		// write visible to the caller.
		final boolean[] result = {false};
		Thread checkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				result[0] = doCheckUpdate();
			}
		});
		checkThread.start();
		try {
			// The caller blocks for at most CHECK_WAIT, which caps the total wait even though each
			// connection has its own timeouts.
			checkThread.join(CHECK_WAIT);
		} catch (InterruptedException e) {
			return false;
		}
		// A worker still running after the wait is left to finish on its own. Its result is
		// ignored, but it may still report a message later.
		if (checkThread.isAlive()) {
			reportMsg(mContext.getString(R.string.soft_check_website_connect_faild));
			return false;
		}
		return result[0];
	}

	private boolean doCheckUpdate() {
		// The fields are reset first, so values from an earlier check cannot pass the checks
		// below.
		newVersionCode = 0;
		newVersionName = "";
		apkUrl = null;
		notes = "";
		HttpURLConnection conn = null;
		try {
			// The installed versionCode is read before connecting, and a failure here lands in the
			// generic exception branch.
			int curVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			conn = (HttpURLConnection) new URL(updateInfoUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				reportMsg(mContext.getString(R.string.soft_check_website_connect_faild));
				return false;
			}
			InputStream in = conn.getInputStream();
			try {
				parseUpdateInfo(in);
			} finally {
				in.close();
			}
			// A document whose url is missing or whose versionCode is missing or 0 counts as a bad
			// link, not as "no update".
			if (apkUrl == null || apkUrl.length() == 0 || newVersionCode == 0) {
				reportMsg(mContext.getString(R.string.soft_checklink_faild));
				return false;
			}
			// Equal codes count as up to date; only a strictly greater server code reports an
			// update, such as server 2 against installed 1.
			if (newVersionCode <= curVersionCode) {
				reportMsg(mContext.getString(R.string.soft_update_no));
				return false;
			}
			reportMsg(getUpdateInfoText());
			return true;
		} catch (UnknownHostException e) {
			reportMsg(mContext.getString(R.string.soft_check_website_access_host_faild));
		} catch (XmlPullParserException e) {
			reportMsg(mContext.getString(R.string.soft_checklink_faild));
		} catch (NumberFormatException e) {
			reportMsg(mContext.getString(R.string.soft_checklink_faild));
		} catch (Exception e) {
			reportMsg(mContext.getString(R.string.soft_check_website_connect_faild));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}

	private void parseUpdateInfo(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		// Tags are matched by name anywhere in the document, ignoring nesting. A repeated tag
		// overwrites the earlier value, and unknown tags are skipped.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("versionCode".equals(name)) {
				// trim allows whitespace around the number. Non-numeric text throws
				// NumberFormatException, which doCheckUpdate catches.
				newVersionCode = Integer.parseInt(parser.nextText().trim());
			} else if ("versionName".equals(name)) {
				newVersionName = parser.nextText().trim();
			} else if ("url".equals(name)) {
				apkUrl = parser.nextText().trim();
			} else if ("notes".equals(name)) {
				notes = parser.nextText().trim();
			}
		}
	}

	private String getUpdateInfoText() {
		return mContext.getString(R.string.soft_update_info) + newVersionName + "\n"
				+ mContext.getString(R.string.soft_improvement_info) + notes;
	}

	private void reportMsg(String msg) {
		if (mHandleResultMsg != null) {
			mHandleResultMsg.resultMsg(msg);
		}
	}

	/** 询问是否现在更新（在主线程调用，checkUpdate() 为 true 之后） */
	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(getUpdateInfoText() + "\n\n" + mContext.getString(R.string.soft_update_ask))
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.update_progressbar, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progressbar);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				})
				.create();
		// Back and outside touches cannot close the dialog, so the Cancel button is the only way
		// to stop the download.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		// The flag is cleared before the worker starts, so a previously cancelled download does
		// not end this one at once.
		cancelUpdate = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	/** 下载 apk 到应用的存储目录，完成后启动安装（在工作线程中执行） */
	private void downloadApk() {
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			finishDownload(null, mContext.getString(R.string.soft_update_faild_nosd));
			return;
		}
		File apkFile = new File(dir, APK_FILE_NAME);
		HttpURLConnection conn = null;
		try {
			// apkUrl is resolved against websiteUrl: an absolute URL in the XML is used as it is,
			// and a relative one is resolved from the site's address.
			conn = (HttpURLConnection) new URL(new URL(websiteUrl), apkUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// getContentLength gives -1 when the server sends no length. The bar then turns
			// indeterminate, and the percentage below stays 0.
			final int length = conn.getContentLength();
			if (length <= 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setIndeterminate(true);
						mDownloadDialog.setTitle(mContext.getString(R.string.soft_updating)
								+ mContext.getString(R.string.soft_update_unknown_size));
					}
				});
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			try {
				byte[] buf = new byte[4096];
				int count = 0;
				int lastPercent = 0;
				int n;
				while (!cancelUpdate && (n = is.read(buf)) != -1) {
					fos.write(buf, 0, n);
					count += n;
					// Uses long arithmetic: 3,000,000 of 6,000,000 bytes gives 50, whereas count *
					// 100 in int would overflow past about 21 MB.
					final int percent = length > 0 ? (int) (count * 100L / length) : 0;
					// Posts only when the whole percentage changes, so at most about 100 updates
					// reach the main thread.
					if (percent != lastPercent) {
						lastPercent = percent;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mProgress.setProgress(percent);
							}
						});
					}
				}
			} finally {
				fos.close();
				is.close();
			}
			// A cancelled download leaves a partial file, which is deleted. The Cancel button
			// already dismissed the dialog, so finishDownload is skipped.
			if (cancelUpdate) {
				apkFile.delete();
				return;
			}
			finishDownload(apkFile, null);
		} catch (Exception e) {
			apkFile.delete();
			finishDownload(null, mContext.getString(R.string.soft_check_website_connect_faild));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 关闭下载框；成功时启动安装，失败时报告 failMsg */
	private void finishDownload(final File apkFile, final String failMsg) {
		// Dismissal and installation run on the main thread, while the failure message is reported
		// on the calling worker thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDownloadDialog.dismiss();
				if (apkFile != null) {
					installApk(apkFile);
				}
			}
		});
		if (failMsg != null) {
			reportMsg(failMsg);
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Hands the downloaded file to the system package installer; NEW_TASK allows starting it
		// from a Context that is not an activity.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 本机安装的版本名 */
	public String getVersionName(Context context) {
		try {
			// Any lookup failure gives an empty string instead of throwing.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
