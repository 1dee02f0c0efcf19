/*
 * Shows a fixed about page with two headings built from the customer_name string. Each heading
 * sits above the matching contact or about text from the application's m_info, and the More footer
 * tab is selected on resume.
 */
package com.talvara.wxpx;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

public class AboutScreenActivity extends BaseActivity { 
	
	private WSLHApplication m_app;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The application is cast to WSLHApplication. Its m_info must already be non-null, because
    	// the contact and about texts below are read from it.
    	m_app = (WSLHApplication) getApplication();
        super.create(savedInstanceState, R.layout.about);
        super.setTitle("关于");  
        Resources r = getResources();
       
	    TextView tv = (TextView) findViewById(R.id.textViewContact);
	    // The heading is a fixed prefix joined to the customer name resource.
	    tv.setText("联系" + r.getString(R.string.customer_name));
        tv =  (TextView) findViewById(R.id.textViewContactText);
        tv.setText(m_app.m_info.contact);
       
    	tv =  (TextView) findViewById(R.id.textViewAbout);
        tv.setText("关于" + r.getString(R.string.customer_name));
        tv =  (TextView) findViewById(R.id.textViewAboutText);
        tv.setText(m_app.m_info.about);
      
    }
    
    @Override
    public void onResume(){
    	// Re-selects the More tab each time the screen comes back to the front.
    	super.onResume();
    	((FooterComponent)findViewById(R.id.footerMore)).setCurrentActivity(FooterComponent.ACTIVITY_MORE);
    }
}
