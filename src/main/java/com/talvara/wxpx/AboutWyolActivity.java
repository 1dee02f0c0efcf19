/*
 * Lists four buttons that each open AboutWyolDetailActivity and differ only in the "about_title"
 * extra. The detail screen shows that string as its title and compares it with fixed strings to
 * choose its content, so each value here must match one used there exactly. The More footer tab is
 * selected each time the screen resumes.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutWyolActivity extends BaseActivity { 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.create(savedInstanceState, R.layout.aboutwyol);
        super.setTitle("关于我们");    
        
        Button btn = (Button) findViewById(R.id.buttonVersion);
        // Version check: this title makes the detail screen show version info and an update button
        // instead of body text.
        btn.setOnClickListener(new View.OnClickListener() {
 		   @Override
 		   public void onClick(View arg0) {
 			   Intent intent = new Intent(AboutWyolActivity.this, AboutWyolDetailActivity.class);  
 			   intent.putExtra("about_title", "版本检测");
 			   AboutWyolActivity.this.startActivity(intent);
 		   }
 	   }); 
    	
        btn = (Button) findViewById(R.id.buttonDevelop);
        // Development: the detail screen fills its body from the develop_info string.
        btn.setOnClickListener(new View.OnClickListener() {
 		   @Override
 		   public void onClick(View arg0) {
 			   Intent intent = new Intent(AboutWyolActivity.this, AboutWyolDetailActivity.class);  
 			   intent.putExtra("about_title", "程序开发");
 			   AboutWyolActivity.this.startActivity(intent);
 		   }
 	   });
        
        btn = (Button) findViewById(R.id.buttonAbout);
        // About: the body comes from the application's about text.
        btn.setOnClickListener(new View.OnClickListener() {
 		   @Override
 		   public void onClick(View arg0) {
 			   Intent intent = new Intent(AboutWyolActivity.this, AboutWyolDetailActivity.class);  
 			   intent.putExtra("about_title", "关于我们");
 			   AboutWyolActivity.this.startActivity(intent);
 		   }
 	   });
        
        btn = (Button) findViewById(R.id.buttonContact);
        // Contact: this title matches none of the detail screen's checks, so it falls to the final
        // branch, which shows the contact text.
        btn.setOnClickListener(new View.OnClickListener() {
 		   @Override
 		   public void onClick(View arg0) {
 			   Intent intent = new Intent(AboutWyolActivity.this, AboutWyolDetailActivity.class);  
 			   intent.putExtra("about_title", "联系我们");
 			   AboutWyolActivity.this.startActivity(intent);
 		   }
 	   });
        
    }
    
    @Override
    public void onResume(){
    	// The More tab is the same one the other about screens select.
    	super.onResume();
    	((FooterComponent)findViewById(R.id.footerMore)).setCurrentActivity(FooterComponent.ACTIVITY_MORE);
    }
}
