/*
 * Logs a user into a web site by posting a login form, either with credentials the caller gives or
 * through a dialog that collects a username, a password and a verification code shown as an image.
 * Login is the entry point. With a UserInfo it posts at once through DoLogin. Otherwise it shows a
 * dialog whose submit button builds a UserInfo, calls DoLogin and reports the outcome through
 * LoginResultCallBack. setVeriCode downloads the code image with the shared WebClientEx into
 * m_bitmap, then a Handler message puts it on screen.
 */
package com.talvara.wxpx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebLoginSession {
	/**
	 * Created in the constructor; Login builds a new one when this is null.
	 */
	protected WebClientEx m_client;
	private String m_site;
	private String m_veriCode;
	private String m_loginSubmit;
	private String m_userNameKey;
	private String m_passwordKey;
	private String m_veriCodeKey;
	/**
	 * Written by the download runnable before it sends its message, and read by the handler only
	 * when that message reports success.
	 */
	private Bitmap m_bitmap;
	/**
	 * Layout of the most recent login dialog, replaced each time Login shows one.
	 */
	private View view;

	/**
	 * Dialog logins call this with true only when the response contains the success text, and with
	 * false on cancel, on registration or on a response without that text.
	 */
	interface LoginResultCallBack {
		void result(Boolean result);
	}

	public WebLoginSession(String site, String veriCode, String loginSubmit,
			String userNameKey, String passwordKey, String veriCodeKey,
			String userAgent) {
		m_site = site.lastIndexOf('/') != site.length() - 1 ? site + '/'
				: site;
		m_veriCode = veriCode;
		m_loginSubmit = loginSubmit;
		m_userNameKey = userNameKey;
		m_passwordKey = passwordKey;
		m_veriCodeKey = veriCodeKey;
		m_client = new WebClientEx(userAgent);
	}

	public String GetSite() {
		return m_site;
	}

	public class UserInfo {
		public String username;
		public String password;
		public String code;
		public Map<String, String> extraNameValues;

		public UserInfo(String username, String password, String code) {
			this.username = username;
			this.password = password;
			this.code = code;
		}

		public UserInfo() {
			// Fields start as empty strings rather than null; extraNameValues stays null, which
			// DoLogin treats as no extra fields.
			code = password = username = "";
		}
	}

	protected String DoLogin(UserInfo userInfo) {
		assert userInfo != null && m_client != null;

		String loginSubmitPage = m_site + m_loginSubmit;
		CookieManager cookieManager = CookieManager.getInstance();
		// Records the username in the WebView cookie store under the submit page URL.
		cookieManager.setCookie(loginSubmitPage, "###lastLoginUserName###="
				+ userInfo.username);
		Map<String, String> nameValues;
		if (userInfo.extraNameValues != null
				&& userInfo.extraNameValues.size() > 0) {
			nameValues = new HashMap<String, String>(userInfo.extraNameValues);
		} else {
			nameValues = new HashMap<String, String>();
		}
		// These puts come after the copy of the extra fields, so they override any extra value
		// with the same key.
		nameValues.put(m_userNameKey, userInfo.username);
		nameValues.put(m_passwordKey, userInfo.password);
		nameValues.put(m_veriCodeKey, userInfo.code);
		nameValues.put("dosubmit", "1");
		// Login and the dialog's submit handler both treat a null return as a failed request.
		return m_client.PostFormData(loginSubmitPage, nameValues);
	}

	public Boolean Login(UserInfo userInfo, final Class<?> registrationActivity,
			final Activity activity, final LoginResultCallBack callBack) {

		if (m_client == null)
			m_client = new WebClientEx(PhpcmsLogin.GetUserAgent(activity));
		Boolean result = null;
		if (userInfo != null) {
			// Given credentials, the result only says whether the post returned non-null; the page
			// content is not checked here.
			result = DoLogin(userInfo) != null;
		}
		else
		{
			// No credentials given: ask the user for them in a dialog
			view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.login, null);        
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);        
	        final AlertDialog dialog = builder.create();   
	        dialog.setView(view, 0, 0, 0, 0);
	        // When the activity is finishing, no dialog is shown and Login returns false.
	        if (!activity.isFinishing()) {
	        dialog.show();
			final ImageView codeview = (ImageView)view.findViewById(R.id.vericode);
					// The image is fetched once now, and each tap on it fetches a fresh one.
					setVeriCode(activity,codeview, m_site+m_veriCode);
					codeview.setOnClickListener(new OnClickListener() {		
						@Override
						public void onClick(View v) {
							setVeriCode(activity,codeview, m_site+m_veriCode);
						}
					});
					final EditText txtusername= (EditText) view.findViewById(R.id.txt_username);
					final EditText txtpassword= (EditText) view.findViewById(R.id.txt_password);
					final EditText txtcode= (EditText) view.findViewById(R.id.textcode);
					final TextView txterror= (TextView) view.findViewById(R.id.txt_loginerror);
					TextView txtregister= (TextView) view.findViewById(R.id.txt_toregister);
					Button submit = (Button) view.findViewById(R.id.loginsub);
					Button cancel = (Button) view.findViewById(R.id.logincancel);
					// Without a registration activity, the register link is hidden.
					if(registrationActivity==null)
					{
						txtregister.setVisibility(View.GONE);
					}else
					{
						txtregister.setOnClickListener(new OnClickListener() {		
							@Override
							public void onClick(View v) {
								if (callBack != null) {
									callBack.result(false);
								}
								dialog.dismiss();
								Intent intent = new Intent(); 
								intent.setClass(activity, registrationActivity);  
								activity.startActivity(intent);
							}
						});
					}

					submit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
								String username= txtusername.getText().toString();
								String password= txtpassword.getText().toString();
								// The code is lowercased before it is sent. The fields are checked
								// in order, and only the first empty one gets a toast.
								String code= txtcode.getText().toString().toLowerCase();
					            if(username.trim().equalsIgnoreCase(""))
					            {
					            	Toast.makeText(activity, "请输入用户名！" , Toast.LENGTH_LONG).show();	
					            }
					            else if(password.trim().equalsIgnoreCase(""))
					            {
									Toast.makeText(activity,"请输入密码！", Toast.LENGTH_LONG).show();
					            }
					            else if(code.trim().equalsIgnoreCase(""))
					            {
									Toast.makeText(activity, "请输入验证码！",
											Toast.LENGTH_LONG).show();
					            }
					            else
					            {
									UserInfo userinfo = new UserInfo();
									userinfo.username = username;
									userinfo.password = password;
									userinfo.code = code;
									String response = DoLogin(userinfo);
									// A null response leaves the dialog open, with no toast and no
									// callback.
									if(response!=null){
										// The server reports success with this text in the page
										Pattern p = Pattern.compile("登录成功");
										Matcher m = p.matcher(response);
										if (m.find()) {
												dialog.dismiss();
												Toast.makeText(activity, "登录成功",
														Toast.LENGTH_LONG).show();
												if (callBack != null) {
													callBack.result(true);
												}
									
									
									}else{
									// After a response without the success text, the dialog stays
									// open for another try, so the callback can receive false
									// several times.
									txterror.setVisibility(View.VISIBLE);
									if (callBack != null) {
										callBack.result(false);
									}
									}
							}
						}
					}
				});
			

		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (callBack != null) {
					callBack.result(false);
				}
				dialog.dismiss();
			}
		});
		// True here means the dialog was shown, not that the login succeeded; the outcome arrives
		// later through callBack.
		result = true;

		               }

			else {
			result = false;
		}
		
		}

		return result;
	}

	@SuppressLint("HandlerLeak")
	private void setVeriCode(final Activity activity,final ImageView codeview,
			final String siteStr) {

		// Bound to the calling thread's looper. An arg1 of 1 means m_bitmap holds a new image, and
		// any other value means the fetch failed.
		final Handler codeHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					codeview.setImageBitmap(m_bitmap);
				} else {
						Toast.makeText(activity, "获取验证码失败！", Toast.LENGTH_LONG)
								.show();
				}
			}

		};

		// The runnable runs on the same looper as the handler and sends its result message back to
		// it.
		codeHandler.post(new Runnable() {
			@Override
			public void run() {
				Message msg = codeHandler.obtainMessage();
				try {
					byte b[] = m_client.DownloadData(siteStr);
					m_bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			        float scale = activity.getResources().getDisplayMetrics().density;
			        // The height is 38 density-independent pixels, rounded. A density of 2.0 gives
			        // 76, so the image becomes 304 by 76, four times as wide as it is tall.
			        int h = (int)(38 * scale + 0.5f);
			        m_bitmap = Bitmap.createScaledBitmap(m_bitmap, h*4, h, false);
					msg.arg1 = 1;
				} catch (Exception e) {
					// Any exception during the download, the decode or the scaling is reported as
					// a failure.
					msg.arg1 = 2;
				}
				codeHandler.sendMessage(msg);
			}
		});

	}

}
