/*
 * Shows the live channel list from m_app.m_stream through StreamingListAdapter, with a rotating
 * text strip built from the m_adlt posters and a banner image from the first m_adlb poster. All
 * lists come from fields the splash screen filled on the application object. onResume and onPause
 * start and stop the strip animation and the image loader's thread together.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

public class StreamingScreenActivity extends BaseActivity {    
    private MultiTextViewSwitcher m_ads = null;
    private WSLHApplication m_app;
    private ImageLoader m_imageLoader = null;
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.create(savedInstanceState, R.layout.streaming);    
        super.setTitle("直播回看");  
         m_app = (WSLHApplication)this.getApplication();

         // The switcher and the image loader are created here once; onResume and onPause rely on
         // both being set.
         m_ads = new MultiTextViewSwitcher(R.id.multiTextSwitcher2, this, m_app.m_adlt);
         
         m_imageLoader = new ImageLoader(this);
    
        ListView lv = (ListView)findViewById(R.id.listView1);
        StreamingListAdapter adapter = new StreamingListAdapter(this, m_imageLoader, m_app.m_stream);
        lv.setAdapter(adapter);  

        // A null poster list leaves both strings empty, which hides the banner below; otherwise
        // only the first poster is used.
        String adImageUrl = (m_app.m_adlb == null) ? "" : m_app.m_adlb[0].adImageUrl;
        final String adLink = (m_app.m_adlb == null) ? "" : m_app.m_adlb[0].url;
        final ImageView iv = (ImageView)findViewById(R.id.imageViewAD);
        
        // The banner shows only when both the image URL and the link are non-empty.
        if (adImageUrl == null || adImageUrl.length() <= 0 || adLink == null || adLink.length() <= 0)
        {
            iv.setVisibility(View.GONE);
        }
        else
        {
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            m_imageLoader.DisplayImage(adImageUrl, this, iv, R.drawable.ad_wait);

            // The link travels in the view tag and is read back on click; a link that no activity
            // can open only prints the stack trace.
            iv.setTag(adLink);
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {   
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)v.getTag()));
                        StreamingScreenActivity.this.startActivity(browserIntent);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private int getMainItemIndex()
    {
        return 2;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        m_ads.startAnimation();
        m_imageLoader.resumeThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Stopping the animation and the loader thread together keeps both idle while the screen
        // is not in front.
        m_ads.stopAnimation();
        m_imageLoader.pauseThread();
    }
}
