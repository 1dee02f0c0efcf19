/*
 * Shows a refreshable list of activity items for one category, with a "more" footer, two category
 * buttons and a share button. Every change (pull to refresh, footer tap, category switch) goes
 * through updateDataWithNewParams, which fetches XML on a background thread and hands the parsed
 * items to a Handler that updates the adapter. m_netThread and m_simulateHandler together mark a
 * fetch in flight: they are cleared only when the Handler receives a result, and until then
 * further calls start nothing. Fetch size is m_curCount, which grows by m_firstCount per footer
 * tap.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.w3c.dom.Document;

public class ViewShareActivity2 extends BaseActivity 

{	
	private RefreshListView lv;
	private NewsListAdapter m_adapter = null;
	private Handler m_simulateHandler = null; 
	private Button foot;
	private Button btnviewshx;
	private Button btnviewsbs;
	private Button btnshare;
	private Thread m_netThread = null;
	/**
	 * Number of items to request; grows by m_firstCount on each footer tap and is never reset,
	 * including on category change.
	 */
	private int m_curCount = 30;
	/**
	 * Default page size; while m_curCount still equals it, the request carries no size parameters.
	 */
	private int m_firstCount = 30;
	/**
	 * Category sent as both typeid and catid; the first load uses 22, and the buttons switch it to
	 * 428 or 429.
	 */
	private int catid=22;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.create(savedInstanceState, R.layout.viewshare2);
		super.setTitle("投票");
		lv = (RefreshListView)findViewById(R.id.shareListView);
		// The "more" footer is inflated from its own layout and cast straight to Button, so that
		// layout's root has to be a Button.
		foot = (Button) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.moreitems, null);
		lv.addFooterView(foot);
		lv.setVisibility(View.VISIBLE);
		lv.setonRefreshListener(new RefreshListView.OnRefreshListener() {  
            public void onRefresh() {  
            	//获取最新数据  
                 
                    updateDataWithNewParams();  
            }  
        }); 
		// Starts with no data; the first fetch fills it through updateData.
		m_adapter = new NewsListAdapter(this, null, null, R.layout.viewshareitem2);
		this.lv.setAdapter(m_adapter);
		// Runs after the adapter is set, so the Handler always has an adapter to update.
		updateDataWithNewParams();
		foot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// From 30, the first tap asks for 60 and the second for 90.
				m_curCount+=m_firstCount;
				updateDataWithNewParams();
				
			}});
		btnviewshx=(Button) findViewById(R.id.buttonViewShx);
		btnviewsbs=(Button) findViewById(R.id.buttonViewSbs);
		btnshare=(Button) findViewById(R.id.buttonShare);
		btnshare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ViewShareActivity2.this,ShareActivity.class));				
			}
		});
		btnviewshx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnviewshx.setBackgroundResource(R.drawable.segment_bg_press);
				btnviewshx.setTextColor(Color.rgb(168, 3, 10));
				btnviewsbs.setTextColor(Color.GRAY);				
				catid=428;
				updateDataWithNewParams();
				
			}
		});
		btnviewsbs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnviewsbs.setBackgroundResource(R.drawable.segment_bg_press);
				btnviewsbs.setTextColor(Color.rgb(168, 3, 10));
				btnviewshx.setTextColor(Color.GRAY);
				catid=429;
				updateDataWithNewParams();
				
			}
		});
	}
	
	/**
	 * Creates the result Handler only if none exists and starts a thread only if none is running.
	 * A call made while a fetch is in flight is dropped, including its catid or count change.
	 */
	private void updateDataWithNewParams() {  
		if(m_simulateHandler==null){
            m_simulateHandler = new Handler(){  
                public void handleMessage(android.os.Message msg) {  
                            //更新列表  
                    	ListItemData[] newData=(ListItemData[]) msg.obj;
                        // If a larger page is the same length as what is shown, nothing beyond it
                        // exists, so the "more" footer is removed. A failed fetch (no data) only
                        // ends the refresh.
                        if(newData!=null&&m_adapter.getData()!=null&&m_adapter.getData().length==newData.length&&newData.length<m_curCount){
                        	runOnUiThread(new Runnable()
            			    {
            			    	public void run()
            			    	{
            			    		lv.removeFooterView(foot);
            			    	}
            			    });
                        }
                        	if(newData!=null)
                        	m_adapter.updateData(newData);
                        
                        	lv.onRefreshComplete(); 
                        
                        	// Clearing both fields here is what lets the next call build a new
                        	// Handler and start a new thread.
                        	m_simulateHandler=null;
                    	    m_netThread = null;
                        
                }  
            };  
		}
        
      
        if(m_netThread == null) {
        	 m_netThread = new Thread()
		        {
		        	public void run()
		        	{
		        		// The thread reads the Handler once at start and posts to that instance
		        		// even if the field is cleared later.
		        		Handler tempHandler = m_simulateHandler; 
		        		// For catid 428 and m_curCount 60 this ends with
		        		// "&typeid=428&catid=428&s=0&l=60"; the first load with 30 stops after
		        		// catid.
		        		String url = "http://"+getString(R.string.domain)+"&a=activity&type=n&typeid="+catid+"&catid="+catid;
		        		if(m_firstCount!=m_curCount)
		        			url += "&s=0&l="+Integer.toString(m_curCount);
		        		Document doc = Utils.getNetXml(url, false, null, null);
		        		if(doc != null) {
		        			ListItemData[] newData= (ListItemData[])Utils.getObjectsFromXml(doc, "com.talvara.wxpx.ListItemData", "article");
		        			if(tempHandler != null)
		        			{
		        				Message msg = tempHandler.obtainMessage();
		        				msg.obj = newData;
		        		        tempHandler.sendMessage(msg);
		        			}
		        		}
		        		else if(tempHandler != null)
		        			tempHandler.sendEmptyMessage(0);
		        	}
		        };
		        m_netThread.start();
        }  
    }  

	
	@Override
	public void onResume() {
		super.onResume();
	}

}
