/*
 * Shows a module's web pages in a WebView with back, forward, refresh, close and login/logout
 * controls, and turns special query parameters into native actions. Every navigation passes
 * through processRequest. The WebViewClient hands it intercepted links, which it then loads by GET
 * or by POST with data from the module config, and pages started elsewhere, which it uses only for
 * side effects. A ca parameter can edit the module config, start login, or open the camera or
 * gallery. A chosen photo comes back in onActivityResult, which fetches upload tokens and starts
 * the upload, and CallBack reports the result into the page.
 */
package com.talvara.wxpx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends InstrumentedActivity {

	protected WebView m_webView = null;
	/**
	 * Gives the login state, the site root and the upload client; built once in onCreate.
	 */
	protected PhpcmsLogin m_login;
	
	/**
	 * URL opened after a successful login: the page shown when login was tapped, or the l
	 * parameter of a ca=login link.
	 */
	private String m_loginRedirect = null;
	private LoginCallBack callBack = null;
	/**
	 * Image to upload; set before the camera starts or from the gallery result, and read in
	 * onActivityResult.
	 */
	private String m_imgFilePath="";
	/**
	 * True while a login screen is open, so repeat taps or ca=login links don't open a second one;
	 * LoginCallBack clears it.
	 */
	private boolean startLogin=false;
	/**
	 * Last fid query parameter seen by processRequest; it is sent with the next upload and kept
	 * when later URLs have none.
	 */
	private String fid=null;
	/**
	 * Shown once an upload starts; CallBack dismisses it on error or completion.
	 */
	private ProgressDialog uploadadlg;
	private LinearLayout loading;
	private CallBack callback;
	private Button webviewLogin;

	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_PICKED_WITH_DATA = 3023;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		
		Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
		final String appName = intent.getStringExtra("appName");
		final String appDirName = intent.getStringExtra("appDirName");
		final String moduleRoot = intent.getStringExtra("moduleRoot");
		intent.getStringExtra("backtext");
		String hidelogin = intent.getStringExtra("hidelogin");

		loading = (LinearLayout)findViewById(R.id.loading);
		TextView tv = (TextView)findViewById(R.id.webviewAppName);
		Button bottom_back = (Button)findViewById(R.id.webviewback);
		Button bottom_forward = (Button)findViewById(R.id.webviewforward);
		Button bottom_refresh = (Button) findViewById(R.id.webview_refresh);
		ImageView back = (ImageView)findViewById(R.id.webviewcancel);
		webviewLogin = (Button)findViewById(R.id.webview_login);
		
		String siteUrl = "http://" + getString(R.string.domain);
		siteUrl = siteUrl.substring(0, siteUrl.indexOf("index.php"));
		callback = new CallBack();
		callBack =  new LoginCallBack();
		
		uploadadlg = new ProgressDialog(this);
		String userAgent = PhpcmsLogin.GetUserAgent(this);
		this.m_login = new PhpcmsLogin(siteUrl, userAgent);
		
		// Starts with the logout icon when a session already exists.
		if(m_login.IsLoginIn())
		{
				Utils.getValFromCookie("http://" + getString(R.string.domain), "###lastLoginUserName###=(.*?);");
				webviewLogin.setBackgroundResource(R.drawable.logout);
		}
		
		m_webView = (WebView) this.findViewById(R.id.webView);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setVerticalScrollBarEnabled(false);
				
		tv.setText(appName);
		
		//是否需要隐藏登录按钮
		if(hidelogin!= null && hidelogin.equals("1"))
		{
			webviewLogin.setVisibility(View.GONE);
		}
		
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.remain, R.anim.out_to_right); 
			}
		});
		

		webviewLogin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// When logged in, the tap asks to log out; otherwise it starts login and comes
				// back to the current page.
				if(m_login.IsLoginIn())
				{
					String name = Utils.getValFromCookie("http://" + getString(R.string.domain), "###lastLoginUserName###=(.*?);");
					AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);		
					builder.setMessage("确定注销" + name + "账户吗？")
						       .setTitle(R.string.alert_title)
						       .setCancelable(false)
						       .setPositiveButton(R.string.st_ok,
						           new DialogInterface.OnClickListener() {
						        	   public void onClick(DialogInterface dialog, int id) {
						                // Clearing every WebView cookie ends the session, and the
						                // reload shows the page logged out.
						                CookieManager.getInstance().removeAllCookie();
						                webviewLogin.setBackgroundResource(R.drawable.user);
						   				  m_webView.loadUrl(m_webView.getUrl());   
						           }
						       })
						       .setNegativeButton(R.string.st_cancel,
						           new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int id) {
						                    dialog.cancel();
						               }
						       });
					AlertDialog dlg = builder.create();
					dlg.show();
				}
				else {
					// Stops a second tap from opening another login screen before LoginCallBack
					// runs.
					if(startLogin==false)
					{
						// After logging in, the current page is loaded again.
						m_loginRedirect = m_webView.getUrl();
						m_login.Login(null, RegisterActivity.class, WebViewActivity.this, callBack);
						startLogin = true;
					}
				}
			}
		});
		
		
		bottom_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Entries whose URL has a &backstep= parameter are skipped. With history [A, B,
				// C&backstep=1, D] and D current, curIndex starts at 2, C matches, so historyUrl
				// becomes B, curIndex 1 and back_step -2, and the jump lands on B.
				int back_step = -1;
				if(m_webView.getUrl() != null && (m_webView.getUrl().indexOf("android_asset") >= 0 || m_webView.getUrl().indexOf("ca=login")>=0)){
					//如果在当前说明页面或登录页面，再后退两个步骤
					back_step = -2;
				}
				
				WebBackForwardList backForwardList = m_webView.copyBackForwardList(); 
				
				int l = 0;
				int curIndex = backForwardList.getCurrentIndex() + back_step;
				String historyUrl = "";
				// Index 0 is never read: when the target is at or below 0, historyUrl stays empty
				// and the loop does not run.
				if (curIndex > l)
				{
					historyUrl = backForwardList.getItemAtIndex(curIndex).getUrl();
				}
				
				//以&backstep=查找，避免匹配到url中非参数的backstep
				while(curIndex > l && (historyUrl + "&").indexOf("&backstep=") >= 0 )
				{
					historyUrl = backForwardList.getItemAtIndex(curIndex-1).getUrl();
					curIndex--;
					back_step--;
				}
				
				// A step past the oldest entry fails this check, and the tap then does nothing.
				if(m_webView.canGoBackOrForward(back_step)) 
					{ 
					 m_webView.goBackOrForward(back_step);
				}
			}
		});

		bottom_forward.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Mirrors the back button. With [A, B&backstep=1, C] and A current, B matches, so
				// forward_step becomes 2 and the jump lands on C.
				int forward_step = 1;

				if(m_webView.getUrl() != null && (m_webView.getUrl().indexOf("android_asset") >= 0 || m_webView.getUrl().indexOf("ca=login")>=0)){
					//如果在当前说明页面或登录页面，再前进两个步骤
					forward_step = 2;
				}
				
				WebBackForwardList backForwardList = m_webView.copyBackForwardList(); 
				int l=backForwardList.getSize();
				int curIndex = backForwardList.getCurrentIndex() + forward_step;
				String historyUrl = "";
				if (curIndex < l)
				{
					historyUrl = backForwardList.getItemAtIndex(curIndex).getUrl();
				}
				
				//以&backstep=查找，避免匹配到url中非参数的backstep
				while(curIndex < l && (historyUrl + "&").indexOf("&backstep=") >= 0 )
				{
					WebHistoryItem whi = backForwardList.getItemAtIndex(curIndex+1);
					// Past the last entry the item is null; the index still moves on, which ends
					// the loop, and canGoBackOrForward then rejects the step.
					if(whi != null){
						historyUrl = whi.getUrl();
					}
					
					curIndex++;
					forward_step++;
				}
				
				if(m_webView.canGoBackOrForward(forward_step)) 
				{ 
				 m_webView.goBackOrForward(forward_step);
				
				}
			}
		});
		
		bottom_refresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				m_webView.reload();
			}
		});

		m_webView.setWebViewClient(new WebViewClient() {
			// True from an intercepted link or a page start until the page finishes or fails, so
			// the load that processRequest starts itself is not handled a second time in
			// onPageStarted.
			private Boolean m_overrideCalled = false;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				//判断是否需要POST
				if(!url.equalsIgnoreCase("about:blank"))
					processRequest(moduleRoot, appDirName, url, true);
				m_overrideCalled = true;
				// Returning true stops the WebView loading the link itself; processRequest decides
				// between GET, POST or no load.
				return true; 
			}

			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) {  
				
				loading.setVisibility(View.VISIBLE);
				
				// Reached for loads that did not go through shouldOverrideUrlLoading, such as
				// history moves; passing false runs only the ca actions and loads nothing.
				if (!m_overrideCalled) {
					if(!url.equalsIgnoreCase("about:blank"))
						processRequest(moduleRoot, appDirName, url, false);
				}
				
				super.onPageStarted(view, url, favicon);
			    m_overrideCalled = true;
			}  
			
			@Override
			public void onPageFinished(WebView view, String url) { 
				
			    super.onPageFinished(view, url);
			    String t = m_webView.getTitle();
			    if(t!=null)
			    {
					// Any title containing 404, such as "Error 404", swaps in the bundled error
					// page.
					if(t.indexOf("404")>=0){
						m_webView.loadUrl("file:///android_asset/404.html");
					}
			    }
			   
			    loading.setVisibility(View.GONE);
			    // Resets the flag so the next page start is handled again.
			    m_overrideCalled = false;
			}
			
			@Override
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				m_webView.loadUrl("file:///android_asset/404.html");
				m_overrideCalled = false;
			  }
		});
		
		//如果是直接发送GET请求，则使用webview直接完成
		//如果需要POST，使用postUrl完成
		processRequest(moduleRoot, appDirName, url, true);
		
	}
	
	/**
	 * Receives the upload outcome started in onActivityResult and reports it to the user and the
	 * page.
	 */
	class CallBack implements MyUploadProgressCallBack {

		@Override
		public void UploadProgressReport(Object client, String uploadUrl,
				Long bytesSent, Long totalBytesToSend, float percentage) {
			
		}

		@Override
		public void UploadErrorReport(Object client, String uploadUrl,
				int errorCode, String errorMessage) {
			
			uploadadlg.dismiss();
			
			 Toast toast = Toast.makeText(WebViewActivity.this, "图片上传出错", Toast.LENGTH_SHORT);
	           
	        toast.show();
			
		}

		@Override
		public void UploadCompleteReport(Object client, String uploadUrl,
				String res) {
			
			uploadadlg.dismiss();
			
			// Reads the aid and path fields of a successful upload response.
			Pattern pattern=Pattern.compile("\"aid\":\"(.*?)\",\"path\":\"(.*?)\""); 
            Matcher matcher=pattern.matcher(res); 
            String imgPath = "";
            
            if(matcher.find()) 
            {
              String aid = matcher. group(1);
              String relativePath = matcher. group(2);
              // The returned path is relative to the bbs folder under the site root.
              imgPath = m_login.GetSite()+"bbs/"+relativePath;
              m_webView.getSettings().setJavaScriptEnabled(true);
              // Both values are escaped so they cannot end the single-quoted JavaScript strings.
              m_webView.loadUrl("javascript:addPic('"+jsStringContent(aid)+"','"+jsStringContent(imgPath)+"')");
              
              Toast toast = Toast.makeText(WebViewActivity.this, "图片上传成功", Toast.LENGTH_SHORT);
              
              toast.show();
            }
            else{
            	//<return><![CDATA[0]]></return>
            	Pattern errorPatten = Pattern.compile("\\u005BCDATA\\u005B(.*?)]]");
            	// Without aid and path, the CDATA payload is shown as the reason: a response of
            	// <return><![CDATA[0]]></return> gives the message with reason 0.
            	Matcher errormatcher = errorPatten.matcher(res); 
            	if(errormatcher.find()){
            		String reason = errormatcher.group(1);
            		// This reason gets its own size-limit message.
            		if(reason.equalsIgnoreCase("upload_size_error")){
            			Toast toast = Toast.makeText(WebViewActivity.this, "图片上传出错,文件大小超过限制", Toast.LENGTH_SHORT);
            			toast.show();
            		}
            		else{
            			Toast toast = Toast.makeText(WebViewActivity.this, "图片上传出错，"+reason, Toast.LENGTH_SHORT);
            			toast.show();
            		}
            	}
            	else{
            		Toast toast = Toast.makeText(WebViewActivity.this, "图片上传出错", Toast.LENGTH_SHORT);
            		toast.show();
            	}
            }
			
		}
	}
	
	
	private static String jsStringContent(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||c=='/'||c=='.'||c==':'||c=='_'||c=='-')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int)c));
		}
		return sb.toString();
	}
	
	/**
	 * Parses url's query, runs the action named by its ca parameter, and, when postPage stays
	 * true, loads the page. Callers pass true for a load they want done and false from
	 * onPageStarted, where only the side effects are wanted.
	 */
	public void processRequest(String moduleRoot, String appDirName, String url, Boolean postPage)
	{
		String filePath = "";
		String query = "";
		
		try
		{
		URL tempUrl = new URL(url);
		
		//参数附在地址后面，形如
		//GET http://wap.example/portal/index.php?mod=category&catid=4&page=1 HTTP/1.1
	    query = tempUrl.getQuery();
	    // For a malformed URL the query and path stay empty.
	    filePath = tempUrl.getPath();
		}
		catch (MalformedURLException e) {
			
		}
				
		String pageName = "";
		String appConfigXMl = moduleRoot + "config.xml";
		
		// For "/portal/index.php" pageName is "index.php", the key used for the module config
		// lookup.
		if(filePath.length() > 0)
			pageName = filePath.substring(filePath.lastIndexOf("/")+1);
		
		//解析参数
		String[][] paras = null;
		try
		{
		// A URL without a query gives a null query; split then throws, the catch swallows it, and
		// paras stays null.
		paras = new String[query.split("&").length][2];
		String[] lparas = query.split("&");
		for(int i=0;i<lparas.length;i++)
		{
				// For "a=1&b" this gives ["a","1"] and ["b",""], each decoded.
				String[] temp = lparas[i].split("=");
				// A parameter without a value gets an empty one.
				if(temp.length < 2)
					temp = new String[] { temp[0], "" };
				for(int j=0;j<temp.length;j++)
				{
					temp[j] = URLDecoder.decode(temp[j]);
				}
				
				if(temp[0].equalsIgnoreCase("fid"))
					fid = temp[1];
				paras[i]=temp;
		}
		}
		catch(Exception e)
		{
		}

		// The null check keeps paras from being read when parsing left it null.
		if(query != null && query.indexOf("ca=")>=0)
		{
			String ca="";
			String l="";
			String v="";
			for(int i=0;i<paras.length;i++)
			{
				if(paras[i][0].equals("ca"))
				{
					ca = paras[i][1];
					continue;
				}
				if(paras[i][0].equals("l"))
				{
					l = paras[i][1];
					continue;
				}
				
				if(paras[i][0].equals("v"))
				{
					v = paras[i][1];
					continue;
				}
				
			}
			
			// a, d and e add, delete or edit entry l of the module config, using value v for add
			// and edit.
			if(ca.equals("a"))
			{
				Utils.writeMobileModuleConfig(WebViewActivity.this, appDirName, l, Utils.action.add, v);
			}
			else if(ca.equals("d"))
			{
				Utils.writeMobileModuleConfig(WebViewActivity.this, appDirName, l, Utils.action.delete);
			}
			else if(ca.equals("e"))
			{
				Utils.writeMobileModuleConfig(WebViewActivity.this, appDirName, l, Utils.action.edit, v);
			}
			else if(ca.equalsIgnoreCase("login"))
			{
				String siteUrl = "http://" + getString(R.string.domain);
				siteUrl = siteUrl.substring(0, siteUrl.indexOf("index.php"));
				String userAgent = PhpcmsLogin.GetUserAgent(this);
				// The login flow here uses its own PhpcmsLogin instance and returns to l on
				// success.
				m_loginRedirect = l;
				if(callBack == null)
					callBack = new LoginCallBack();
				PhpcmsLogin login = new PhpcmsLogin(siteUrl, userAgent);
				if(startLogin==false){
					login.Login(null, RegisterActivity.class, this, callBack);
					startLogin=true;
				}
				
			}
			else if(ca.equals("t"))
			{
				//相机
				Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// The camera writes to this path, which onActivityResult then uploads.
				m_imgFilePath = Utils.getTempPhotoPath();
				takephoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_imgFilePath)));
				startActivityForResult(takephoto, CAMERA_PICKED_WITH_DATA);
				
				// The camera and gallery actions leave the current page in place.
				postPage = false;
			}
			else if(ca.equals("s"))
			{
				//通过相册获取照片
		        Intent album= new Intent(Intent.ACTION_GET_CONTENT);
		        album.setType("image/*");
		        startActivityForResult(album, PHOTO_PICKED_WITH_DATA);
		        
		        postPage = false;
			}
			
		}
		if(postPage)
		{
			// Config data stored for this page decides whether the page is posted.
			String postData = Utils.readMobileModuleConfig(WebViewActivity.this, appDirName, appConfigXMl, pageName);
			if(postData != "")
			{
				postData = "postData=" + postData;
				// The body is sent as a single postData field in UTF-8.
				m_webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
			}
			else
				m_webView.loadUrl(url);
		}
	}
				
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled camera or gallery returns here without uploading.
		if (resultCode != RESULT_OK) { 
			return ; 
		}
		 
        try{
		    // For the camera, m_imgFilePath was already set when it was launched.
		    if(requestCode == CAMERA_PICKED_WITH_DATA)
		    {
		    	//照相结束
		    	Toast.makeText(this, "拍照成功", Toast.LENGTH_SHORT).show();
		    }
		    else if(requestCode == PHOTO_PICKED_WITH_DATA && resultCode == RESULT_OK) 
		    {
		        //相册
		        Toast.makeText(this, "选择图片成功", Toast.LENGTH_SHORT).show();
		        if (data == null) {
		                return;
		        }
		        if (data != null) 
		        {
		                Uri uri = data.getData();
		                try {
		                        String[] projection = {MediaStore.Images.Media.DATA};
		                        // Looks up the image's file path in the media store; without a
		                        // cursor the URI's own path is used.
		                        Cursor cursor = managedQuery(uri, projection, null, null,null);
		                        if (cursor != null) {
		                                int columnIndex = cursor.getColumnIndexOrThrow(
		                                                MediaStore.Images.Media.DATA);
		                                cursor.moveToFirst();
		                                m_imgFilePath = cursor.getString(columnIndex);
		                        }
		                        else {
		                        	m_imgFilePath = uri.getPath();
		                        }
		                } catch (Exception e) {
		                	// The outer handler reports a picture that cannot be read.
		                	throw e;
		                }
		        }

		    }
		    
		    // The token request and the upload use the same URL, with a random number from 0 to 99
		    // and the current time.
		    Random r = new Random();
		    int intRandom = r.nextInt(100);
		    long timestamp = System.currentTimeMillis();
		    
		    //读取verify
		    byte[] verifyBytes = m_login.m_client.DownloadData(m_login.GetSite() + "bbs/job.php?action=mutiupload&random="+intRandom+"&photoid=0&aid=0&t="+timestamp);
		    String verifyStr = new String(verifyBytes);
		    
		    Pattern pattern=Pattern.compile("\"uid\":\"(.*?)\",\"step\":(.*?),\"verify\":\"(.*?)\""); 
            Matcher matcher=pattern.matcher(verifyStr); 
            String uid = "";
            String verify = "";
            String step = "";
            
            Map<String, String> extraData = new HashMap<String, String>();
            
            // Without a match, uid, step and verify are sent empty.
            if(matcher.find()) 
            {
            	uid = matcher. group(1);
            	step = matcher. group(2);
            	verify = matcher. group(3);
            }
		    
		    // For "/sdcard/x.jpg" the file name is "x.jpg", also used as the description.
		    String fileName = m_imgFilePath.substring(m_imgFilePath.lastIndexOf("/")+1);
		    
		    extraData.put("filename", fileName);
		    extraData.put("step", step);
		    extraData.put("verify", verify);
		    extraData.put("uid", uid);
		    extraData.put("fid", fid);
		    extraData.put("desc", fileName);
		    extraData.put("upload", "Submit Query");
		    
		    this.m_login.UploadFileToBbs("bbs/job.php?action=mutiupload&random="+intRandom+"&photoid=0&aid=0&t="+timestamp , m_imgFilePath, callback, extraData);
		    
		    // The dialog stays up until CallBack dismisses it.
		    uploadadlg.setMessage("正在上传...");
		    uploadadlg.show();
		    
		}catch(Exception e)
		{
			// Any failure while reading the image, fetching tokens or starting the upload ends
			// here.
			Toast.makeText(this, "选择图片错误，图片只能为jpg格式", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Uses the same backstep skipping as the back button, but only the back key applies it.
		int back_step = -1;
		
		if(m_webView.getUrl() != null && (m_webView.getUrl().indexOf("android_asset") >= 0 || m_webView.getUrl().indexOf("ca=login")>=0)){
			//如果在当前说明页面或登录页面，再后退两个步骤
			back_step = -2;
		}
		
		WebBackForwardList backForwardList = m_webView.copyBackForwardList(); 
		
		int l = 0;
		
		int curIndex = backForwardList.getCurrentIndex() + back_step;
		String historyUrl = "";
		if (curIndex > l)
		{
			historyUrl = backForwardList.getItemAtIndex(curIndex).getUrl();
		}
		
		//以&backstep=查找，避免匹配到url中非参数的backstep
		while(curIndex > l && (historyUrl + "&").indexOf("&backstep=") >= 0 )
		{
			historyUrl = backForwardList.getItemAtIndex(curIndex-1).getUrl();
			curIndex--;
			back_step--;
		}
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && m_webView.canGoBackOrForward(back_step)) {
		 
		   m_webView.goBackOrForward(back_step);

		   return true;
		}
 
		// Other keys, or a back press with no step available, get the default handling.
		return super.onKeyDown(keyCode, event);
	
	}
	
	class LoginCallBack implements WebLoginSession.LoginResultCallBack
	{
		@Override
		public void result(Boolean result) {
			// Cleared on success and failure alike, so login can be started again.
			startLogin=false;
			if(result == true)
			{
				// Returns to the page recorded when login started.
				m_webView.loadUrl(m_loginRedirect);
				
				Utils.getValFromCookie("http://" + getString(R.string.domain), "###lastLoginUserName###=(.*?);");
				webviewLogin.setBackgroundResource(R.drawable.logout);
			}
		}
	}
	
	public void onResume()
	{
		super.onResume();

	    // Switches to the logout icon when returning with a session, for example from the login
	    // screen.
	    if(m_login.IsLoginIn())
		{
			Utils.getValFromCookie("http://" + getString(R.string.domain), "###lastLoginUserName###=(.*?);");
			webviewLogin.setBackgroundResource(R.drawable.logout);
		}
	}


}
