/*
 * Compares the apkversion in the application's m_info with the installed versionName and offers an
 * update when the site's is higher. Accepting shows a progress dialog and starts a thread that
 * downloads apkaddress into a cache directory. The thread reports to mHandler, which belongs to
 * the constructing thread: PROGRESS moves the bar, DONE closes the dialog and starts the
 * installer, and FAILED only closes the dialog.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Compares the installed version with the site's apkversion, offers the update, downloads the
 * site's apkaddress with a progress bar and hands the file to the package installer.
 */
public class UpdateManager {
    /**
     * Codes sent from the download thread to mHandler; PROGRESS carries the percentage in arg1.
     */
    private static final int PROGRESS = 1, DONE = 2, FAILED = 3;

    private final Context mContext;
    private final StartScreenActivity.SiteInfo mInfo;
    private AlertDialog mDownloadDialog;
    private ProgressBar mProgress;
    /**
     * Set by the cancel button on the UI thread and read by the download thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Set by the download thread before it sends DONE, and read by installApk after DONE arrives.
     */
    private File mApkFile;

    /**
     * Built without a Looper, so it is bound to the thread that creates the UpdateManager, which
     * must have a looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROGRESS) {
                mProgress.setProgress(msg.arg1);
            } else {
                // DONE and FAILED both close the dialog here; only DONE goes on to install.
                mDownloadDialog.dismiss();
                if (msg.what == DONE)
                    installApk();
            }
        }
    };

    public UpdateManager(Context context) {
        mContext = context;
        // The context is cast to Activity to reach the application, so a context of another kind
        // throws ClassCastException.
        mInfo = ((WSLHApplication) ((Activity) context).getApplication()).m_info;
    }

    /** Whether the site offers a newer version than the one installed. */
    public boolean isUpdate() {
        // With no site info or no version string there is nothing to compare, so there is no
        // update.
        if (mInfo == null || mInfo.apkversion == null || mInfo.apkversion.length() == 0)
            return false;
        try {
            String installed = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            // Only the site's version is trimmed. A part such as "2b" makes parseInt throw, and
            // the catch below counts that as no update.
            return compareVersions(mInfo.apkversion.trim(), installed) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** "1.10" > "1.9": the dotted parts compare as numbers. */
    static int compareVersions(String a, String b) {
        // Split on literal dots, since split takes a regex.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0". Example: "1.10" against "1.9"
            // ties at 1, then 10 > 9 returns 1.
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }

    /** Offers the update when there is one. */
    public void checkUpdate() {
        // When isUpdate is false no dialog is shown at all.
        if (!isUpdate())
            return;
        new AlertDialog.Builder(mContext).setTitle("软件更新")
                .setMessage("发现新版本 " + mInfo.apkversion + "，是否更新？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                }).setNegativeButton("以后再说", null).show();
    }

    /** Downloads the new package with progress, then hands it to the installer. */
    public void showDownloadDialog() {
        // Inflated without a parent because the AlertDialog supplies one.
        View v = LayoutInflater.from(mContext).inflate(R.layout.update_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        mDownloadDialog = new AlertDialog.Builder(mContext).setTitle("正在更新").setView(v)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself when the button is pressed; the worker sees the
                        // flag after its current read and sends FAILED.
                        cancelled = true;
                    }
                }).create();
        mDownloadDialog.show();
        // The download runs on its own thread, off the UI thread.
        new Thread() {
            public void run() {
                download();
            }
        }.start();
    }

    private void download() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mInfo.apkaddress).openConnection();
            // -1 when the server sends no length, and then every progress value is 0.
            int length = conn.getContentLength();
            InputStream is = conn.getInputStream();
            // getExternalCacheDir can return null when external storage is not available, so the
            // internal cache is used then.
            File dir = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
            // The last path segment of apkaddress, with any query removed.
            mApkFile = new File(dir, Utils.getFileNameFromUrl(mInfo.apkaddress));
            FileOutputStream fos = new FileOutputStream(mApkFile);
            byte[] buf = new byte[4096];
            int count = 0, n;
            // cancelled is checked before each read, so a cancel stops the loop after at most one
            // more 4 KB chunk.
            while (!cancelled && (n = is.read(buf)) > 0) {
                fos.write(buf, 0, n);
                count += n;
                // Integer percentage: 2048 of 8192 bytes gives 25.
                mHandler.obtainMessage(PROGRESS, length > 0 ? count * 100 / length : 0, 0).sendToTarget();
            }
            fos.close();
            is.close();
            // A cancelled download sends FAILED, so a partial file never reaches the installer.
            mHandler.sendEmptyMessage(cancelled ? FAILED : DONE);
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(FAILED);
        }
    }

    private void installApk() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the package-archive MIME type opens the system package installer.
        i.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets the start succeed even when mContext is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }
}
