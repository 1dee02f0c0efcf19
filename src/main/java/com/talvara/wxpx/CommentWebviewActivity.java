/*
 * Extends the web view screen with a comment bar: the inherited bottom bar is hidden and a comment
 * layout is pinned to the bottom of the same parent. Submitting posts the text through m_login,
 * with typeid and id taken from the newsurl extra's query string and the commentid extra. It then
 * shows a success or failure toast, hides the keyboard and reloads the page. Touching the page
 * also hides the keyboard, and Back finishes with a slide-out transition.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class CommentWebviewActivity extends WebViewActivity
{
	private Map<String, String> querymap;
	private String commentId;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RelativeLayout webviewbottom = (RelativeLayout) findViewById(R.id.webviewbottom);
		webviewbottom.setVisibility(View.GONE);
		// 底部评论框
		RelativeLayout mainview = (RelativeLayout) webviewbottom.getParent();
		View commentbottom = LayoutInflater.from(this).inflate(
				R.layout.comment, null);
		commentbottom.setBackgroundResource(R.drawable.list_item_bg_short_selected);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		mainview.addView(commentbottom, lp);
		// 添加提交按钮点击事件
		ImageButton submitBtn = (ImageButton) findViewById(R.id.commentSubmit);
		Intent intent = getIntent();
		String newsurl = intent.getStringExtra("newsurl");
		commentId = intent.getStringExtra("commentid");
		// Parsed once, so every post carries the typeid and id of the URL the screen was opened
		// with.
		querymap = Utils.getQueryMap(newsurl);
		submitBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				EditText commentEdit = (EditText) findViewById(R.id.commentText);
				String commentdata = commentEdit.getText().toString();
				// Text made only of whitespace is rejected with a toast and nothing is posted.
				if (commentdata.trim().equals(""))
				{
					Toast.makeText(CommentWebviewActivity.this,
							getString(R.string.empty_comment),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Map<String, String> postData = new HashMap<String, String>();
				// A username is added only for logged-in users, pulled from the domain's cookie by
				// a regex; anonymous posts leave the key out.
				if (m_login.IsLoginIn())
				{
					String loginUserName = Utils.getValFromCookie("http://"
							+ getString(R.string.domain),
							"###lastLoginUserName###=(.*?);");
					postData.put("username", loginUserName);
				}
				postData.put("commentid", commentId);
				postData.put("msg", commentEdit.getText().toString());
				postData.put("typeid", querymap.get("typeid"));
				postData.put("id", querymap.get("id"));
				postData.put("dosumbit", "1");
				String posturl = "index.php?m=wap&c=index&a=comment";
				String result = m_login.PostFormData(posturl, postData);
				// The reply counts as success only if it contains the comment_success_tag string;
				// any other reply shows the failure toast.
				if (result.contains(getString(R.string.comment_success_tag)))
					Toast.makeText(CommentWebviewActivity.this,
							getString(R.string.comment_success_info),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(CommentWebviewActivity.this,
							getString(R.string.comment_fail_info),
							Toast.LENGTH_SHORT).show();
				// The keyboard is hidden using the focused view's window token whatever the
				// outcome, and then the page is reloaded.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(CommentWebviewActivity.this
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				m_webView.reload();
			}
		});
		// 添加webview的触摸事件
		m_webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_webView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning false lets the web view still handle the touch after the keyboard is
				// dismissed.
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On the first Back press the activity finishes and uses the remain and out_to_right
		// animations; the key is still passed on to the superclass afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			this.finish();
			overridePendingTransition(R.anim.remain, R.anim.out_to_right);
		}

		return super.onKeyDown(keyCode, event);
	}
}
