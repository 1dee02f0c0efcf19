/*
 * Plays a video full screen from the url extra, choosing in onCreate between the platform
 * VideoView and the Vitamio VideoView, and overlays a volume bar tied to the music stream. Two
 * adapter classes expose each VideoView to its matching MediaController and hide the cover layout
 * once playback is prepared. When the Vitamio path is taken but the plugin is missing, the
 * architecture and features read from /proc/cpuinfo choose a download link, which a dialog opens
 * in a browser. Touching the video shows the controller and the volume bar, and a handler hides
 * the bar three seconds after the last touch or drag.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import cn.jpush.android.api.InstrumentedActivity;

import io.vov.vitamio.VitamioInstaller;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoScreenActivity extends InstrumentedActivity implements
		View.OnTouchListener {

	/**
	 * Holds the volume bar; onTouch shows it and mDismissHandler hides it.
	 */
	private View audioBarBg;

	private AudioManager audiomanage;// 音频管理器，用了控制音量

	private int maxVolume, curVolume;// 最大音量，当前音量

	private SeekBar volumeBar;

	/**
	 * Adapts the Vitamio VideoView to Vitamio's MediaController by passing each call straight
	 * through; positions and durations are long here, unlike in the platform adapter.
	 */
	public class VitamioMediaPlayerControl implements MediaController.MediaPlayerControl,
			io.vov.vitamio.MediaPlayer.OnPreparedListener {
		private VideoView m_video = null;
		private Activity m_activity = null;

		public VitamioMediaPlayerControl(VideoView vv, Activity act) {
			m_video = vv;
			m_activity = act;
		}

		/**
		 * Removes the cover layout from view once the stream is prepared.
		 */
		public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
			((ViewGroup) m_activity.findViewById(R.id.relativeLayoutCover))
					.setVisibility(View.GONE);
		}

		/**
		 * Pause and seeking in both directions are reported as always allowed.
		 */
		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getBufferPercentage() {
			return m_video.getBufferPercentage();
		}

		@Override
		public long getCurrentPosition() {
			return m_video.getCurrentPosition();
		}

		@Override
		public long getDuration() {
			return m_video.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return m_video.isPlaying();
		}

		@Override
		public void pause() {
			m_video.pause();
		}

		@Override
		public void seekTo(long pos) {
			m_video.seekTo(pos);
		}

		@Override
		public void start() {
			m_video.start();
		}
	}

	/**
	 * The same pass-through adapter for the platform VideoView and MediaController, with int
	 * positions, and it also forwards the audio session id.
	 */
	public class AndroidMediaPlayerControl implements
			android.widget.MediaController.MediaPlayerControl,
			MediaPlayer.OnPreparedListener {
		private android.widget.VideoView m_video = null;
		private Activity m_activity = null;

		public AndroidMediaPlayerControl(android.widget.VideoView vv,
				Activity act) {
			m_video = vv;
			m_activity = act;
		}

		public void onPrepared(MediaPlayer mp) {
			((ViewGroup) m_activity.findViewById(R.id.relativeLayoutCover))
					.setVisibility(View.GONE);
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getBufferPercentage() {
			return m_video.getBufferPercentage();
		}

		@Override
		public int getCurrentPosition() {
			return m_video.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return m_video.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return m_video.isPlaying();
		}

		@Override
		public void pause() {
			m_video.pause();
		}

		@Override
		public void seekTo(int pos) {
			m_video.seekTo(pos);
		}

		@Override
		public void start() {
			m_video.start();
		}

		@Override
		public int getAudioSessionId() {
			return m_video.getAudioSessionId();
		}
	}

	private MediaController m_controller = null;
	private VideoView m_video = null;
	private VitamioMediaPlayerControl m_control = null;

	private android.widget.MediaController m_androidController = null;
	private android.widget.VideoView m_androidVideo = null;
	private AndroidMediaPlayerControl m_androidControl = null;

	/**
	 * True when the platform player is used. It decides which of the two sets of player fields
	 * above gets filled and which controller onTouch shows.
	 */
	private boolean m_useAndroid = false;

	/**
	 * The download link chosen from the CPU info, kept in a field so the dialog's click handler
	 * can read it later.
	 */
	private String m_linkStr = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle bundle = getIntent().getExtras();
		String path = bundle.getString("url");

		// 旧版系统上播放wslhevent/wslhdvr地址时使用Vitamio，其余情况使用系统播放器
		if (path != null && path.indexOf("/wslhevent/") < 0
				&& path.indexOf("/wslhdvr/") < 0
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// This branch is taken on API level 10 and above for any path. Below that level it is
			// taken only for a non-null path with neither marker, because && groups before ||. For
			// example, on API 8 a path containing /wslhdvr/ goes to the else branch.
			setContentView(R.layout.video2);
			m_useAndroid = true;
		}
		else {
			// 检查vitamio环境
			try {
				// Throws one of two exceptions when Vitamio cannot be used; execution reaches the
				// R.layout.video layout below only on a normal return.
				VitamioInstaller.checkVitamioInstallation(this);
			} catch (VitamioInstaller.VitamioNotCompatibleException e) {
				Log.e("MediaPlayer", "Error: 视频播放器和设备不兼容");
				// The incompatibility dialog is shown over the platform layout, and onCreate
				// returns before any player or volume bar is set up.
				setContentView(R.layout.video2);
				new VitamioInstaller(this)
						.buildNotCompatibleDialog("设备不兼容",
								"本设备和视频播放器不兼容", "取消").show();
				return;
			} catch (VitamioInstaller.VitamioNotFoundException e) {
				Log.e("MediaPlayer", "Error: Vitamio插件没有安装");
				// 提示安装，并返回
				File cpuinfo = new File("/proc/cpuinfo");
				try {
					FileInputStream is = new FileInputStream(cpuinfo);
					InputStreamReader isr = new InputStreamReader(is);
					String buf = "";
					char[] data = new char[128];
					int n;
					try {
						while ((n = isr.read(data, 0, 128)) > 0) {
							buf += (new String(data, 0, n));
						}
						isr.close();
						is.close();
					} catch (IOException ee) {
						return;
					}

					String arch = "";
					Pattern archPattern = Pattern.compile(
							"CPU\\s*architecture\\s*:\\s*(\\d+)",
							Pattern.CASE_INSENSITIVE);
					// Captures the rest of the Features line up to the newline, which is a
					// space-separated list of flags.
					Pattern featuresPattern = Pattern.compile("Features\\s*:([^\\n]+)",
							Pattern.CASE_INSENSITIVE);
					Matcher ma = archPattern.matcher(buf);
					if (ma.find())
						arch = ma.group(1);
					ma = featuresPattern.matcher(buf);
					// 根据CPU架构和特性选择插件下载地址
					if (ma.find()) {
						String feat = ma.group(1);

						// Padding with spaces makes indexOf match whole flags only: " vfpv3 " does
						// not contain " vfp ", while " swp vfp edsp " does.
						feat = " " + feat + " ";
						feat = feat.toLowerCase();
						// The suffix is the architecture digits plus one flag digit. Architecture
						// 6 checks for vfp and any other value checks for neon, so architecture 7
						// with neon gives 71 and architecture 6 without vfp gives 60.
						String link = arch;
						if (arch.compareTo("6") == 0) {
							if (feat.indexOf(" vfp ") >= 0)
								link += "1";
							else
								link += "0";
						} else {
							if (feat.indexOf(" neon ") >= 0)
								link += "1";
							else
								link += "0";
						}
						link = "http://d.vov.io/vitamio/" + link;

						setContentView(R.layout.video2);
						m_linkStr = link;
						// The dialog cannot be cancelled; its only button opens the link in a
						// browser and closes this activity.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage("本设备和视频播放器需要安装Vitamio视频播放插件，"
								+ "请点击“确定”，将自动启动通过浏览器下载安装Vitamio插件。")
								.setCancelable(false).setTitle("未找到Vitamio插件")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												try {
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													Uri content_url = Uri
															.parse(m_linkStr);
													intent.setData(content_url);
													VideoScreenActivity.this
															.startActivity(intent);
													VideoScreenActivity.this
															.finish();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						return;
					}
				} catch (FileNotFoundException ee) {
					return;
				}
			}

			setContentView(R.layout.video);
		}

		audioBarBg = findViewById(R.id.audioBarBg);

		audiomanage = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = audiomanage
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取系统最大音量
		volumeBar = (SeekBar) findViewById(R.id.seekBar1);
		// The bar's range is set to the stream maximum, so each progress value maps one to one
		// onto a volume step.
		volumeBar.setMax(maxVolume);// 设置seekBar的最大值
		curVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前值
		volumeBar.setProgress(curVolume);// 设置seeBar的当前值为游标

		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Releasing the bar restarts the three-second timer that hides it.
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDismissHandler.removeMessages(0);
				mDismissHandler.sendEmptyMessageDelayed(0, 3000);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The volume is set first and then read back, so the bar shows the level the
				// system actually applied.
				audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
				curVolume = audiomanage
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				volumeBar.setProgress(curVolume);
			}
		});

		// Both branches are wired the same way: the adapter, a controller anchored to the video,
		// the path, the touch and prepared listeners, and then start without waiting for
		// preparation.
		if (m_useAndroid) {
			m_androidVideo = (android.widget.VideoView) findViewById(R.id.videoView1);

			m_androidControl = new AndroidMediaPlayerControl(m_androidVideo, this);

			m_androidController = new android.widget.MediaController(this);
			m_androidController.setAnchorView(m_androidVideo);
			m_androidController.setMediaPlayer(m_androidControl);
			m_androidController.setEnabled(true);

			m_androidVideo.setVideoPath(path);
			m_androidVideo.setMediaController(m_androidController);
			m_androidVideo.setOnTouchListener(this);
			m_androidVideo.setOnPreparedListener(m_androidControl);
			m_androidVideo.requestFocus();
			m_androidVideo.start();
		}
		else {
			m_video = (VideoView) findViewById(R.id.videoView1);

			m_control = new VitamioMediaPlayerControl(m_video, this);

			m_controller = new MediaController(this);
			m_controller.setAnchorView(m_video);
			m_controller.setMediaPlayer(m_control);
			m_controller.setEnabled(true);

			m_video.setVideoPath(path);
			m_video.setMediaController(m_controller);
			m_video.setOnTouchListener(this);
			m_video.setOnPreparedListener(m_control);
			m_video.requestFocus();
			m_video.start();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each touch shows the bar with the current volume, which may have changed elsewhere, and
		// restarts the hide timer; returning true consumes the event.
		audioBarBg.setVisibility(View.VISIBLE);
		curVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(curVolume);
		mDismissHandler.removeMessages(0);
		mDismissHandler.sendEmptyMessageDelayed(0, 3000);
		if (m_useAndroid) {
			m_androidController.show();
		}
		else {
			m_controller.show();
		}
		return true;
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. Only message 0 is
	 * ever sent or removed, and it hides the volume bar.
	 */
	private Handler mDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			audioBarBg.setVisibility(View.GONE);
		}

	};

}
