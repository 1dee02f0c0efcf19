/*
 * Help screen: lists every question-and-answer pair in the application's m_helps, inflating one
 * qapair view per pair into linearLayout2 below the screen title. On each resume it marks the More
 * button in the footer as current.
 */
package com.talvara.wxpx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpScreenActivity extends BaseActivity {
    private WSLHApplication m_app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        m_app = (WSLHApplication)getApplication();
        
        super.create(savedInstanceState, R.layout.help);
        super.setTitle("使用帮助");
        
        LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout2);
        StartScreenActivity.Helps[] helps = m_app.m_helps;
        // m_helps must not be null; an empty array leaves the list empty.
        for (int i=0; i<helps.length; i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.qapair, null);
            TextView tvQuestion = (TextView)v.findViewById(R.id.textView1);
            TextView tvAnswer = (TextView)v.findViewById(R.id.textView2);
            tvQuestion.setText(helps[i].question);
            tvAnswer.setText(helps[i].answer);
            
            ll.addView(v);
        }
    }
    
    @Override
    public void onResume() {
        // Runs on every resume, so the More highlight comes back after the footer was tapped on
        // the way to another screen.
        super.onResume();
        
        ((FooterComponent)findViewById(R.id.footerMore)).setCurrentActivity(FooterComponent.ACTIVITY_MORE);
    }
}
