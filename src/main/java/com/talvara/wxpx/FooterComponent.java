/*
 * Bottom navigation bar, inflated from the footer layout with four buttons: Home, VOD, News and
 * More. One button at a time is highlighted with the selected state and red text, while the others
 * are white; m_selected holds that button and is shared by setCurrentActivity and the click
 * listeners. Tapping a button that is not highlighted moves the highlight to it and starts the
 * matching activity from the Activity that hosts the view. Hosts call setCurrentActivity, for
 * example in onResume, to show which screen is open.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class FooterComponent extends LinearLayout {
    /**
     * Codes for setCurrentActivity; SHARE and BBS have no button here, so passing them only clears
     * the highlight.
     */
    public static final int ACTIVITY_HOME = 1;
    public static final int ACTIVITY_VOD = 3;
    public static final int ACTIVITY_NEWS = 4;
    public static final int ACTIVITY_MORE = 5;
    public static final int ACTIVITY_SHARE = 6;
    public static final int ACTIVITY_BBS = 7;

    private Button m_btnHome;
    private Button m_btnVod;
    private Button m_btnNews;
    private Button m_btnMore;
    /**
     * The one highlighted button, or null when none is.
     */
    private Button m_selected;
    
    public FooterComponent(Context context) {
        super(context);
        setupView(context, null);
    }
    
    /**
     * Clears the old highlight first, then highlights the button for the code; ACTIVITY_NEWS (4)
     * highlights m_btnNews and makes its text red, while an unknown code such as 2 leaves no
     * button highlighted.
     */
    public void setCurrentActivity(int activity) {
        if (m_selected != null) {
            m_selected.setSelected(false);
            m_selected.setTextColor(Color.WHITE);
            m_selected = null;
        }
        
        if (activity == ACTIVITY_HOME) {
            m_btnHome.setSelected(true);
            m_selected = m_btnHome;
        }
        else if (activity == ACTIVITY_VOD) {
            m_btnVod.setSelected(true);
            m_selected = m_btnVod;
        }
        else if (activity == ACTIVITY_NEWS) {
            m_btnNews.setSelected(true);
            m_selected = m_btnNews;
        }
        else if (activity == ACTIVITY_MORE) {
            m_btnMore.setSelected(true);
            m_selected = m_btnMore;
        }
        
        if (m_selected != null)
            m_selected.setTextColor(Color.RED);
    }
    
    public FooterComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }
    
    private void setupView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, so the buttons are found inside it.
        View footer = inflater.inflate(R.layout.footer, this);
        m_btnHome = (Button)footer.findViewById(R.id.buttonHome);
        m_btnVod = (Button)footer.findViewById(R.id.buttonVod);
        m_btnNews = (Button)footer.findViewById(R.id.buttonNews);
        m_btnMore = (Button)footer.findViewById(R.id.buttonMore);
        
        m_btnHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the highlighted button does nothing, so the open screen is not started
                // again.
                if (m_selected != m_btnHome) {
                    if (m_selected != null) {
                        m_selected.setSelected(false);
                        m_selected.setTextColor(Color.WHITE);
                    }
                    m_btnHome.setSelected(true);
                    m_selected = m_btnHome;
                    m_selected.setTextColor(Color.RED);
                    
                    // The view's context has to be an Activity for this cast to work.
                    Activity act = (Activity)(v.getContext());
                    act.startActivity(new Intent(act, HomeScreenActivity.class));
                }
            }
        });
        
        m_btnVod.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as Home: move the highlight here, then open VodScreenActivity.
                if (m_selected != m_btnVod) {
                    if (m_selected != null) {
                        m_selected.setSelected(false);
                        m_selected.setTextColor(Color.WHITE);
                    }
                    m_btnVod.setSelected(true);
                    m_selected = m_btnVod;
                    m_selected.setTextColor(Color.RED);
                    
                    Activity act = (Activity)(v.getContext());
                    act.startActivity(new Intent(act, VodScreenActivity.class));
                }
            }
        });
        
        m_btnNews.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as Home: move the highlight here, then open NewsScreenActivity.
                if (m_selected != m_btnNews) {
                    if (m_selected != null) {
                        m_selected.setSelected(false);
                        m_selected.setTextColor(Color.WHITE);
                    }
                    m_btnNews.setSelected(true);
                    m_selected = m_btnNews;
                    m_selected.setTextColor(Color.RED);
                    
                    Activity act = (Activity)(v.getContext());
                    act.startActivity(new Intent(act, NewsScreenActivity.class));
                }
            }
        });
        
        m_btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as Home: move the highlight here, then open MoreScreenActivity.
                if (m_selected != m_btnMore) {
                    if (m_selected != null) {
                        m_selected.setSelected(false);
                        m_selected.setTextColor(Color.WHITE);
                    }
                    m_btnMore.setSelected(true);
                    m_selected = m_btnMore;
                    m_selected.setTextColor(Color.RED);
                    
                    Activity act = (Activity)(v.getContext());
                    act.startActivity(new Intent(act, MoreScreenActivity.class));
                }
            }
        });
    }
}
