/*
 * Shows a voting screen: a title bar with a back arrow, a heading taken from the launching
 * Intent's "title" extra, a fixed description, and a list of checkbox rows that VoteAdapter builds
 * over a hard-coded array of fifteen labels. VoteAdapter records each row's checked state in the
 * activity's checkbox array and adds or removes the row's label in its own voteValues list.
 * onCreate points the activity's voteValues field at that same list, so the button in ding shows
 * one toast per selected label, or a prompt when none is selected.
 */
package com.talvara.wxpx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import java.util.ArrayList;

public class VoteDetails extends InstrumentedActivity{
	
	private VoteListview voteListView ;
	public ArrayList<String> voteValues;
	private Button ding = null;
	private Button cai = null;
	private TextView titletv;
	private TextView descriptiontv;
	/**
	 * Holds one flag per row, indexed by list position. Row views are recycled, so this array, not
	 * the CheckBox view, holds each row's state.
	 */
	private boolean[] checkbox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because the window's features are fixed once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vote);
		
		String customerName = getString(R.string.customer_name);
		TextView t = (TextView)findViewById(R.id.titleText);
		t.setText(customerName + " - " + "投票");
		t.setGravity(Gravity.CENTER);
		
        ImageView backimg = (ImageView) findViewById(R.id.imageView1);
        backimg.setImageResource(R.drawable.back_left);
        backimg.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v)
        	{
        		finish();
        	}
        });
        final String []names = new String []
			{"毛","朱","邓","江","胡","xiao","nima","caonima","gansini","nimaaa",
        	"toutoupiao","朱","邓","江","胡"};
        // init looks views up in the layout set above, so it must run after setContentView.
        init();
        Intent intent = this.getIntent();
        // Assumes the launching Intent carries extras; with none, getExtras returns null and the
        // next call throws.
        Bundle extras = intent.getExtras();
        extras.getString("itemUrl");
        String title = extras.getString("title");
        if(title != null){
        	titletv.setText(title);
        }
        
        descriptiontv.setText(R.string.develop_info);
        
        // Allocated before the adapter is attached because getView reads checkbox[position]. Its
        // length equals names.length, so every row has a slot.
        checkbox = new boolean[names.length];
        VoteAdapter voteAdapter = new VoteAdapter(this,names);
        voteListView.setAdapter(voteAdapter);
        Utils.setListViewHeightBasedOnChildren(voteListView);
        // Refers to the adapter's list rather than a copy, so the click handler below sees every
        // later checkbox change.
        voteValues = voteAdapter.getVoteValues();
        
        ding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Toasts appear in the order the boxes were checked, since the listener
					// appends on each check.
					if(!voteValues.isEmpty()){
				        for(int i = 0;i < voteValues.size();i++){
							Toast.makeText(VoteDetails.this, voteValues.get(i), Toast.LENGTH_LONG).show();
						}
					}
					else{
						 Toast.makeText(VoteDetails.this, "请选择投票项", Toast.LENGTH_LONG).show();
					}
				}
			
		});
		
	}
	
	private void init() {
		voteListView = (VoteListview) findViewById(R.id.votelistView1);
		ding = (Button) findViewById(R.id.button1);
		cai = (Button) findViewById(R.id.button2);
		titletv = (TextView)findViewById(R.id.textViewTitle);
        descriptiontv = (TextView)findViewById(R.id.textViewDescription);
        ScrollView scrollview = (ScrollView)findViewById(R.id.scrollView1);
        scrollview.smoothScrollTo(0, 0);
	}
	
	/**
	 * As an inner class it writes the enclosing activity's checkbox array. Its own voteValues
	 * field shadows the activity's field of the same name.
	 */
	class VoteAdapter extends BaseAdapter{

		protected Activity activity;
		protected String []data;

        public VoteAdapter(Activity act, String []d) {
            activity = act;
            data=d;
        }
        
        @Override
        public int getCount() {
            return data==null ? 0 : data.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the label at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View rowView = view;
            // Inflates only when there is no recycled row to reuse.
            if(rowView == null){
            	rowView = LayoutInflater.from(activity).
                		 	  inflate(R.layout.voteitem, parent, false);
            }
          
            TextView order_id = (TextView)rowView.findViewById(R.id.order_id);
            order_id.setText(data[position]);
            
            CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkBox1);
            // Restores this position's state, since a recycled view still shows the previous row's
            // check.
            cb.setChecked(checkbox[position]);
            
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkbox[position] = isChecked;
						if(isChecked){
							voteValues.add(data[position]);
						}
						else{
							// remove drops the first equal string, and names repeats some labels,
							// so equal labels cannot be told apart in voteValues.
							voteValues.remove(data[position]);
						}
					}
				});
            return rowView;
        }
    
        public ArrayList<String> getVoteValues(){
				return voteValues;
			}
    
        public ArrayList<String> voteValues = new ArrayList<String>();
        
    }
	
}
