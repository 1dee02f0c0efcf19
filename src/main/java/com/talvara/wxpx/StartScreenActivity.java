/*
 * Shows a full-screen splash with a fourteen-step progress bar while a background HandlerThread
 * makes fourteen XML requests and stores each parsed result on the WSLHApplication object, then
 * opens the user guide or the news screen. onCreate sets up push, the advert background and the
 * progress display and starts FileDownloadService; onResume starts the loader thread once and
 * posts it a single message. The loader reports each step through updateProgressBar, which posts
 * to mHandler so all view updates run on the main thread. The shared m_ifQuit flag is set by the
 * exit or network-error dialogs and checked after every fetch, so the loader stops without storing
 * more data or navigating.
 */
package com.talvara.wxpx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import org.w3c.dom.Document;

public class StartScreenActivity extends InstrumentedActivity {
    /**
     * Holds whichever dialog was shown last, either the network-error alert or the exit
     * confirmation, so onStop can cancel it; stays null until one is shown.
     */
    private AlertDialog m_dialog = null;
    /**
     * Set to true on the main thread by a dialog button and read on the loader thread through
     * IfQuit; once true the loader returns after its current request and never navigates. Nothing
     * in this class sets it back to false.
     */
    private boolean m_ifQuit = false;
    /**
     * Makes the network-error alert appear at most once, even though every later progress message
     * may still carry the error flag.
     */
    private boolean isAlert = false;
    /**
     * Looper of the loader thread, kept so onStop can quit it.
     */
    private Looper m_ServiceLooper;
    /**
     * Created on the first onResume only; its non-null value is what stops later resumes from
     * starting a second loader.
     */
    private DataDownloadServiceHandler m_ServiceHandler;
	/**
	 * Supplies an optional local image path that replaces the splash background.
	 */
	private AdvertiseImageLoader ad_loader;
	
    /**
     * Filled from each help element of the info response and stored as m_app.m_helps. The loader
     * names this type by a literal class string, so renaming or moving it must update that string.
     */
    public static class Helps
    {
        public String answer = null;
        public String question = null;
    }

    
    /**
     * Filled from the info element of the info response and kept as m_app.m_info, where other
     * screens read fields such as liverate and zbDomain. Like Helps, it is located through a
     * literal class-name string in the loader.
     */
    public static class SiteInfo
    {
        public String advertiseImages = null;
        public String apkaddress = null;
        public String apkversion = null;
        public String zbDomain = null;
        public String schedule = null;
        public String contact = null;
        public String vodrate = null;
        public String liverate = null;
        public String about = null;
        public String timeZone = null;
        public String siteUrl = null;
        public String siteName = null;
        public int clueId = 0;
        public int recordinterval = 0;
        public int firstCount = 0;
        public int moreCount = 0;
    }

    
    /**
     * Runs once per instance: push setup, full-screen window, splash layout, optional advert
     * background, then 0/14 progress; the data fetch itself starts later from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		      // Debug logging is switched on before the push client is initialised.
		      JPushInterface.setDebugMode(true); 
		      JPushInterface.init(this);     		        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
        // getAdvertiseImage returns a file path or null; only a non-null path replaces what the
        // layout put in imageView1.
        ad_loader = new AdvertiseImageLoader("index_ad", this);
		       if (ad_loader.getAdvertiseImage() != null) {
			         ImageView backgImageView = (ImageView) findViewById(R.id.imageView1);
			         backgImageView.setImageDrawable(Drawable.createFromPath(ad_loader.getAdvertiseImage()));
		      }
        
        // Creates the CookieSyncManager instance, which must exist before any code calls
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(getBaseContext());      
        // Shows 0/14 with an empty bar before any request; like every update it is queued to
        // mHandler rather than drawn directly.
        updateProgressBar(0, 0); 
        Intent intent = new Intent(this, FileDownloadService.class);        
        this.startService(intent);
    }
    
    /**
     * Callable from any thread: arg1 carries the step count from 0 to 14, and arg2 is 1 when the
     * latest request reported a network error, otherwise 0. The message is handled on mHandler's
     * thread, so the loader never touches views itself.
     */
    private void updateProgressBar(int count, int ifError)
    {
        Message msg = new Message();
        msg.arg1 = count;
        msg.arg2 = ifError;
        mHandler.sendMessage(msg);
    }

