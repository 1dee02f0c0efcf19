/*
 * Rotates a TextSwitcher through an array of text items, one every ANIMATION_INTERVAL ms. A tap
 * opens the URL of the item currently shown. The constructor builds a self-reposting Runnable only
 * when data is non-empty. startAnimation shows the first item at once and schedules the first
 * step. stopAnimation removes pending steps and clears m_doAnimation, so a step already running
 * does not repost. m_lastIndex is shared by the rotation and the click handler.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class MultiTextViewSwitcher implements ViewSwitcher.ViewFactory {
	static public class MultiTextSwitcherData {
		public String adImageUrl = null;
		public String url = null;
		public String text = null;
		
		public MultiTextSwitcherData () {}; 
		
		public MultiTextSwitcherData(String text, String url, String adImageUrl) {
			this.text = text; this.url = url; this.adImageUrl = adImageUrl;
		}
	}
	
	/**
	 * Delay in milliseconds between two text changes, and before the first change after
	 * startAnimation.
	 */
	private static int ANIMATION_INTERVAL = 3000;
	
	private TextSwitcher m_switcher;
	private Handler m_animationHandler = null;
	private Runnable m_animationRunnable = null;
	private boolean m_doAnimation = false;
	/**
	 * -1 means nothing shown yet; startAnimation uses that to set the first text immediately
	 * rather than after the first delay.
	 */
	private int m_lastIndex = -1;
	private MultiTextSwitcherData[] m_data = null;
	
	private Activity m_activity = null;
	
	public MultiTextViewSwitcher(int tvwId, Activity activity, MultiTextSwitcherData[] data) {
		m_activity = activity;
		m_switcher = (TextSwitcher) activity.findViewById(tvwId);
		// The switcher builds its child TextViews through makeView, so this factory must be set
		// before any setText call.
		m_switcher.setFactory(this);
		if (data != null && data.length > 0) {
			m_data = data;
			m_animationHandler = new Handler();		
			m_animationRunnable = new Runnable() {
				
				@Override
				public void run() {
					int ind = m_lastIndex+1;
					// Wraps to the start: with 3 items and m_lastIndex 2, ind becomes 3 and is
					// reset to 0.
					if (ind >= m_data.length) ind = 0;
					m_switcher.setText(m_data[ind].text);
					// The repost depends on m_doAnimation, so after stopAnimation the chain ends
					// even if this run was already in progress.
					if (m_doAnimation) m_animationHandler.postDelayed(m_animationRunnable, ANIMATION_INTERVAL);
					// The index is stored after the text changes, so a click handler reading
					// m_lastIndex always sees the item now on screen.
					m_lastIndex = ind;
				}
			};
		}
	}
	
	public void startAnimation() {
		if(m_lastIndex < 0) {
			m_lastIndex = 0;
			// With no data an empty string is shown and, since the Runnable is null, nothing is
			// scheduled below.
			m_switcher.setText(m_data == null ? "" : m_data[0].text);
		}
		m_doAnimation = true;
		if (m_animationRunnable != null) m_animationHandler.postDelayed(m_animationRunnable, ANIMATION_INTERVAL);
	}
	
	public void stopAnimation() {
		if (m_animationHandler != null && m_animationRunnable != null) {
			m_animationHandler.removeCallbacks(m_animationRunnable);
		}
		m_doAnimation = false;
	}
	
	@Override
	public View makeView() {
		TextView textView = new TextView(m_activity);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(18);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a link only when m_lastIndex is within the array and that item's url is
				// non-null and non-empty; otherwise the tap does nothing.
				if (m_data != null && m_data.length > m_lastIndex && m_lastIndex >=0 && m_data[m_lastIndex].url != null && (m_data[m_lastIndex].url).length() > 0) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_data[m_lastIndex].url));
						m_activity.startActivity(browserIntent);		
					}
					catch (Exception e) { e.printStackTrace(); }
				}
			}
		});
		return textView;
	}

}
