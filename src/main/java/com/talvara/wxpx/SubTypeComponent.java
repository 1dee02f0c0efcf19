/*
 * Builds a collapsible block for one category: a header with the category label and a toggle
 * button, above a grid of subtype buttons three to a row. Every grid button sends its click to
 * this object's onClick, which reads the button's tag, reports it to the registered listener and
 * moves the pressed highlight to that button.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class SubTypeComponent implements View.OnClickListener {

	/**
	 * Stored as each subtype button's tag so that onClick can recover what the button stands for.
	 */
	public static class GridViewButtonInfo {
		public int category;
		public int subType;
		public String label;
	}
	
	private ClassificationData.ClassificationSubTypeData m_data = null;
	private OnSubTypeSelectListener m_listener = null;
	private TableLayout m_grid = null;
	private ImageView m_icon = null;
	private Button m_btnClicked = null;
	
	/**
	 *初始化设备分类二级视图
	 *@param activity 父Activity
	 *@param data 设备二级分类数据对象
	 *@return 返回一个包含此视图的嵌套布局对象
	 */
	public View setupView(Activity activity,
			ClassificationData.ClassificationSubTypeData data) {
		// With no subtypes nothing is built and null is returned, so callers must handle a null
		// view.
		if(data.types!=null && data.types.length>0) {
			m_data = data;
			LayoutInflater inflater = activity.getLayoutInflater();
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.subtype, null);
			ImageButton btn = (ImageButton)layout.findViewById(R.id.imageButton1);
			m_grid = (TableLayout)layout.findViewById(R.id.tableLayout1);
			m_icon = (ImageView)layout.findViewById(R.id.imageView1);
			TextView txt = (TextView)layout.findViewById(R.id.textView1);
			txt.setText(m_data.categoryLabel);
			
			m_grid.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The header button toggles the grid between shown and gone, and swaps the
					// indicator image to match.
					if(m_grid.getVisibility()==View.VISIBLE) {
						m_icon.setImageResource(R.drawable.list_indicator_ipc_normal);
						m_grid.setVisibility(View.GONE);
					}
					else {
						m_icon.setImageResource(R.drawable.list_indicator_ipc_down);
						m_grid.setVisibility(View.VISIBLE);
					}
				}
			});
			
			TableRow row = null;
			int indextmp = 0;
			for(ClassificationData.ClassificationDataItem item:data.types) {
				// A new row starts at indices 0, 3, 6 and so on, and the finished row is added
				// before it; with five items the rows hold 3 and 2 buttons, and the last row is
				// added after the loop.
				if(indextmp%3==0) {
					if(row!=null) {
						m_grid.addView(row);
					}
					row = new TableRow(activity);
				}
				
				Button button = (Button)inflater.inflate(R.layout.subtypebtn, null);
				button.setText(item.label);
				
				GridViewButtonInfo info = new GridViewButtonInfo();
				info.category = m_data.categoryId;
				// The sign records isequal: item id 7 gives 7 when isequal is true and -7 when it
				// is false.
				info.subType = (item.isequal?1:(-1))*item.id;
				info.label = item.label;
				button.setTag(info);
				button.setOnClickListener(this);
				row.addView(button);
				
				indextmp++;
			}
			if(row!=null) {
				m_grid.addView(row);
			}
			
			return layout;
		}
		return null;
	}
	
	/**
	 *设置子类型点击时的监听器
	 *@param listener 监听器
	 */
	public void setOnSubTypeSelectListener(OnSubTypeSelectListener listener) {
		m_listener = listener;
	}
	
	public void onClick(View v) {
		// Without a listener a click does nothing, not even the highlight change.
		if(m_listener!=null) {
			GridViewButtonInfo info = (GridViewButtonInfo)v.getTag();
			m_listener.onSubTypeSelect(info.category, info.subType, info.label);
			// Only one button shows the pressed background, because the previous one is reset
			// before the new one is marked.
			if(m_btnClicked!=null) {
				m_btnClicked.setBackgroundResource(R.drawable.list_ipc_leaf_bg);
			}
			m_btnClicked = (Button)v;
			m_btnClicked.setBackgroundResource(R.drawable.list_ipc_leaf_bg_press);
		}
	}

}