    /**
     * Built during construction of the activity on the main thread, so it uses the main looper and
     * handleMessage can update views even when updateProgressBar is called from the loader thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int count = msg.arg1;
            // Integer percent of 14 steps: step 3 gives 300 / 14 = 21, step 14 gives 100.
            int percent = count * 100 / 14;
            
            ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
            pb.setProgress(percent);
            
            TextView tv = (TextView)findViewById(R.id.tvProgress);
            // Produces the count text, for example 3/14.
            tv.setText(new StringBuilder(String.valueOf(count)).append("/14").toString());           
            int ifError = msg.arg2;
            // The first error-flagged message shows the alert; isAlert keeps later flagged
            // messages from stacking more dialogs while loading carries on.
            if (ifError == 1 && !isAlert)
            {
                String stAlert = String.format(getString(R.string.net_error_desc));
                AlertDialog.Builder builder = new AlertDialog.Builder(StartScreenActivity.this);
                // Not cancelable, so the user must choose: continue opens the news screen with
                // whatever data is already stored and finishes the splash, while cancel raises the
                // quit flag so the loader stops at its next check and then finishes.
                builder.setMessage(stAlert).setTitle(R.string.alert_title).setCancelable(false)
                .setPositiveButton(R.string.net_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                		
                        Intent intent = new Intent(StartScreenActivity.this, NewsScreenActivity.class);
                        StartScreenActivity.this.startActivity(intent);                	
                        StartScreenActivity.this.finish();         
                    }
                })
                .setNegativeButton(R.string.net_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                            
                        m_ifQuit = true;     
                        StartScreenActivity.this.finish();
                    }
                });
                m_dialog = builder.create();
                m_dialog.show();
                
                isAlert = true;
            }            
        }
    };
    
    /**
     * Read by the loader thread between requests; see m_ifQuit.
     */
    public boolean IfQuit()
    {
        return m_ifQuit;
    }
        
