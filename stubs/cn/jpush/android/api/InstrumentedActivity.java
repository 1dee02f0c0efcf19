// Stand-in for the JPush push service's activity base (not served by any registry): a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
