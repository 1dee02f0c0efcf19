package com.talvara.wxpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compound view that inflates R.layout.sharebutton into itself as an icon above or beside a label.
 * Its setters change the icon, by resource id or bitmap, and the label text.
 */
public class ShareButton extends LinearLayout {

	private ImageView iv;
	private TextView tv;
	public ShareButton(Context context) {
		// Delegates with null attributes, so code-created buttons inflate the same layout.
		this(context, null);
	}

	public ShareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.sharebutton, this, true);
		iv = (ImageView) findViewById(R.id.btn_img);
		tv = (TextView) findViewById(R.id.btn_text);
	}
	
	public void setImageResource(int resId)
	{
		iv.setImageResource(resId);
	}
	
	public void setImageResource(Bitmap bitmap)
	{
		iv.setImageBitmap(bitmap);
	}
	
	public void setTextViewText(String text)
	{
		tv.setText(text);
	}
	

}
