/*
 * Section header that inflates R.layout.sectionbar into itself to show a title and an indicator
 * image. A tap on the indicator or on the bar toggles a linked FixedListView named by a styled
 * attribute. Each toggle swaps the indicator between its normal and down images and shows or hides
 * the list, and showing it starts its image loading. The list is located lazily on the first
 * toggle and cached.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SectionTitleComponent extends RelativeLayout {
	private ImageView m_indicator = null;
	/**
	 * -1 marks an unset resource or view id. The header starts collapsed (m_stateDown false).
	 */
	private int m_button = -1, m_buttonDown = -1, m_fixedListViewId = -1;
	private boolean m_stateDown = false;
	private FixedListView m_fixedListView = null;
	
	private void toggleList(View v) {
		// The list is looked up from the clicked view's root on the first toggle and kept. With no
		// associated id it stays null, so toggling only swaps images.
		if(m_fixedListViewId >= 0 && m_fixedListView == null)
			m_fixedListView = (FixedListView)v.getRootView().findViewById(m_fixedListViewId);
		
		// The image is chosen before the state flips: collapsing shows m_button and expanding
		// shows m_buttonDown. If m_button is unset while expanded, the else-if shows m_buttonDown
		// again.
		if(m_stateDown && m_button >= 0) {
			m_indicator.setImageResource(m_button);
		} else if(m_buttonDown >= 0) {
			m_indicator.setImageResource(m_buttonDown);
		}
		
		m_stateDown = !m_stateDown;
		if(m_fixedListView != null) {
			m_fixedListView.setVisibility(m_stateDown?View.VISIBLE:View.GONE);
			if(m_stateDown) m_fixedListView.startLoadingImages();
		}
	}
	
	private void setupView(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.sectionbar, this);
		TextView textView = (TextView)view.findViewById(R.id.textViewSectionTitle);
		m_indicator = (ImageView)view.findViewById(R.id.imageViewListIndicator);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionTitleComponent);
		String title = a.getString(R.styleable.SectionTitleComponent_sectionTitleText);
		if(title != null && title.length() > 0)
			textView.setText(title);
		// Absent attributes fall back to the default indicator drawables, so both images are
		// normally set.
		m_button = a.getResourceId(R.styleable.SectionTitleComponent_sectionTitleButton, R.drawable.list_indicator_button);
		if(m_button >= 0)
			m_indicator.setImageResource(m_button);
		m_buttonDown = a.getResourceId(R.styleable.SectionTitleComponent_sectionTitleDown, R.drawable.list_indicator_button_down);
		// The associated list defaults to -1 when the attribute is missing, which disables the
		// list lookup.
		m_fixedListViewId = a.getResourceId(R.styleable.SectionTitleComponent_sectionTitleAssociatedView, -1);
		a.recycle();
		
		m_indicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleList(v);
			}
		});
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleList(v);
			}
		});
	}

	public SectionTitleComponent(Context context) {
		super(context);
		setupView(context, null);
	}
	
	public SectionTitleComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}
}
