/*
 * Shows a pull-to-refresh list of articles for one of two categories, switched by two segment
 * buttons, with a footer button that loads more. Every trigger goes through
 * updateDataWithNewParams: the pull, the footer, a segment switch and the initial load. That
 * method fetches the XML list on a background thread and hands the parsed items to a handler,
 * which updates the adapter and ends the refresh. m_netThread and m_simulateHandler act as a busy
 * flag: the handler alone clears them, and a call made while they are set starts no new fetch.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.jpush.android.api.InstrumentedActivity;

import org.w3c.dom.Document;

public class ViewShareActivity extends InstrumentedActivity {

	private RefreshListView lv;

	private Button foot;

	private NewsListAdapter m_adapter;
	private Handler m_simulateHandler;
	private Thread m_netThread;

	/**
	 * The number of items requested. Each footer click adds m_firstCount, and a category switch
	 * does not reset it.
	 */
	private int m_curCount = 30;
	private int m_firstCount = 30;

	private Button btnviewshx;
	private Button btnviewsbs;
	private Button btnshare;

	/**
	 * Sent as both typeid and catid; the two segment buttons switch it between 428 and 429.
	 */
	private int catid = 428;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewshare);
		lv = (RefreshListView) findViewById(R.id.shareListView);
		LayoutInflater infla = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		foot = (Button) infla.inflate(R.layout.moreitems, null);
		lv.addFooterView(foot);
		lv.setVisibility(View.VISIBLE);
		lv.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onRefresh() {
				updateDataWithNewParams();
			}
		});

		m_adapter = new NewsListAdapter(ViewShareActivity.this, null, null,
				R.layout.viewshareitem);
		lv.setAdapter(m_adapter);

		updateDataWithNewParams();

		foot.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Footer clicks raise the count from 30 to 60, then to 90, and the next fetch asks
				// for items from 0 up to that count.
				m_curCount += m_firstCount;
				updateDataWithNewParams();
			}
		});

		btnviewshx = (Button) findViewById(R.id.buttonViewShx);
		btnviewsbs = (Button) findViewById(R.id.buttonViewSbs);
		btnshare = (Button) findViewById(R.id.buttonShare);

		btnshare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ViewShareActivity.this,
						ShareActivity.class));
			}
		});
		btnviewshx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnviewshx.setBackgroundResource(R.drawable.segment_bg_press);
				btnviewsbs.setBackgroundResource(R.drawable.segment_bg_normal);
				btnviewshx.setTextColor(Color.rgb(168, 3, 10));
				btnviewsbs.setTextColor(Color.GRAY);
				catid = 428;
				updateDataWithNewParams();
			}
		});
		btnviewsbs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnviewsbs.setBackgroundResource(R.drawable.segment_bg_press);
				btnviewshx.setBackgroundResource(R.drawable.segment_bg_normal);
				btnviewsbs.setTextColor(Color.rgb(168, 3, 10));
				btnviewshx.setTextColor(Color.GRAY);
				catid = 429;
				updateDataWithNewParams();
			}
		});
	}

	/**
	 * Called on the main thread, so the handler made here is bound to the main looper and its
	 * handleMessage can touch views.
	 */
	private void updateDataWithNewParams() {
		if (m_simulateHandler == null) {
			m_simulateHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ListItemData[] data = (ListItemData[]) msg.obj;
					// A larger page the same length as the current data means no more items, so
					// the footer is removed. A failed fetch (no data) only ends the refresh.
					if (data != null && m_adapter.getData() != null
							&& m_adapter.getData().length == data.length
							&& data.length < m_curCount) {
						// With m_curCount 60, a current list of 45 and a new list of 45, all
						// checks pass and the footer is removed.
						runOnUiThread(new Runnable() {

							public void run() {
								lv.removeFooterView(foot);
							}
						});
					}
					if (data != null)
						m_adapter.updateData(data);
					lv.onRefreshComplete();
					// Clearing both fields here is what lets the next call start a fetch.
					m_simulateHandler = null;
					m_netThread = null;
				}
			};
		}

		if (m_netThread == null) {
			m_netThread = new Thread() {
				public void run() {
					// The handler is read once when the thread starts, so this fetch's result goes
					// to this fetch's handler.
					Handler tempHandler = m_simulateHandler;
					String strurl = "http://" + getString(R.string.domain)
							+ "&a=lists&type=n&typeid=" + catid + "&catid="
							+ catid;
					// The first page sends no range; once the count has grown, s=0&l=count is
					// appended.
					if (m_firstCount != m_curCount) {
						strurl += "&s=0&l=" + m_curCount;
					}
					Document doc = Utils.getNetXml(strurl, false,
							null, null);
					// When the fetch returns null, an empty message still ends the refresh and
					// clears both fields.
					if (doc != null) {
						// Each article element becomes one ListItemData in the array.
						ListItemData[] data = (ListItemData[]) Utils
								.getObjectsFromXml(doc,
										"com.talvara.wxpx.ListItemData", "article");
						if (tempHandler != null) {
							Message msg = tempHandler.obtainMessage();
							msg.obj = data;
							tempHandler.sendMessage(msg);
						}
					} else if (tempHandler != null) {
						tempHandler.sendEmptyMessage(0);
					}
				}
			};
			m_netThread.start();
		}
	}

	public void onResume() {
		super.onResume();
		// Marks the share tab as current in the footer each time the activity comes to the front.
		FooterComponent footer = (FooterComponent) findViewById(R.id.footerShare);
		footer.setCurrentActivity(FooterComponent.ACTIVITY_SHARE);
	}

}
