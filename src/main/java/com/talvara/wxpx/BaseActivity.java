/*
 * Base for the app's screens. A subclass calls create from onCreate to get its layout with the
 * shared custom title bar, then sets the title text. Every resume and pause is reported to
 * MobclickAgent.
 */
package com.talvara.wxpx;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class BaseActivity extends InstrumentedActivity
{
	/**
	 * initialize the activity, this method is mainly called at the create
	 */
	public void create(Bundle savedInstanceState, int layoutResId)
	{
		// Calls the superclass onCreate itself, so subclasses call create in place of
		// super.onCreate. The custom title feature has to be requested before setContentView.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layoutResId);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

	}

	/**
	 * Prefixes the customer name, giving text in the form "name - title". It needs a layout
	 * containing titleText, such as the one create installs.
	 */
	public void setTitle(String st)
	{
		String customerName = getString(R.string.customer_name);
		TextView title = (TextView)findViewById(R.id.titleText);
		title.setText(customerName + " - " + st);
	}

	public void setTitle(int stId)
	{
		String customerName = getString(R.string.customer_name);
		TextView title = (TextView)findViewById(R.id.titleText);
		title.setText(customerName + " - " + getString(stId));

	}
	
	/**
	 * Put new data to activity
	 * @param requestData
	 */
	public void updateData(HashMap<String, String> requestData) {
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
