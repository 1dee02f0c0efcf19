/*
 * Walks the app screen by screen under Robolectric, starting from the manifest's launcher
 * activity, and prints each screen's visible texts and any alert message. It starts the
 * ContentServer first. Then, for each screen, it waits until the screen starts another activity or
 * shows a dialog, lets it settle, prints it, and uses AppTestSupport.next to build whatever the
 * screen started. The walk ends after ten screens or when a screen starts nothing, and then the
 * server is stopped.
 */
package com.talvara.wxpx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ResolveInfo;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): runs the app as Android would, under Robolectric, with the stand-in server
 * up: the launcher activity of the manifest, then each activity it starts, printing what each
 * screen shows. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity the package resolves for MAIN with the LAUNCHER category;
        // get(0) throws if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(c, main).setup().get();
        for (int screen = 0; activity != null && screen < 10; screen++) {
            final Activity current = activity;
            // The false result after 10 s is ignored, so a screen that opens nothing is still
            // printed.
            AppTestSupport.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() != null);
            AppTestSupport.settle(1500);
            System.out.println("== " + current.getClass().getSimpleName() + " ==");
            for (String t : AppTestSupport.texts(current))
                System.out.println("  " + t);
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                System.out.println("  [dialog] " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
            // next takes the started intent off Robolectric's queue and returns null when there is
            // none, which ends the loop.
            activity = AppTestSupport.next(current);
        }
        AppTestSupport.stopServer();
    }
}
