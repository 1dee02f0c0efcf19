/*
 * Keeps one downloaded advertisement image per key in a per-app folder on external storage, and
 * the "advertise" preferences map each key to its cached file name. UpdateImageUrl starts a
 * download only when the URL's file name differs from the recorded one or that file is gone. A
 * background thread writes the image, then posts its file name to a Handler on the calling thread.
 * That Handler deletes the previously recorded file and stores the new name, and getAdvertiseImage
 * reads the record back as a full path.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdvertiseImageLoader {

	private Context m_context;
	private String key;
	private String cacheDirPath;
	private String url;

	public AdvertiseImageLoader(String key, Context context) {
		this.key = key;
		this.m_context = context;

		// The last package segment names the folder, e.g. "com.talvara.wxpx" gives
		// ".../WSLHNetVideo/wxpx/AdvertiseImage".
		cacheDirPath = Environment.getExternalStorageDirectory()
				+ "/WSLHNetVideo/"
				+ context.getPackageName().substring(
						context.getPackageName().lastIndexOf(".") + 1) + "/AdvertiseImage";
		File cacheDir = new File(cacheDirPath);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * Must run on a thread with a Looper, because downloadImage creates its Handler there. For
	 * example, if the stored name matches but the file was deleted, the image is fetched again.
	 */
	public void UpdateImageUrl(String url) {
		this.url = url;
		SharedPreferences sp;
		sp = m_context.getSharedPreferences("advertise", Context.MODE_PRIVATE);
		String filename = Utils.getFileNameFromUrl(url);
		File file = new File(cacheDirPath, filename);
		if(!filename.equals(sp.getString(key, null)) || !file.exists())	
			downloadImage(this.url);
	}

	Handler m_simulateHandler = null;
	Thread m_netThread = null;

	protected void downloadImage(final String url) {
		m_simulateHandler  = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					SharedPreferences sp;
					sp = m_context.getSharedPreferences("advertise",
							Context.MODE_PRIVATE);
					String filename = sp.getString(key, null);
					// drop the previously cached image when a different one was downloaded
					if (filename != null
							&& !filename.equalsIgnoreCase((String)msg.obj)) {
						File f = new File(cacheDirPath, filename);
						if (f.exists())
							f.delete();
					}

					SharedPreferences.Editor editor = sp.edit();
					editor.putString(key, (String) msg.obj);
					editor.commit();
					m_simulateHandler = null;
				}
				
			}
		};

		m_netThread = new Thread() {
			public void run() {
				// Read once when the thread runs, so the reply goes to this handler even if the
				// field changes afterward.
				Handler tempHandler = m_simulateHandler;
				try {
					URL imageUrl = new URL(url);
					File f = new File(cacheDirPath, Utils.getFileNameFromUrl(url));
					Log.v("WSLHNET", "To download image: " + url);
					HttpURLConnection conn = (HttpURLConnection) imageUrl
							.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(f);
					Utils.CopyStream(is, os);
					os.close();
					is.close();
					conn.disconnect();
					// Without a handler the file stays on disk, but the preference is not updated.
					if (tempHandler == null) {
						return;
					}
				} catch (Exception e) {
					Log.e("WSLHNET", "can not load image: " + url);
					// On any failure no message is sent, so the preference keeps the old name.
					return;
				}

				Message msg = tempHandler.obtainMessage();
				msg.obj =  Utils.getFileNameFromUrl(url);
				tempHandler.sendMessage(msg);
			}
		};
		m_netThread.start();
	}

	public String getAdvertiseImage() {
		SharedPreferences sp;
		sp = m_context.getSharedPreferences("advertise", Context.MODE_PRIVATE);
		String filepath = sp.getString(key, null);
		if (filepath != null) {
			File f = new File(cacheDirPath, filepath);
			// Returns null when nothing is recorded or when the recorded file no longer exists.
			if (f.exists())
				return cacheDirPath + "/" + filepath;
			else
				return null;
		} else
			return null;
	}

}
