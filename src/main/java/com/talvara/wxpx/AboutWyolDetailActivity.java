/*
 * Builds one of four detail pages from the "about_title" extra. The title is shown and then
 * matched against fixed strings to fill the body with version info and an update button,
 * development info, the about text or, for anything else, the contact text.
 */
package com.talvara.wxpx;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutWyolDetailActivity extends BaseActivity { 
	private WSLHApplication m_app;
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	m_app = (WSLHApplication) getApplication();
		String title;		
		
        super.create(savedInstanceState, R.layout.aboutwyoldetail);
        
    	// The starting intent must carry extras containing "about_title". Without them, bundle or
    	// title is null and the code below throws.
    	Bundle bundle = this.getIntent().getExtras();
    	title = bundle.getString("about_title");  
    	super.setTitle(title);
    	TextView titletv = (TextView)findViewById(R.id.textViewTitle);
    	titletv.setText(title);
    	
      	
     	Resources r = getResources();
     	TextView tv = (TextView) findViewById(R.id.textViewDetail);
     	
     	if (title.equals("版本检测")){
     		titletv.setText(r.getString(R.string.version_info));
     		tv.setVisibility(View.GONE); 
     		titletv.setGravity(Gravity.CENTER);
     		ImageView logoview = (ImageView)findViewById(R.id.logo);
     		logoview.setVisibility(View.VISIBLE);
     		final Button updatebutton = (Button)findViewById(R.id.updateButton);
     		updatebutton.setVisibility(View.VISIBLE);
     		// The button starts unclickable and only shows version info. Because
     		// setOnClickListener makes a view clickable again, the button responds only when
     		// isUpdate returns true.
     		updatebutton.setClickable(false); 		

     		final UpdateManager updatemanager = new UpdateManager(this);
     		if(updatemanager.isUpdate()){  //是否有新版本 
     			updatebutton.setText("立即更新");
     			updatebutton.setOnClickListener(new View.OnClickListener(){
     			public void onClick(View v){
     				updatemanager.showDownloadDialog();
     			}
     			});
     		}
     		
     	}
     	else if (title.equals("程序开发")){
     		tv.setText(r.getString(R.string.develop_info));
     	}
     	else if (title.equals("关于我们")){
     		tv.setText(m_app.m_info.about);
     	}
     	else{
     		// Any unmatched title, including the contact title sent by AboutWyolActivity, shows
     		// the contact text.
     		tv.setText(m_app.m_info.contact);
     	}

    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	((FooterComponent)findViewById(R.id.footerMore)).setCurrentActivity(FooterComponent.ACTIVITY_MORE);
    }
}
