/*
 * Lets a signed-in user post a tip with a title, text and an optional photo and video, and shows a
 * second tab that lists posted items. On submit, the chosen files go into uploadFileList and are
 * uploaded one at a time through m_login; CallBack starts each next upload and, after the last
 * one, posts the form through PostFormContent. With no files, a worker thread posts at once and a
 * Handler shows the result on the UI thread. Picks come back through onActivityResult, which sets
 * m_imgFilePath and m_videoFilePath. The list tab fetches XML on m_netThread and hands the rows to
 * m_simulateHandler, and the footer button makes the requested page larger.
 */
package com.talvara.wxpx;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.talvara.wxpx.RefreshListView.OnRefreshListener;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class ShareActivity extends InstrumentedActivity{
	private RefreshListView lv; 
	private NewsListAdapter m_adapter;
	private WSLHApplication m_app;

	private ShareButton m_selectPicture;
	private ShareButton m_selectVideo;
	private EditText m_desc;
	private Button m_loginorcancel;
	private TextView m_imgDesc;
	private TextView m_videoDesc;
	/**
	 * Thumbnail of the chosen photo; the gallery branch recycles the old one before replacing it.
	 */
	private Bitmap bitMap = null;
	/**
	 * An empty string means nothing is chosen; submit and onBackPressed both test equals("").
	 */
	private String m_imgFilePath = "";
	private String m_videoFilePath = "";
	/**
	 * Server paths of the uploaded images, collected by CallBack and passed to FormatContent.
	 */
	private ArrayList<String> imgUrl;
	/**
	 * Shown on submit and dismissed by CallBack or by the no-file Handler, so both paths reach the
	 * same dialog.
	 */
	private static ProgressDialog uploadadlg;
	private CallBack callback;
	/**
	 * Copied from the inputs at submit time and read later by the worker thread and by
	 * PostFormContent, so text typed after submitting does not change the tip being sent.
	 */
	private String description;
	private String username;
	private String phonenumber;
	private String title;
	/**
	 * Local paths to upload, in order: image first, then video; CallBack indexes it with
	 * hasUploadCount.
	 */
	private ArrayList<String> uploadFileList = null;
	/**
	 * Request codes that tell the startActivityForResult results apart in onActivityResult.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_PICKED_WITH_DATA = 3023;
	private static final int CAMERA_WITH_VIDEO_DATA = 3024;
	private static final int VIDEO_PICKED_WITH_DATA = 3025;
	/**
	 * Non-null while a list fetch runs; updateDataWithNewParams starts no second thread until the
	 * handler resets it.
	 */
	private Thread m_netThread;
	private Handler m_simulateHandler;
	private Button foot;
	/**
	 * Number of uploads finished in the current chain.
	 */
	private int hasUploadCount = 0;
	private PhpcmsLogin  m_login;    
	/**
	 * Page size to request; each footer click adds m_firstCount, so 30 becomes 60, then 90. While
	 * the two counts are equal, the URL has no offset or limit.
	 */
	private int m_curCount = 30;
	private int m_firstCount = 30;
	private LoginCallBack m_loginCallBack;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share);
		m_app = (WSLHApplication)getApplication();
		m_selectPicture = (ShareButton )findViewById(R.id.selectpicture);
		m_selectVideo = (ShareButton )findViewById(R.id.selectvideo);
		m_desc = (EditText)findViewById(R.id.share_content);
		final EditText userName = (EditText)findViewById(R.id.shareusername);
		final EditText telephoneNumber = (EditText)findViewById(R.id.telephonenumber);
		final EditText shareTitle = (EditText)findViewById(R.id.share_title);
		m_imgDesc = (TextView)findViewById(R.id.txtimgdesc);
		m_videoDesc = (TextView)findViewById(R.id.txtvideodesc);
		Button shareSubmit = (Button)findViewById(R.id.sharesubmit);

		// The domain string must contain index.php: loginUrl is the part of siteUrl before it, and
		// a missing marker makes substring(0, -1) throw StringIndexOutOfBoundsException.
		final String siteUrl = "http://" + getString(R.string.domain);
		final String loginUrl = siteUrl.substring(0,siteUrl.indexOf("index.php"));
		String userAgent = PhpcmsLogin.GetUserAgent(this) ;
		m_login = new PhpcmsLogin(loginUrl,userAgent );

		ImageView back = (ImageView)findViewById(R.id.sharecancel);
		m_loginorcancel = (Button)findViewById(R.id.loginorcancel);
		// Shows the logout icon when a session already exists; onResume runs the same check again.
		if(m_login.IsLoginIn()){
			m_loginorcancel.setBackgroundResource(R.drawable.logout);
		}
		imgUrl = new ArrayList<String>();
		uploadadlg = new ProgressDialog(this);
		callback = new CallBack();
		m_loginCallBack = new LoginCallBack();
		back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ShareActivity.this.finish();

			}
		});
		// Logs out after confirmation, or starts login when there is no session.
		m_loginorcancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if(m_login.IsLoginIn()){
					// Takes the user name from the cookie through the pattern's captured group,
					// for the confirmation text.
					String loginUserName = Utils.getValFromCookie(siteUrl,"###lastLoginUserName###=(.*?);");
					AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
					builder.setMessage("确定注销" + loginUserName +"账户吗？")
					.setTitle(R.string.alert_title)
					.setCancelable(false)
					.setPositiveButton(R.string.st_ok,
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							/*
							we clear all the cookies	
							 */
							CookieManager.getInstance().removeAllCookie();
							m_loginorcancel.setBackgroundResource(R.drawable.user);
						}
					})
					.setNegativeButton(R.string.st_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});
					AlertDialog dlg = builder.create();
					dlg.show();				
				}
				else{
					// The login result comes back in m_loginCallBack, which switches the icon on
					// success.
					m_login.Login(null, RegisterActivity.class,ShareActivity.this,m_loginCallBack);
				}
			}
		});

		m_selectPicture.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				selectPicture();
			}
		});

		m_selectVideo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				selectVideo();
			}
		});
		shareSubmit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A fresh list for each submit, so files from an earlier submit are not uploaded
				// again.
				uploadFileList = new ArrayList<String>();
				description = m_desc.getText().toString();
				username = userName.getText().toString();
				phonenumber = telephoneNumber.getText().toString();
				title = shareTitle.getText().toString();
				// Without a session, login starts instead and the inputs stay filled so the user
				// can press submit again.
				if(!m_login.IsLoginIn()){
					m_login.Login(null, null, ShareActivity.this, m_loginCallBack);
				}
				else{
					// The title is checked before the description; each blank field only shows a
					// toast and nothing is sent.
					if(title.trim().equals("")){
						Toast.makeText(ShareActivity.this, "请输入爆料的标题", Toast.LENGTH_LONG).show();
					}
					else if(description.trim().equals("")){
						Toast.makeText(ShareActivity.this, "请输入爆料的内容", Toast.LENGTH_LONG).show();
					}
					else{
						// Restarts the upload chain. CallBack advances by this count, so it must
						// be 0 before the first upload starts, and the earlier tip's image
						// addresses are dropped.
						hasUploadCount = 0;
						imgUrl.clear();
						// The image is added before the video, so index 0 holds the image when
						// both are chosen.
						if(!m_imgFilePath.equals("")){
							uploadFileList.add(m_imgFilePath);
						}
						if(!m_videoFilePath.equals("")){
							uploadFileList.add(m_videoFilePath);
						}

						if(uploadFileList.size() > 0){
							Date date = new Date(System.currentTimeMillis() );
							// The server folder is the four-digit year, a slash, then month and
							// day as four digits, then a slash.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MMdd/");  
							String upPath =  dateFormat.format(date );

							String file = uploadFileList.get(0);
							// The name is whatever follows the last slash; a path with no slash
							// gives lastIndexOf -1, so the whole string is used.
							String fileName = file.substring(file.lastIndexOf("/") + 1);
							// Only the first file is uploaded here; CallBack starts the rest.
							m_login.UploadFileToPhpcms(m_app.m_info.clueId, file, upPath, fileName, callback, null);
						}
						else{
							// Created on the UI thread, so handleMessage can touch the dialog and
							// views after the worker posts.
							final Handler codeHandler = new Handler(){
								public void handleMessage(Message msg){
									if (msg.arg1 ==1) {
										uploadadlg.dismiss();
										Toast.makeText(ShareActivity.this, "爆料成功", Toast.LENGTH_SHORT).show();
										new AlertDialog.Builder(ShareActivity.this).setTitle("爆料成功")  
										.setPositiveButton("返回首页", new DialogInterface.OnClickListener() {  
											public void onClick(DialogInterface dialog, int which) {  
												//跳转首页
												ShareActivity.this.finish();	           	     	
											}  
										}).setNegativeButton("继续爆料", new DialogInterface.OnClickListener() {  
											public void onClick(DialogInterface dialog, int which) {  

												dialog.dismiss(); 
											}  
										}).show();  

										m_postThread = null;
									}
								}
							};
							// The form post is a network call, so it runs off the UI thread; arg1
							// = 1 is set once PostFormContent returns.
							m_postThread = new Thread(new Runnable(){
								public void run(){
									Message msg = codeHandler.obtainMessage();
									String content = m_login.FormatContent(null, "", description);
									PostFormContent(content,false);
									msg.arg1 = 1;
									codeHandler.sendMessage(msg);
								}
							});
							m_postThread.start();
						}
						// Runs right after the upload or thread has started; the form is then
						// cleared, which is harmless because the values were already copied into
						// fields and uploadFileList.
						uploadadlg.setMessage("正在上传...");
						uploadadlg.show();
						m_desc.setText("");
						m_imgFilePath = "";
						m_videoFilePath = "";
						m_imgDesc.setVisibility(View.GONE);
						m_videoDesc.setVisibility(View.GONE);
						m_selectVideo.setImageResource(R.drawable.img_upload_video_ico);
						m_selectPicture.setImageResource(R.drawable.img_upload_image_ico);
					}
				}
			}
		});

		// Two segment buttons switch between the form and the list; the active one is made
		// unclickable so pressing it again does nothing.
		final Button btnshare = (Button) findViewById(R.id.buttonShare);  
		final Button btnviewshare = (Button) findViewById(R.id.buttonViewShare);

		btnshare.setClickable(false);  

		final LinearLayout sharelayout = (LinearLayout) findViewById(R.id.shareLayout);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
		lv = (RefreshListView)findViewById(R.id.shareListView);
		// The footer asks for a larger page; it is removed once the server has no more rows.
		foot  = (Button)inflater.inflate(R.layout.moreitems, null);
		lv.addFooterView(foot);
		btnshare.setTextColor(Color.rgb(31, 136, 227)); 

		foot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_curCount = m_curCount + m_firstCount;
				updateDataWithNewParams();
			}
		});

		btnshare.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {  
				btnviewshare.setBackgroundResource(R.drawable.segment_bg_normal);
				btnshare.setTextColor(Color.rgb(31, 136, 227)); 
				btnshare.setBackgroundResource(R.drawable.segment_bg_press);
				btnviewshare.setTextColor(Color.BLACK); 
				btnshare.setClickable(false);               
				btnviewshare.setClickable(true); 
				lv.setVisibility(View.GONE);
				sharelayout.setVisibility(View.VISIBLE);
			}  
		}); 
		btnviewshare.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {                
				btnshare.setBackgroundResource(R.drawable.segment_bg_normal);
				btnshare.setTextColor(Color.BLACK); 
				btnviewshare.setBackgroundResource(R.drawable.segment_bg_press);
				btnviewshare.setTextColor(Color.rgb(31, 136, 227)); 
				btnviewshare.setClickable(false);               
				btnshare.setClickable(true);		      

				// Each switch to the list builds a new adapter, registers pull-to-refresh and
				// fetches at once.
				lv.setVisibility(View.VISIBLE);
				sharelayout.setVisibility(View.GONE);

				//设置适配器
				m_adapter = new NewsListAdapter(ShareActivity.this,null,null);
				lv.setAdapter(m_adapter);
				lv.setonRefreshListener(new OnRefreshListener() {

					@Override
					public void onRefresh() {
						updateDataWithNewParams();
					}

				});
				updateDataWithNewParams();

			}

		});   



	}

	/**
	 * Fetches the list on a background thread and delivers the rows through a Handler created on
	 * the calling UI thread; only one fetch runs at a time.
	 */
	private void updateDataWithNewParams(){
		// Built only when null and reset after each delivery, so each fetch gets its own handler.
		if(m_simulateHandler == null)
			m_simulateHandler = new Handler(){
			public void handleMessage(Message msg){
				final ListItemData[] items = (ListItemData[])msg.obj;


				// If a larger page brings no more rows than the adapter already shows, the server had
				// nothing more. The footer is removed so no further pages are requested. A failed
				// fetch (no items) only ends the refresh.
				if(items != null && m_adapter.getData() != null && m_adapter.getData().length == items.length
						&& items.length < m_curCount){
					// Example: the adapter shows 30 rows and a footer click asks for 60, but the
					// server returns 30. The lengths match and 30 < 60, so the footer goes away.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ShareActivity.this, "已经是全部数据", Toast.LENGTH_LONG).show();		
							lv.removeFooterView(foot);
						}
					});
				}
				if(items != null)
					m_adapter.updateData(items);
				lv.onRefreshComplete();
				// Clearing both lets the next call build a new handler and start a new thread.
				m_simulateHandler = null;
				m_netThread = null;
			}
		};
		// If a fetch is already running, this call does nothing; that fetch's handler still ends
		// the refresh.
		if(m_netThread == null){
			m_netThread = new Thread(){
				public void run(){
					// Captured at start so the result goes to the handler of this fetch.
					Handler tempHandler = m_simulateHandler;
					// Larger pages ask for offset 0 with limit m_curCount, so the whole list is
					// fetched again. That is why the adapter's data is replaced and row counts are
					// compared.
					String url =  "http://" + getString(R.string.domain) + "&a=lists&type=n&typeid=145&catid=145";
					if(m_firstCount != m_curCount)
						url = url + "&s=0&l=" + m_curCount;
					Document doc = Utils.getNetXml(url, false, null, null);
					// A null document sends an empty message, so the adapter keeps its rows and
					// the refresh ends.
					if(doc != null){
						// Each article element becomes a ListItemData, named by its class name.
						ListItemData[] items = (ListItemData[])Utils.getObjectsFromXml(doc,"com.talvara.wxpx.ListItemData", "article");
						if(tempHandler != null){
							Message msg = tempHandler.obtainMessage();
							msg.obj = items;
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
	private Thread m_postThread;


	/**
	 * Switches the account button to logout when login succeeds; a failure changes nothing.
	 */
	class LoginCallBack implements WebLoginSession.LoginResultCallBack{
		public void result(Boolean result){
			if(result){
				Utils.getValFromCookie("http://" + getString(R.string.domain),"###lastLoginUserName###=(.*?);");
				m_loginorcancel.setBackgroundResource(R.drawable.logout);	
			}
		}
	}

	/**
	 * Drives the sequential upload chain started by the submit button. Progress reports are
	 * ignored; an error ends the chain, closes the dialog and says the tip failed.
	 */
	class CallBack implements MyUploadProgressCallBack{

		public void UploadProgressReport(Object client, String uploadUrl,
				Long bytesSent, Long totalBytesToSend, float percentage) {

		}

		public void UploadErrorReport(Object client, String uploadUrl,
				int errorCode, String errorMessage) {
			ShareActivity.uploadadlg.dismiss();
			Toast.makeText(ShareActivity.this, "爆料失败", Toast.LENGTH_SHORT).show();
		}

		public void UploadCompleteReport(Object client, String uploadUrl,
				String res) {
			// The extension is the text after the last dot and is matched ignoring case. For
			// example, a path ending in .JPG gives "JPG", which matches "jpg", so it joins imgUrl.
			// A path whose only dot is at position 0, or a null path, is not classed.
			String filePath = m_login.GetUploadedFilePath(res);
			String[] imgExt = new String[]{"jpg","gif","png","jpeg"};
			String[] videoExt = new String[]{"flv","f4v","mp4","3gp","rmvb","mp3","wmv","mpg","wma","avi"};
			String videoUrl = "";
			if(filePath != null && filePath.indexOf(".") > 0){					
				String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
				if(isExistString(imgExt, ext)){
					imgUrl.add(filePath);
				}
				if(isExistString(videoExt, ext)){
					videoUrl = filePath;
				}
			}
			// With an image and a video, the first completion makes the count 1 of 2 and uploads
			// index 1; the second makes it 2 of 2 and posts the form.
			hasUploadCount++;
			if(hasUploadCount == uploadFileList.size()){
				String content = m_login.FormatContent(imgUrl, videoUrl, description);
				// isvideo is set only when a completed upload had a video extension; mp3 and wma
				// are in that list too.
				PostFormContent(content, !videoUrl.equals(""));
				ShareActivity.uploadadlg.dismiss();
				Toast.makeText(ShareActivity.this, "爆料成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Date date = new Date(System.currentTimeMillis() );
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MMdd/");  
				String upPath =  dateFormat.format(date );

				// hasUploadCount is also the index of the next file to upload.
				String file = uploadFileList.get(hasUploadCount);
				String fileName = file.substring(file.lastIndexOf("/") + 1);
				m_login.UploadFileToPhpcms(m_app.m_info.clueId, file, upPath, fileName, callback, null);
			}
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result but RESULT_OK is ignored. selectPicture and selectVideo clear the path before
		// launching, so a cancelled pick leaves nothing chosen.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			// The old thumbnail is released before a new one is decoded.
			if (bitMap != null && !bitMap.isRecycled()) { 
				bitMap.recycle(); 
			} 
			if(data != null )
			{

				if(data!=null){
					Uri uri = data.getData();
					try{
						String[] projection = { MediaStore.Images.Media.DATA };
						// Turns the gallery URI into a file path through the MediaStore DATA
						// column; without a cursor the URI path is used, and on an exception the
						// path stays empty.
						Cursor cursor = managedQuery(uri, projection, null, null, null);  
						if(cursor!=null){
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
							cursor.moveToFirst();  		
							m_imgFilePath = cursor.getString(columnIndex);
						}
						else{
							m_imgFilePath = uri.getPath();
						}
					}
					catch(Exception e){

					}
				}

				// File.length is 0 for a missing file, so the size text still shows something.
				bitMap = thumbnail(m_imgFilePath); 

				m_selectPicture.setImageResource(bitMap);
				m_selectPicture.setTextViewText("已选择");
				m_selectPicture.setBackgroundColor(Color.GRAY);
				m_imgDesc.setText("大小：" + Formatter.formatFileSize ( this , new File(m_imgFilePath).length()));
				m_imgDesc.setVisibility(View.VISIBLE);
			}

			break;
		case CAMERA_PICKED_WITH_DATA:
			// The path was set by selectPicture before the camera started with EXTRA_OUTPUT, so
			// the intent's data is not read.
			bitMap = thumbnail(m_imgFilePath); 
			m_selectPicture.setImageResource(bitMap);
			m_selectPicture.setTextViewText("已选择");
			m_selectPicture.setBackgroundColor(Color.GRAY);
			m_imgDesc.setText("大小：" + Formatter.formatFileSize ( this , new File(m_imgFilePath).length()));
			m_imgDesc.setVisibility(View.VISIBLE);
			break;
		case CAMERA_WITH_VIDEO_DATA:
			// A result without a video address leaves the current selection untouched.
			if (data != null && data.getData() == null)
				break;
			// getVideoPath gives "" when data is null, leaving no video chosen.
			m_videoFilePath = getVideoPath(data);
			m_selectVideo.setImageResource(R.drawable.img_upload_video_ico_on);
			m_selectVideo.setTextViewText("已选择");
			m_videoDesc.setText("大小：" + Formatter.formatFileSize ( this , new File(m_videoFilePath).length()));
			m_videoDesc.setVisibility(View.VISIBLE);
			break;
		case VIDEO_PICKED_WITH_DATA:
			if (data != null && data.getData() == null)
				break;
			m_videoFilePath = getVideoPath(data);
			m_selectVideo.setImageResource(R.drawable.img_upload_video_ico_on);
			m_selectVideo.setTextViewText("已选择");
			m_videoDesc.setText("大小：" + Formatter.formatFileSize ( this , new File(m_videoFilePath).length()));
			m_videoDesc.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Clears the current photo, then offers camera, gallery or cancel; cancel (index 2) matches no
	 * case.
	 */
	private void selectPicture(){
		m_imgFilePath = "";
		new AlertDialog.Builder(this).setTitle("选择照片")  
		.setItems(new String[] {"拍照","相册选择","取消"}, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						try{
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Stored before launch because the camera result for this request code
							// is read from this path.
							m_imgFilePath = Utils.getTempPhotoPath();
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
									m_imgFilePath)));
							startActivityForResult(intent, CAMERA_PICKED_WITH_DATA);
						}
						catch(ActivityNotFoundException e){
							Toast.makeText(ShareActivity.this, "启动相机失败", Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(ShareActivity.this, "没有装载SD卡", Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
					intentFromGallery.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intentFromGallery, PHOTO_PICKED_WITH_DATA);
					break;
				}

			}}).show();
	}

	private void selectVideo(){
		m_videoFilePath = "";
		new AlertDialog.Builder(this).setTitle("选择视频")  
		.setItems(new String[] {"拍摄","本地视频","取消"}, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						// No output file is given, so the location comes back in the result's data
						// URI.
						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);    
						startActivityForResult(intent, CAMERA_WITH_VIDEO_DATA);
					}
					else{
						Toast.makeText(ShareActivity.this, "请先装载SD卡" ,Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					Intent intentFromGallery =new Intent(Intent.ACTION_PICK,null);
					intentFromGallery.setDataAndType( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,"video/*");           
					startActivityForResult(intentFromGallery, VIDEO_PICKED_WITH_DATA);
					break;
				}

			}}).show();
	}

	/**
	 * Returns null when the intent has no URI, "" when data is null, and otherwise the DATA column
	 * or, failing that, the URI path.
	 */
	private String getVideoPath(Intent data){        
		String result = null;                                     
		String videoFilePath = "";
		if (data != null) {
			Uri uri = data.getData();
			if (uri==null){
				return result;
			}
			Cursor c = getContentResolver().query(uri,
					new String[] { MediaStore.Video.Media.DATA },
					null,
					null,
					null);
			if (c != null && c.moveToFirst()) {
				videoFilePath = c.getString(0);
			}  
			if (c != null)
				c.close();
			if(videoFilePath.equals("")){
				videoFilePath = uri .getPath();
			}
		}
		result = videoFilePath;
		return result;
	}


	/**
	 * Decodes in two passes: first only the size, then the pixels with a sample size that brings
	 * the longer side down to about 35 pixels. For example, 3264 × 2448 gives 93 and 69, so 93 is
	 * used. A source under 35 pixels, or one whose size can't be read, gives 0, which becomes 1.
	 */
	private Bitmap thumbnail(String path){ 
		BitmapFactory.Options options = new BitmapFactory.Options();      
		options.inJustDecodeBounds = true;            
		BitmapFactory.decodeFile(path, options);      

		int height = options.outHeight;      
		int width = options.outWidth;  

		int scaleHeight = (int)(height/35f);
		int scaleWidth = (int)(width/35f);

		int scale = scaleHeight > scaleWidth ? scaleHeight : scaleWidth;

		options.inSampleSize = scale   > 0 ? scale   : 1;        
		options.inJustDecodeBounds = false;           
		return BitmapFactory.decodeFile(path, options); 

	}

	/**
	 * Matches ignoring case; the lower-casing before equalsIgnoreCase does not change the result.
	 */
	private boolean isExistString(String[] arr, String s){
		String lowerStr = s.toLowerCase(); 
		for(int i = 0; i < arr.length; i++){
			if(arr[i].equalsIgnoreCase(lowerStr)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the publish form fields and posts them through m_login. The category comes from
	 * clueId, and both copyfrom and username carry the login name read from the cookie. isvideo is
	 * "2" with a video and "1" without.
	 */
	private void PostFormContent(String content, boolean ifVideo){
		Map<String,String> contentValues = new HashMap<String,String>();
		contentValues.put("info[thumb]", "");
		contentValues.put("info[islink]", "0");
		contentValues.put("status", "99");
		contentValues.put("info[catid]", m_app.m_info.clueId + "");
		contentValues.put("info[title]", title);
		contentValues.put("info[keywords]", "");  

		String loginUserName = Utils.getValFromCookie("http://" + getString(R.string.domain),"###lastLoginUserName###=(.*?);");

		contentValues.put("info[copyfrom]", loginUserName);  
		contentValues.put("info[tel]", phonenumber);
		contentValues.put("copyfrom_data", "0");
		contentValues.put("info[username]", loginUserName);

		contentValues.put("info[description]", "");  
		contentValues.put("info[content]", content);
		contentValues.put("auto_thumb", "1");
		contentValues.put("auto_thumb_no", "1");
		contentValues.put("auto_isvideo", "1"); 

		contentValues.put("info[paginationtype]", "0");
		contentValues.put("info[maxcharperpage]", "10000");
		contentValues.put("info[isvideo]", ifVideo?"2":"1");

		contentValues.put("dosubmit", "1");

		m_login.PostFormData("index.php?m=member&c=content&a=publish", contentValues); 

	}

	/**
	 * Asks before leaving only when there is text or a chosen file; a filled title, name or phone
	 * alone does not trigger the prompt.
	 */
	public void onBackPressed() { 
		boolean ifQuit = true;
		if(!m_desc.getText().toString().equals("") || !m_imgFilePath.equals("") || !m_videoFilePath.equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("放弃上传并返回上一级吗？")
			.setTitle("提示")
			.setCancelable(false)
			.setPositiveButton(R.string.st_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int id) {
					ShareActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.st_cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			ifQuit = false;
		}

		if(ifQuit){
			super.onBackPressed();       
		}


	}  

	/**
	 * Runs again after the login screen closes, so a new session shows the logout icon; the footer
	 * is then told that the share screen is current.
	 */
	public void onResume(){
		super.onResume();
		if(m_login.IsLoginIn()){
			m_loginorcancel.setBackgroundResource(R.drawable.logout);
		}

		((FooterComponent)findViewById(R.id.footerShare)).setCurrentActivity(FooterComponent.ACTIVITY_SHARE);

	}
}
