// Stand-in for the Umeng analytics service (not served by any registry): records nothing.
package com.umeng.analytics;

import android.content.Context;
import java.util.Map;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String event, Map<String, String> values) {
    }
}
