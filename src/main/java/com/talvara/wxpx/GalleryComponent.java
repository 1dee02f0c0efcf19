/*
 * Image carousel: a SlideOnePageGallery fed by a LazyImageAdapter over the image URLs, a row of
 * dot TextViews with one dot per data item, and a title line. setupView has to run first, since it
 * creates the views, the listeners and the Handler that startAnimation posts to. While
 * m_doAnimation is set, a Runnable moves to the next item every three seconds; touching the
 * gallery stops that and lifting the finger starts it again. Gallery positions may exceed the item
 * count and are mapped to items modulo the length, with m_lastIndex holding the current item
 * index. Tapping an item opens NewsDetails or VideoDetails, or else views its itemUrl.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GalleryComponent extends FrameLayout {
    private SlideOnePageGallery m_gallery = null;
    private LinearLayout m_dotLine = null;
    private TextView m_title = null;
    /**
     * One dot per data item, in the same order as m_data.
     */
    private TextView[] m_dots = null;
    private LazyImageAdapter m_adapter = null;
    private ListItemData[] m_data = null;
    /**
     * Index of the red dot, or -1 when none is active.
     */
    private int m_lastIndex = -1;
    /**
     * Set from the context by the one- and two-argument constructors; item clicks start activities
     * through it.
     */
    private Activity m_activity = null;
    private Handler m_animationHandler = null;
    private Runnable m_animationRunnable = null;
    /**
     * Delay between automatic steps, in milliseconds.
     */
    private static int ANIMATION_INTERVAL = 3 * 1000; // 3 seconds
    private boolean m_doAnimation = false; 

    public GalleryComponent(Context context) {
        super(context);
        m_activity = (Activity)context;
    }
    
    public GalleryComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_activity = (Activity)context;
    }
    
    public GalleryComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * data drives the dots, title and clicks while urls drives the images. The first dot comes
     * from the layout and the rest are added, so four items give the layout dot plus three new
     * ones.
     */
    public void setupView(Context context, ListItemData[] data, String[] urls) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gv = inflater.inflate(R.layout.gallery, this);
        m_gallery = (SlideOnePageGallery)gv.findViewById(R.id.gallery);
        m_dotLine = (LinearLayout)gv.findViewById(R.id.linearLayoutDotLine);
        m_title = (TextView)gv.findViewById(R.id.textViewTitle);
        
        m_adapter = new LazyImageAdapter(((Activity)context), urls);
        m_gallery.setAdapter(m_adapter);
        
        m_data = data;
        if (data != null && data.length > 0) {
            m_dots = new TextView[data.length];
            m_dots[0] = (TextView)gv.findViewById(R.id.textViewFirst);
            for (int i=1; i<data.length; i++) {
                m_dots[i] = new TextView(context);
                m_dots[i].setTextAppearance(context, android.R.style.TextAppearance_Small);
                m_dots[i].setText("● ");
                m_dots[i].setTextColor(Color.WHITE);
                m_dotLine.addView(m_dots[i]);
            }
        }
        
        // Reset before listeners are attached so the first selection has no old dot to turn white.
        m_lastIndex = -1;
        setupListening(context);
        
        m_animationHandler = new Handler();
        m_animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Steps one past the current item and lets setActiveItem wrap it: with four items
                // and m_lastIndex 3, ind is 4, dot 0 turns red and m_lastIndex becomes 0.
                int ind = m_lastIndex + 1;
                if (m_data == null) {
                    ind = 0;
                }
                setActiveItem(ind, true);
                
                // Posts again only while animation is on; stopAnimation removes any pending post
                // and clears the flag.
                if (m_doAnimation) {
                    m_animationHandler.postDelayed(m_animationRunnable, ANIMATION_INTERVAL);
                }
            }
        };
        
        m_gallery.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    stopAnimation();
                }
                else if (action == MotionEvent.ACTION_UP) {
                    startAnimation();
                }
                
                // Returning false leaves the touch to the gallery, so scrolling and item clicks
                // still work.
                return false;
            }
        });
    }
    
    public void startAnimation() {
        m_doAnimation = true;
        m_animationHandler.postDelayed(m_animationRunnable, ANIMATION_INTERVAL);
    }
    
    public void stopAnimation() {
        // The null check lets stopAnimation run before setupView has created the Handler.
        if (m_animationHandler != null && m_animationRunnable != null) {
            m_animationHandler.removeCallbacks(m_animationRunnable);
        }
        
        m_doAnimation = false;
    }

    
    private void setupListening(Context context) {
        m_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A swipe only updates the dots and title; change is false because the gallery
                // already shows this position.
                setActiveItem(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With -1, the old dot turns white and m_lastIndex becomes -1 % length, which is
                // -1 in Java, so no dot is red and the title stays.
                setActiveItem(-1, false);
            }
        });
        m_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                if (position < 0 || position % m_data.length > m_data.length) {
                    return;
                }
                
                // Maps a gallery position to its item: position 7 with 3 items gives item 1.
                ListItemData d = m_data[position % m_data.length];
                // The type is compared without regard to case and must not be null.
                if (d.type.equalsIgnoreCase("NEWS")) {
                    Intent myInt = new Intent(m_activity, NewsDetails.class); 
    
                    // Create Bundle object
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "VOD");
                    bundle.putString("itemUrl", d.itemUrl);
                    bundle.putString("title", d.title);
                    bundle.putString("description", d.description);
                    bundle.putString("imageUrl", d.imageUrl);
                    if (d.date != null) {
                        // format3339(false) gives a full RFC 3339 date and time, not just the
                        // date.
                        bundle.putString("date", d.date.format3339(false));
                    }
    
                    // Add the bundle to the intent
                    myInt.putExtras(bundle);
    
                    // Fire that second activity
                    m_activity.startActivity(myInt);
                }
                else if (d.type.equalsIgnoreCase("VOD")) {
                    Intent myInt = new Intent(m_activity, VideoDetails.class); 
    
                    // Create Bundle object
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "VOD");
                    bundle.putString("itemUrl", d.itemUrl);
                    bundle.putString("videoUrl", d.videoUrl);
                    bundle.putString("title", d.title);
                    bundle.putString("description", d.description);
                    bundle.putString("imageUrl", d.imageUrl);
                    if (d.date != null) {
                        bundle.putString("date", d.date.format3339(false));
                    }
                    bundle.putFloat("score", d.score);
                    bundle.putInt("length", d.length);
    
                    // Add the bundle to the intent
                    myInt.putExtras(bundle);
    
                    // Fire that second activity
                    m_activity.startActivity(myInt);
                }
                else {
                    // Any other type opens itemUrl with whatever app handles ACTION_VIEW; failures
                    // such as no matching app are printed, not thrown.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(d.itemUrl);
                        intent.setData(content_url);
                        m_activity.startActivity(intent);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        
        // Dots answer both clicks and touches; the touch listener returns false, so the click
        // still follows.
        View.OnClickListener ocl = new View.OnClickListener() {
           public void onClick(View v) {
               setActiveItem((TextView)v);
           }
        };
        
        View.OnTouchListener otl = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setActiveItem((TextView)v);
                return false;
            }
        };
        
        // Each dot gets both listeners; m_dots has one entry per item in m_data.
        for (int i=0; m_data != null && i<m_data.length; i++) {
            m_dots[i].setOnClickListener(ocl);
            m_dots[i].setOnTouchListener(otl);
        }
    }
    
    /**
     * Finds the tapped dot's index by a linear search and selects that item, also moving the
     * gallery.
     */
    protected void setActiveItem(TextView tv) {
        if (m_dots == null || m_dots.length <= 0) {
            return;
        }
        
        for (int i=0; i<m_dots.length; i++) {
            if (m_dots[i] == tv) {
                setActiveItem(i, true);
                return;
            }
        }
    }

    /**
     * ind may be any gallery position and is wrapped by the item count; change true also scrolls
     * the gallery to ind.
     */
    protected void setActiveItem(int ind, boolean change) {
        if (m_dots != null) {
            
            if (ind >= 0) {
                if (m_data[ind % m_data.length].title.length() >= 18) ;
                m_title.setText(m_data[ind % m_data.length].title);
            }
            // Turns the previous dot back to white before the new one turns red.
            if (m_lastIndex >= 0) {
                m_dots[m_lastIndex].setTextColor(Color.WHITE);
            }
            if (ind >= 0) {
                m_dots[ind % m_data.length].setTextColor(Color.RED);
            }
            m_lastIndex = ind % m_data.length;
            if (ind >= 0 && change) {
                // Gets the raw position, not the wrapped index, and animates the move.
                m_gallery.setSelection(ind, true);
            }            
        }
    }
    
    /**
     * Detaches the adapter and clears its image loader's cache; it needs setupView to have run
     * first.
     */
    public void clearView() {
        m_gallery.setAdapter(null);
        m_adapter.imageLoader.clearCache(true);
    }
}
