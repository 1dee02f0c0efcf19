/*
 * Builds the "更多" (More) menu screen: each row button opens another screen, shares a text by SMS,
 * or opens bookmarks with a type extra. Most buttons get two listeners. A touch listener swaps the
 * right-hand arrow between pressed and normal drawables and leaves the event unconsumed. A click
 * listener then performs the action. The guide row is removed when
 * UserGuideActivity.shouldshowguide() is false, and onResume marks the More tab in the footer each
 * time the screen returns.
 */
package com.talvara.wxpx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class MoreScreenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The buttons looked up below are in R.layout.more, which is handed to the base class
        // here, so this call has to come before any findViewById.
        super.create(savedInstanceState, R.layout.more);
        super.setTitle("更多");
        
        Button aboutBtn = (Button) findViewById(R.id.buttonAbout);
        // Shows the pressed arrow on ACTION_DOWN and restores it on ACTION_UP or ACTION_CANCEL. The
        // left icon must stay the same as the one set in the layout.
        aboutBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_about, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_about, 0, R.drawable.forward_right, 0);
				}
				// Returning false leaves the event unconsumed, so the button still does its normal
				// press handling and the click listener below fires on release; returning true
				// would swallow the click.
				return false;
			}
		});
        aboutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A plain explicit intent with no extras; the about screen needs nothing from this
				// one.
				Intent inte = new Intent(MoreScreenActivity.this, AboutWyolActivity.class);
				startActivity(inte);
			}
		});
        Button guideBtn = (Button) findViewById(R.id.buttonGuide);
        // The guide button gets only a click listener, so its arrow does not change while pressed.
        guideBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Intent inte = new Intent(MoreScreenActivity.this, UserGuideActivity.class);
				startActivity(inte);
			}
		});
        // GONE, unlike INVISIBLE, also frees the layout space, so hiding both the button and
        // imageViewGuide leaves no blank gap where the row was.
        if (!UserGuideActivity.shouldshowguide()) {
        	guideBtn.setVisibility(View.GONE);
        	findViewById (R.id.imageViewGuide).setVisibility(View.GONE);
        }
        
        Button helpBtn = (Button) findViewById(R.id.buttonHelp);
        helpBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same pressed-arrow swap as the about button, with more_help kept as the left
				// icon so only the arrow changes.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_help, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_help, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        helpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent inte = new Intent(MoreScreenActivity.this, HelpScreenActivity.class);
				startActivity(inte);
			}
		});
        Button msgShareBtn = (Button) findViewById(R.id.buttonMsgShare);
        msgShareBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_message, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_message, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        msgShareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The message body comes from string resources, so it can be changed or localised
				// without touching this code.
				String text = getResources().getString(R.string.message_share);
				// ACTION_SENDTO with an "smsto:" URI that carries no number opens a messaging app
				// with the recipient left empty; the "sms_body" extra prefills the text.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				intent.putExtra("sms_body", text);
				startActivity(intent);
			}
		});
        
        Button bookmarkBtn = (Button) findViewById(R.id.buttonBookmark);
        bookmarkBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_vod, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_vod, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Intent inte = new Intent(MoreScreenActivity.this, BookmarkScreenActivity.class);
				// Both bookmark buttons open the same BookmarkScreenActivity, and this "type"
				// extra ("VOD" here, "NEWS" below) is what tells it which list to show.
				inte.putExtra("type", "VOD");
				startActivity(inte);
			}
		});
        
        Button newsBookmarkBtn = (Button) findViewById(R.id.buttonNewsBookmark);
        newsBookmarkBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_favourite, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_favourite, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        newsBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent inte = new Intent(MoreScreenActivity.this, BookmarkScreenActivity.class);
				inte.putExtra("type", "NEWS");
				startActivity(inte);
			}
		});

        Button downloadedBtn = (Button) findViewById(R.id.buttonDownloaded);
        downloadedBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_download, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_download, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        downloadedBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// Downloaded and downloading use the same more_download icon but open different
				// screens: DownloadActivity here, DownloadingScreenActivity below.
				Intent inte = new Intent(MoreScreenActivity.this, DownloadActivity.class);
				startActivity(inte);
			}
		});
        Button downloadingBtn = (Button) findViewById(R.id.buttonDownloading);
        downloadingBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_download, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_download, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        downloadingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent inte = new Intent(MoreScreenActivity.this, DownloadingScreenActivity.class);
				startActivity(inte);
			}
		});
        Button authBtn = (Button) findViewById(R.id.buttonAuth);
        authBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_user, 0, R.drawable.forward_right_press, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.more_user, 0, R.drawable.forward_right, 0);
				}
				return false;
			}
		});
        authBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The user row goes to AuthScreenActivity with no extras, like the other plain
				// navigation rows.
				Intent inte = new Intent(MoreScreenActivity.this, AuthScreenActivity.class);
				startActivity(inte);
			}
		});
        
    }
    
    /**
     * The footer bar belongs to this layout, so its More tab is highlighted again each time the
     * screen comes back.
     */
    @Override
    public void onResume() {
    	// Android requires super.onResume(); the footer update follows it, so the tab highlight is
    	// set after the base class has resumed.
    	super.onResume();
    	((FooterComponent)findViewById(R.id.footerMore)).setCurrentActivity(FooterComponent.ACTIVITY_MORE);
    }
}
