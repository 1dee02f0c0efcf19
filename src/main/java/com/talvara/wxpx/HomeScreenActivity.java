/*
 * Builds the home screen: a gallery, an app list paged by horizontal swipes, and a header button
 * that either starts a login or, when already logged in, asks for confirmation and logs out by
 * deleting cookies. onCreate feeds one GestureDetector from both the scroll view and the app list,
 * starts the download service, derives the site base URL for PhpcmsLogin and checks for updates.
 * onResume and onPause start and stop the gallery animation and pause the shared image loader
 * worker in step. onDestroy releases the gallery and ShareSDK.
 */
package com.talvara.wxpx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import cn.sharesdk.framework.ShareSDK;

public class HomeScreenActivity extends BaseActivity {
	private GalleryComponent m_gallery = null;
	private ImageLoader m_imageLoader = null;
	private WSLHApplication m_app; 
	private Button m_loginorcancel;
	private PhpcmsLogin m_login;
	private LoginCallBack m_loginCallBack;
	private AppsComponent ac;
	private GestureDetector gestureDetector;
	private MyScrollView sc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.create(savedInstanceState, R.layout.home);  
        super.setTitle("资讯");
        m_app=(WSLHApplication)getApplication();
        
        ShareSDK.initSDK(this);
    	m_gallery = (GalleryComponent) findViewById(R.id.galleryComponent1);
        m_gallery.setupView(this, m_app.m_mrotation, m_app.m_picture);
        
        m_imageLoader= new ImageLoader(this);
        sc =(MyScrollView)(this.findViewById(R.id.scrollView1));
        
        ac = (AppsComponent)(this.findViewById(R.id.appListView));
        
        // One detector instance serves the scroll view, the app list's touch listener and the app
        // list itself, so a swipe in any of them pages the list.
        gestureDetector = new GestureDetector(new CommonGestureListener());
    	
        ac.setOnTouchListener(onTouchListener);
        sc.setGestureDetector(gestureDetector);
        ac.setGestureDetector(gestureDetector);
        
        Intent intent = new Intent(this,FileDownloadService.class);
		startService(intent);
		
		String url= "http://"+getString(R.string.domain);
		url = url.substring(0, url.indexOf("index.php"));
		String userAgent = PhpcmsLogin.GetUserAgent(this);
		m_login= new PhpcmsLogin(url,userAgent);
		
		m_loginorcancel = (Button)this.findViewById(R.id.functionBtn);
		m_loginorcancel.setTextSize(16);
		m_loginorcancel.setBackgroundResource(R.drawable.user);
		m_loginorcancel.setVisibility(View.VISIBLE);
		
		m_login.IsLoginIn();
		m_loginCallBack = new LoginCallBack();
		m_loginorcancel.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// When logged in, confirm and then log out; otherwise start the login flow, whose
				// result arrives in m_loginCallBack.
				if(m_login.IsLoginIn())
				{
					// The user name is the regex's first group, the text between the marker and
					// the next semicolon in the site's cookie.
					String loggedInUserName = Utils.getValFromCookie(
							"http://"+getString(R.string.domain),"###lastLoginUserName###=(.*?);");
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreenActivity.this);
					builder.setMessage("确定注销"+loggedInUserName +"账户吗？")
					       .setTitle(R.string.alert_title)
					       .setCancelable(false)
					       .setPositiveButton(R.string.st_ok, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Removes every cookie in the WebView cookie store, not just this
								// site's, and blanks the label that LoginCallBack set.
								CookieManager.getInstance().removeAllCookie();
								m_loginorcancel.setText("");
								return;
							}
							})
							.setNegativeButton(R.string.st_cancel, new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
							});
					AlertDialog dlg = builder.create();
					dlg.show();
				}
				else
				{
					m_login.Login(null, RegisterActivity.class, HomeScreenActivity.this, m_loginCallBack);
				}
		}});
		UpdateManager manager = new UpdateManager(this); 
		//检查软件更新 
		manager.checkUpdate();
		
		if(m_app.m_info!=null && m_app.m_info.advertiseImages!=null)
		{			
			AdvertiseImageLoader ad_loader =new AdvertiseImageLoader("index_ad", this);
			ad_loader.UpdateImageUrl(m_app.m_info.advertiseImages);
		}
    }
	
	public class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {
	 @Override
	    public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY){
	        boolean flag = false;
	        // A fling counts only when the horizontal travel exceeds 100 pixels. Right to left (e1
	        // x 500, e2 x 350) goes to the next page and left to right to the previous one;
	        // shorter flings return false and are not consumed.
	        if(e1.getX() - e2.getX() > 100){
	        	ac.nextPage();
	        	flag = true;
	        }
	        else if(e2.getX() - e1.getX() > 100){
	        	ac.prePage();
	        	flag = true;
	        }
	        return flag;
	    }
		@Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY){
			// Claims the scroll only when it is mainly vertical, e.g. distanceY 30 against
			// distanceX 10.
			return Math.abs(distanceY) > Math.abs(distanceX);
	    }
	}
	
	private View.OnTouchListener onTouchListener  = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}};
	class LoginCallBack implements WebLoginSession.LoginResultCallBack{
		@Override
		public void result(Boolean result) {
			// Only a successful login changes the button; a failed one leaves its label as it was.
			if(result)
			{
				String loggedInUserName = Utils.getValFromCookie(
						"http://"+getString(R.string.domain),"###lastLoginUserName###=(.*?);");
				m_loginorcancel.setText("退出"+loggedInUserName +"登录");
			}
		}
	}
	@Override
	public void onResume() {
        super.onResume();
        ((FooterComponent) findViewById(R.id.footerhome)).setCurrentActivity(FooterComponent.ACTIVITY_HOME);
        m_gallery.startAnimation();
        // Resuming clears a static flag shared by every ImageLoader, so this wakes the worker for
        // every screen that uses one.
        if(m_imageLoader!=null){
        	m_imageLoader.resumeThread();
        }
        m_login.IsLoginIn();
	}
	
	@Override
    public void onPause() {
        super.onPause();        
        m_gallery.stopAnimation();
        if(m_imageLoader!=null){
        	m_imageLoader.pauseThread();
        }
	}
	 
	@Override
	public void onDestroy() {
		if(m_gallery!=null)
		{
			m_gallery.clearView();
		}
		super.onDestroy();
        ShareSDK.stopSDK(this);
	}	
}
