/*
 * Dialog listener that, when a button is clicked, passes the stored item and row view to the
 * activity's DeleteDownload; the which argument is not checked.
 */
package com.talvara.wxpx;

import android.content.DialogInterface;
import android.view.View;

public class DownloadDeleteClickHandler implements DialogInterface.OnClickListener
{
	private DownloadScreenActivity m_activity;
	private ListItemData m_data;
	private View m_view;
	
	public DownloadDeleteClickHandler(DownloadScreenActivity activity,
		ListItemData data, View view)
	{
		m_activity = activity;
		m_data = data;
		m_view = view;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		m_activity.DeleteDownload(m_data, m_view);
	}		
}
