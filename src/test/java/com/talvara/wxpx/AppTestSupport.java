/*
 * Helpers shared by the Robolectric tests. They hold one process-wide ContentServer, run loops
 * that drive the main looper while real threads work, read screen texts and list rows, and imitate
 * Android starting the next activity or service. Most callers follow one pattern: act on a screen,
 * then waitFor or settle until the app reacts, then call next to build the activity it started.
 * next and runStartedService take intents off Robolectric's started queues, so each started item
 * is consumed once.
 */
package com.talvara.wxpx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.ContentServer;

/** Shared by the tests and the start: the stand-in server, waiting for the app, reading screens. */
public class AppTestSupport {
    /**
     * Lives across tests in one JVM: startServer creates it only when null, and stopServer clears
     * it so the next start builds a fresh one.
     */
    private static ContentServer server;

    public static ContentServer startServer() throws Exception {
        if (server == null) {
            server = new ContentServer(ContentServer.PORT);
            server.start();
        }
        return server;
    }

    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /**
     * Starts the app from its launcher screen past the guide, as on a later run, with the
     * server up; returns the screen that the start opens (the news list).
     */
    public static Activity launch() throws Exception {
        startServer();
        // Writes isFirstIn=false before the start screen is built, so the start skips the guide;
        // commit writes synchronously, before the activity exists.
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_pref", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstIn", false).commit();
        final StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        if (!waitFor(() -> shadowOf(start).peekNextStartedActivity() != null))
            throw new AssertionError("the start did not open the next screen");
        return next(start);
    }

    /**
     * Runs the main looper, its clock following the real time, and lets background threads work,
     * until cond holds; false after 10 s.
     */
    public static boolean waitFor(BooleanSupplier cond) {
        // last records how far the looper clock has been moved, so the clock advances by exactly
        // the real time that passed; a 35 ms gap since the previous pass idles the looper for 35
        // ms.
        long last = System.currentTimeMillis(), end = last + 10000;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (cond.getAsBoolean())
                return true;
            try {
                // The sleep gives background threads real time between passes; an interrupt ends
                // the wait with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Lets the app work for ms milliseconds, running the main looper meanwhile. */
    public static void settle(long ms) {
        // Advances in 20 ms steps, rounding up: ms = 1500 gives 75 steps, and ms = 30 gives 2
        // steps (40 ms).
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A final idle runs whatever is due at the clock's current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views (buttons included), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> res = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), res);
        return res;
    }

    private static void collect(View v, List<String> res) {
        // A view that is invisible or gone hides its whole subtree, so its descendants are skipped
        // too.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out; a Button is a TextView, so its label counts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            res.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), res);
    }

    /** The title each row of the list's adapter shows, as the list draws it (header rows skipped). */
    public static List<String> rowTitles(android.widget.ListView list) {
        List<String> res = new ArrayList<String>();
        android.widget.ListAdapter adapter = list.getAdapter();
        // Each row is built fresh from the adapter with no recycled view. Rows that are null or
        // have no title view, such as header rows, add nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row == null ? null : (TextView) row.findViewById(R.id.textViewListItemTitle);
            if (title != null)
                res.add(title.getText().toString());
        }
        return res;
    }

    /** Runs, as Android would, the download service that the app started last, to its end. */
    public static void runStartedService() {
        // Takes the intent off Robolectric's queue of started services, so it is consumed.
        Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class, intent).create().get();
        // onHandleIntent runs on its own thread while waitFor keeps the main looper running for
        // anything that thread posts.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // waitFor's result is ignored, so after 10 s this returns even if the worker is still
        // running.
        waitFor(() -> !worker.isAlive());
    }

    /** Sets the device's network: Wi-Fi, or a mobile network. */
    public static void network(int type) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // type is a ConnectivityManager network type such as TYPE_WIFI or TYPE_MOBILE; the shadow
        // then reports that network as connected and available.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** Taps, as the home grid would, the stand-in's app item of this name; returns the screen it opens. */
    public static Activity openApp(Activity from, String appName) {
        // Every item whose name matches is tapped; with no match nothing starts, and next returns
        // null.
        for (AppsComponent.AppItem item : ((WSLHApplication) from.getApplication()).appItems)
            if (item.appName.equals(appName))
                AppsAdapter.onAppActivity(item, from);
        return next(from);
    }

    /** The view of the login dialog on screen. */
    public static View loginDialogView() {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Finds a view known to be inside the dialog and climbs to its root, giving the whole
        // dialog layout.
        return dialog.findViewById(R.id.loginsub).getRootView();
    }

    public static void fillLogin(View dialog, String user, String password, String code) {
        ((TextView) dialog.findViewById(R.id.txt_username)).setText(user);
        ((TextView) dialog.findViewById(R.id.txt_password)).setText(password);
        ((TextView) dialog.findViewById(R.id.textcode)).setText(code);
    }

    /** Logs in as the stand-in's member "demo" through the login dialog on screen. */
    public static void logInOnTheDialog() throws Exception {
        View dialog = loginDialogView();
        // Settling first gives the app time to fetch a captcha before lastCaptcha is read from the
        // server.
        settle(200);
        fillLogin(dialog, "demo", "demo123", startServer().lastCaptcha());
        dialog.findViewById(R.id.loginsub).performClick();
    }

    /** Creates, as Android would, the activity that activity started last; null if none. */
    public static Activity next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An implicit intent has no component to build, so it is treated as no screen.
        if (intent == null || intent.getComponent() == null)
            return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume, so the returned screen is already showing.
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
