/*
 * Lists the items in m_app.m_vodLanMu, each row showing a remote picture, a label and a button
 * that opens VodScreenActivity with that item's id. The adapter reuses rows through a holder kept
 * in the row's tag. Pictures are fetched through Universal Image Loader with a fallback drawable.
 * The app's own ImageLoader is paused and resumed with the activity.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ColumnScreenActivity extends BaseActivity
{
	private ImageLoader m_imageLoader = null;
	private WSLHApplication m_app;

	public void onCreate(Bundle savedInstanceState)
	{
		super.create(savedInstanceState, R.layout.columns);

		super.setTitle("点播");

		m_app = (WSLHApplication) getApplication();
		m_imageLoader = new ImageLoader(this);

		ListView lv = (ListView) findViewById(R.id.listView1);
		// getCount reads the array's length, so m_vodLanMu must be non-null by the time this
		// screen is created.
		lv.setAdapter(new ColumnAdapter(m_imageLoader, m_app.m_vodLanMu));
	}

	public void onResume()
	{
		super.onResume();

		FooterComponent footerComponent = (FooterComponent) findViewById(R.id.footerVod);
		footerComponent.setCurrentActivity(FooterComponent.ACTIVITY_VOD);

		m_imageLoader.resumeThread();
	}

	public void onPause()
	{
		super.onPause();
		m_imageLoader.pauseThread();
	}

	public class ColumnAdapter extends BaseAdapter
	{
		protected ClassificationData.ClassificationDataItem data[];
		public ImageLoader imageLoader;

		public ColumnAdapter(ImageLoader imageLoader,
				ClassificationData.ClassificationDataItem[] data)
		{
			super();
			this.data = data;
			this.imageLoader = imageLoader;
		}

		public ClassificationData.ClassificationDataItem[] getData()
		{
			return data;
		}

		public int getCount()
		{
			return data.length;
		}

		public Object getItem(int position)
		{
			// Returns the position itself, not the data item.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ClassificationData.ClassificationDataItem d = data[position];

			// A non-null convertView is a row inflated below, so the cast and its holder tag are
			// valid.
			RelativeLayout rl = (RelativeLayout) convertView;
			ViewInfoHolder holder;
			if (convertView == null)
			{
				LayoutInflater li = (LayoutInflater) (ColumnScreenActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				rl = (RelativeLayout) li.inflate(R.layout.columnitem, null);

				holder = new ViewInfoHolder();
				holder.image = (ImageView) rl.findViewById(R.id.columnItemPicture);
				holder.title = (TextView) rl.findViewById(R.id.columnItemTitle);
				holder.btnLeftView = (ImageButton)rl.findViewById(R.id.imageViewLeftBtn);
				rl.setTag(holder);
			} else
			{
				holder = (ViewInfoHolder) rl.getTag();
			}
			
			// The listener is reattached on every bind, so a reused row opens the item it now
			// shows, captured as d.
			holder.btnLeftView.setTag(d);
			holder.btnLeftView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent myInt = new Intent(ColumnScreenActivity.this, VodScreenActivity.class);
					myInt.putExtra("typeid", d.id);
					ColumnScreenActivity.this.startActivity(myInt);					
				}
			});

			// The stub, empty-URI and failure cases all show video_logo; memory and disk caching
			// avoid refetching when rows scroll back into view.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.video_logo)
			.showImageForEmptyUri(R.drawable.video_logo)
			.showImageOnFail(R.drawable.video_logo)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();			
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage
			("http://wap.portal.example/statics/images/columns/" + d.id + ".png", holder.image, options);
			holder.title.setText(d.label);

			return rl;
		}

		/**
		 * Caches the row's child views so reused rows skip findViewById.
		 */
		private class ViewInfoHolder
		{
			ImageView image;
			TextView title;
			ImageButton btnLeftView;
		}
	}
}