    /**
     * Confirming raises the quit flag before finish so the loader stops at its next check instead
     * of opening another screen; cancelling only closes the dialog and loading goes on.
     */
    public void onBackPressed() {
        // No super call: the dialog decides whether to finish
        String stAlert = String.format(getString(R.string.confirm_exit), getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(stAlert).setTitle(R.string.alert_title).setCancelable(false)
        .setPositiveButton(R.string.st_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                m_ifQuit = true;
                finish();        
            }
        })
        .setNegativeButton(R.string.st_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                            
                dialog.cancel();
            }
        });
        m_dialog = builder.create();
        m_dialog.show();
    }
       
    /**
     * The loader thread starts on the first resume only; later resumes see m_ServiceHandler
     * already set and neither start a thread nor resend the message, so the fetch runs once per
     * activity instance.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (m_ServiceHandler == null)
        {        	
            // Background priority keeps the network and XML work off the main thread and below UI
            // priority.
            HandlerThread thread = new HandlerThread("DataDownloadThread", 
                                                     Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
          
            // Get the HandlerThread's Looper and use it for our Handler 
            m_ServiceLooper = thread.getLooper();
           
            // The handler is bound to the new thread's looper, so the single empty message posted
            // next runs the whole request sequence on that thread.
            m_ServiceHandler = new DataDownloadServiceHandler(this, m_ServiceLooper);      
            m_ServiceHandler.sendEmptyMessage(0);
        } 

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Quitting stops the looper from taking further messages once the current one returns;
        // because m_ServiceHandler stays non-null, a later onResume does not restart loading.
        m_ServiceLooper.quit();
        // Closes whichever dialog is still open so it does not stay attached to a stopped
        // activity.
        if (m_dialog != null)
        {
            m_dialog.cancel();
        }
    }
               
    // Handler that receives messages from the thread
    private final class DataDownloadServiceHandler extends Handler {
        /**
         * Same instance as StartScreenActivity.this; used for the quit checks and to reach the
         * application object.
         */
        StartScreenActivity m_this;
        /**
         * Receives every parsed result; the other screens read these fields afterwards.
         */
        WSLHApplication m_app;
        
        public DataDownloadServiceHandler(StartScreenActivity activity, Looper looper) {
            super(looper);
            m_this = activity; 
            m_app = (WSLHApplication)m_this.getApplication();
        }
      
        /**
         * Ignores msg: each call makes the fourteen requests in a fixed order, stores each parsed
         * result on m_app and reports step n after the n-th request. A quit seen after any request
         * keeps the fields stored so far and skips the rest, including navigation.
         */
        @Override
        public void handleMessage(Message msg) {                
            // Parameters are appended straight after the domain string, each starting with &, so
            // that string must supply everything that comes before them.
            String baseUrl = "http://" + StartScreenActivity.this.getString(R.string.domain);
            String url;
            Document doc;
            // One result object is shared by all requests; its ifNetError is read after each
            // request to flag the next progress message, and once more at the end to decide
            // whether to leave the splash.
            Utils.GetNetXmlResultInfo resInfo = new Utils.GetNetXmlResultInfo();

            if (!m_this.IfQuit())
            {
                url = baseUrl + "&a=info";
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                // Checked right after the blocking request, so a quit chosen during the wait stops
                // here without storing anything from this response.
                if (m_this.IfQuit())
                    return;
               
                SiteInfo si = (SiteInfo) Utils.getSingleObjectFromXml(doc, 
                                                           "com.talvara.wxpx.StartScreenActivity::SiteInfo", 
                                                           "info");                  
                m_app.m_info = si;
                
                Helps[] hp = (Helps[]) Utils.getObjectsFromXml(doc, 
                                                     "com.talvara.wxpx.StartScreenActivity::Helps", 
                                                     "help");
                m_app.m_helps = hp;
                // siteUrl is overwritten with the bare domain string, and only when the info
                // element was parsed.
                if (si != null)
                    si.siteUrl = StartScreenActivity.this.getString(R.string.domain);
                    
                url = baseUrl + "&a=mrotation";
                // Progress is reported after a request completes, so step 1 means the info
                // response has been stored; the same pattern holds down to step 14.
                updateProgressBar(1, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);
                if (m_this.IfQuit())
                    return;    
                // One response yields two lists: the rotation items and the plain pic strings.
                ListItemData[] mrot = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                                              "com.talvara.wxpx.ListItemData", 
                                                              "mrotation");                
                m_app.m_mrotation = mrot; 
                String[] pic = (String[]) Utils.getSimpleObjectsFromXml(doc, 
                                                             "java.lang.String", 
                                                             "pic");                
                m_app.m_picture = pic;  

                // Same request with a fixed rotid, stored in the second set of rotation fields.
                url = baseUrl + "&a=mrotation" + "&rotid=473";
                updateProgressBar(2, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);
                if (m_this.IfQuit())
                    return;    
                mrot = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.ListItemData", 
                                               "mrotation"); 
                m_app.m_mrotation2 = mrot;
                pic = (String[]) Utils.getSimpleObjectsFromXml(doc, 
                                                    "java.lang.String", 
                                                    "pic");                
                m_app.m_picture2 = pic;               
                                  
                url = baseUrl + "&a=lists&type=n";
                updateProgressBar(3, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);
                if (m_this.IfQuit())
                    return;    
                ListItemData[] lids = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                                              "com.talvara.wxpx.ListItemData", 
                                                              "article");
                m_app.m_newsToday = lids;  
                                
                url = baseUrl + "&a=lists&type=v";
                updateProgressBar(4, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);       
                if (m_this.IfQuit())
                    return;    
                lids = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.ListItemData", 
                                               "article");   
                m_app.m_vodNew = lids;
                
                url = baseUrl + "&a=lists&type=v&order=v";
                updateProgressBar(5, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;    
                lids = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.ListItemData", 
                                               "article");
                m_app.m_vodHot = lids;

                url = baseUrl + "&a=live";
                updateProgressBar(6, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);      
                if (m_this.IfQuit())
                    return;    
                lids = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.ListItemData", 
                                               "channel");
                m_app.m_stream = lids;
              
                url = baseUrl + "&a=lists&type=v&order=s";
                updateProgressBar(7, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;    
                lids = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.ListItemData", 
                                               "article");
                m_app.m_vodScore = lids;
                
                url = baseUrl + "&a=time_type&cat=0";
                updateProgressBar(8, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;    
                // The cat=0 response feeds three video classification lists from its filter,
                // category and fenlei elements; cat=1 and cat=2 below take only fenlei.
                ClassificationData.ClassificationDataItem[] cdt = (ClassificationData.ClassificationDataItem[]) Utils.getObjectsFromXml(doc, 
                                                                                          "com.talvara.wxpx.ClassificationData::ClassificationDataItem", 
                                                                                          "filter");
                m_app.m_vodTime = cdt;                
                ClassificationData.ClassificationDataItem[] cdc = (ClassificationData.ClassificationDataItem[]) Utils.getObjectsFromXml(doc, 
                                                                                          "com.talvara.wxpx.ClassificationData::ClassificationDataItem", 
                                                                                          "category");
                m_app.m_vodLeiXing = cdc;                
                ClassificationData.ClassificationDataItem[] cdf = (ClassificationData.ClassificationDataItem[]) Utils.getObjectsFromXml(doc, 
                                                                                          "com.talvara.wxpx.ClassificationData::ClassificationDataItem", 
                                                                                          "fenlei");
                m_app.m_vodLanMu = cdf;
                
                url = baseUrl + "&a=time_type&cat=1";
                updateProgressBar(9, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;             
                cdf = (ClassificationData.ClassificationDataItem[]) Utils.getObjectsFromXml(doc, 
                                              "com.talvara.wxpx.ClassificationData::ClassificationDataItem", 
                                              "fenlei");
                m_app.m_newsLeiXing = cdf;  
              
                url = baseUrl + "&a=time_type&cat=2";
                updateProgressBar(10, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;    
                cdf = (ClassificationData.ClassificationDataItem[]) Utils.getObjectsFromXml(doc, 
                                              "com.talvara.wxpx.ClassificationData::ClassificationDataItem", 
                                              "fenlei");
                m_app.m_appLanMu = cdf;  
                                        
                url = baseUrl + "&a=lists&type=n&order=s";
                updateProgressBar(11, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;    
                lids = (ListItemData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.ListItemData", 
                                               "article");
                m_app.m_news_hot = lids;
                
                url = baseUrl + "&a=poster";
                updateProgressBar(12, resInfo.ifNetError ? 1 : 0);
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return;    

                // The poster response is split by path into four poster lists, livetext,
                // livebanner, videobanner and newsbanner; the streaming screen reads the first
                // two.
                MultiTextViewSwitcher.MultiTextSwitcherData[] mtsd = (MultiTextViewSwitcher.MultiTextSwitcherData[]) Utils.getObjectsFromXml(doc, 
                                                                       "com.talvara.wxpx.MultiTextViewSwitcher::MultiTextSwitcherData", 
                                                                       "livetext/poster");
                m_app.m_adlt = mtsd;            
                mtsd = (MultiTextViewSwitcher.MultiTextSwitcherData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.MultiTextViewSwitcher::MultiTextSwitcherData", 
                                               "livebanner/poster");
                m_app.m_adlb = mtsd;
                mtsd = (MultiTextViewSwitcher.MultiTextSwitcherData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.MultiTextViewSwitcher::MultiTextSwitcherData", 
                                               "videobanner/poster");
                m_app.m_advb = mtsd;
                mtsd = (MultiTextViewSwitcher.MultiTextSwitcherData[]) Utils.getObjectsFromXml(doc, 
                                               "com.talvara.wxpx.MultiTextViewSwitcher::MultiTextSwitcherData", 
                                               "newsbanner/poster");
                m_app.m_adnb = mtsd;

                updateProgressBar(13, resInfo.ifNetError ? 1 : 0);
                
                url = baseUrl + "&a=readAppItems";
                doc = Utils.getNetXml(url, true, StartScreenActivity.this, resInfo);    
                if (m_this.IfQuit())
                    return; 
                AppsComponent.AppItem[] appItems = (AppsComponent.AppItem[]) Utils.getObjectsFromXml(doc, "com.talvara.wxpx.AppsComponent::AppItem", "appItem");
                m_app.appItems = appItems;
                
                // 14/14 fills the bar; if this last request flagged an error, the alert appears
                // now unless it was already shown.
                updateProgressBar(14, resInfo.ifNetError ? 1 : 0);
            } // if (!m_this.IfQuit())

            // Navigation happens only when nobody quit and the flag left by the last request is
            // clear; otherwise the user leaves through the error dialog or the back confirmation.
            if (!m_this.IfQuit() && !resInfo.ifNetError)
            {         
            	// isFirstIn defaults to true when app_pref has no such key; this class only reads
            	// it and never writes it.
            	boolean isFirstIn = getSharedPreferences("app_pref", Context.MODE_PRIVATE )
                        .getBoolean("isFirstIn", true);
            	// The guide opens only when both the stored flag and
            	// UserGuideActivity.shouldshowguide() agree; either way the splash finishes, so
            	// back does not return to it.
            	if(isFirstIn && UserGuideActivity.shouldshowguide())
            	{
            		 Intent intent = new Intent(StartScreenActivity.this, UserGuideActivity.class);
            		 StartScreenActivity.this.startActivity(intent);                	
	                 StartScreenActivity.this.finish();
            	}
            	else {
            		Intent intent = new Intent(StartScreenActivity.this, NewsScreenActivity.class);
            		StartScreenActivity.this.startActivity(intent);                	
	                StartScreenActivity.this.finish();
            	}

            }
        }
    }
    
}
