/*
 * Registration screen. onCreate derives the site root from R.string.domain, builds the login
 * session and a client sharing the WebView user agent, loads the first verify-code image and wires
 * the cancel, code and submit views. Submit checks the fields locally and then posts the form on a
 * background thread. The outcome reaches a Handler on the UI thread as arg1: 1 success, 2 name
 * taken, anything else failure. On success the handler writes username cookies and closes the
 * screen.
 */
package com.talvara.wxpx;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends InstrumentedActivity {
	/**
	 * Shown when a submission starts and dismissed by the worker once the post returns.
	 */
	private static ProgressDialog uploadadlg;
	
	private PhpcmsLogin m_login;
	private Thread m_postThread;
	/**
	 * Written by setVeriCode's runnable and read by its handler to display the code image.
	 */
	private Bitmap m_bitmap = null;
	private ImageView codeview = null;
	private WebClientEx m_client = null;
	
	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		
		// 获取userAgent和site
		String site = "http://"+getString(R.string.domain);
		final String siteStr = site.substring(0, site.indexOf("index.php"));
		final String userAgent = PhpcmsLogin.GetUserAgent(this); 
		m_login = new PhpcmsLogin(siteStr, userAgent);
		
		// 获取控件
		final ImageView imageview_cancel = (ImageView)findViewById(R.id.register_cancel);
		uploadadlg = new ProgressDialog(this);
		
		m_client = new WebClientEx(userAgent);
		final Button btn_submit = (Button)findViewById(R.id.register_submit);
		codeview = (ImageView)findViewById(R.id.register_vericode);
		final EditText et_username = (EditText)findViewById(R.id.register_username);
		final EditText et_password = (EditText)findViewById(R.id.register_password);
		final EditText et_confirm = (EditText)findViewById(R.id.register_password_confirm);
		final EditText et_email = (EditText)findViewById(R.id.register_email);
		final EditText et_nickname = (EditText)findViewById(R.id.register_nickname);
		final EditText et_verify = (EditText)findViewById(R.id.register_vericode_text);
		setVeriCode(siteStr);
		
		// 设置按钮点击事件
		imageview_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		codeview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setVeriCode(siteStr);
			}
		});
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = et_username.getText().toString();
				final String password = et_password.getText().toString();
				final String passwordconfirm = et_confirm.getText().toString();
				final String email = et_email.getText().toString();
				final String nickname = et_nickname.getText().toString();
				final String vericode = et_verify.getText().toString();
				
				// Each rejected check reloads the code image and returns, leaving the form filled.
				// The password is checked only for matching its confirmation.
				if(username.trim().equals("")) {
					Toast.makeText(RegisterActivity.this, "请输入用户名！", Toast.LENGTH_LONG).show();
					setVeriCode(siteStr);
					return;
				}
				if(!password.equals(passwordconfirm)) {
					setVeriCode(siteStr);
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致！", Toast.LENGTH_LONG).show();
					return;
				}
				if(nickname.trim().equals("")) {
					setVeriCode(siteStr);
					Toast.makeText(RegisterActivity.this, "请输入用户昵称！", Toast.LENGTH_LONG).show();
					return;
				}
				if(vericode.trim().equals("")) {
					setVeriCode(siteStr);
					Toast.makeText(RegisterActivity.this, "请输入验证码！", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Accepts a local part of letters, digits, '_', '-' or '.', then '@'. The domain
				// is either a bracketed three-number prefix or dot-ended labels, followed by 2-4
				// letters or 1-3 digits and an optional ']'.
				Pattern pattern=Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
				Matcher matcher=pattern.matcher(email);  
				if(!matcher.find()) {
					setVeriCode(siteStr);
					Toast.makeText(RegisterActivity.this, "邮箱格式不正确！", Toast.LENGTH_LONG).show();
					return;
				}
				
				// The last-login name cookie is written before posting, so it is set even if
				// registration then fails.
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setCookie(
						siteStr, "###lastLoginUserName###=" + username);
				
				// Built on the UI thread, so handleMessage can touch views. A null reply leaves
				// arg1 at 0, which lands in the failure branch.
				final Handler codeHandler = new Handler() {
					public void handleMessage(Message msg) {
						if(msg.arg1 == 1){
				    		Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				    		
							// 设置用户名字
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.setCookie(
								siteStr, "###lastLoginUserName###=" + username);
							cookieManager.setCookie(
								siteStr + "index.php?m=member", "_username=" + username);
							
							// 关闭界面
				    		RegisterActivity.this.finish();
				    	} else if(msg.arg1 == 2) {
				    		setVeriCode(siteStr);
				    		Toast.makeText(RegisterActivity.this, "用户名已存在", Toast.LENGTH_SHORT).show();
				    	} else {
				    		setVeriCode(siteStr);
				    		Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
				    	}
						m_postThread = null;
					}
				};
				
				// The worker reads only the final locals captured above, so clearing the username
				// field afterwards does not change what is posted.
				m_postThread = new Thread(new Runnable(){
					public void run() {
						Message msg = codeHandler.obtainMessage();
						Map<String, String> contentValues = new HashMap<String, String>();
						contentValues.put("dosubmit", "1");
	        			contentValues.put("username", username);
	        			contentValues.put("nickname", nickname);
	        			contentValues.put("email", email);
	        			contentValues.put("password", password);
	        			contentValues.put("nickname", nickname);
	        			contentValues.put("code", vericode);
	        			
	        			String res = m_login.PostFormData("index.php?m=mobile&c=index&a=register", contentValues);
	        			if(res != null) {
	        				// Sync-login processing runs on every non-null reply, before the reply
	        				// is classified.
	        				Utils.processSynLogin(res, "操作成功", m_client);
	        				
	        				Pattern p = Pattern.compile("操作成功");
			        		Matcher m = p.matcher(res);
	        				// Success only needs the success text somewhere in the reply.
	        				// "name_non_unique" must be the whole reply, ignoring case.
	        				if(m.find())
				        		msg.arg1 = 1;
				        	else if(res.equalsIgnoreCase("name_non_unique"))
				        		msg.arg1 = 2;  // 用户名已存在
				        	else
				        		msg.arg1 = 3;
	        			}
		        		
						uploadadlg.dismiss();
		        		codeHandler.sendMessage(msg);
					}  
				});
				m_postThread.start();
				uploadadlg.setMessage("正在提交数据..."); 
				uploadadlg.show();
				
				// Clears the username as soon as the post has started.
				et_username.setText("");
			}
		});
	}
	
	/**
	 * Posts the download to this handler's queue, so it runs later on the thread that called
	 * setVeriCode, not on a new thread. The image is scaled to 38dp high and four times that wide:
	 * density 2.0 gives 76 and 304×76. Any exception, including a failed decode that leaves a null
	 * bitmap, sets arg1 to 2 and shows the failure toast.
	 */
	private void setVeriCode(final String siteStr) {
		final Handler codeHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.arg1 == 1)
		    		codeview.setImageBitmap(m_bitmap);
		    	else
		    		Toast.makeText(RegisterActivity.this, "获取验证码失败！", Toast.LENGTH_LONG).show();
			}
		};
		
		codeHandler.post(new Runnable() {
			public void run() {
				Message msg = codeHandler.obtainMessage();
				try {
					String codeurl = siteStr+"api.php?op=checkcode&code_len=4&font_size=20&width=130&height=50&font_color=&background=";
					byte[] b = m_client.DownloadData(codeurl);
					m_bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					
					float density = getResources().getDisplayMetrics().density;
					int width = (int)(38 * density + 0.5f);
					m_bitmap = Bitmap.createScaledBitmap(m_bitmap, width * 4, width, false);
		    		msg.arg1 = 1;
				} catch (Exception e) {
		    		msg.arg1 = 2;
				}
				codeHandler.sendMessage(msg);
			}
		});
	}
}
