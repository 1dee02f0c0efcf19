/*
 * Blocks the calling thread in showDialog by running that thread's message loop itself: it takes
 * each message from the queue through the non-public MessageQueue.next and dispatches it, until
 * the button listener sets answered. The dialog draws and receives its click through those same
 * dispatched messages, which is what lets the wait end.
 */
package com.talvara.wxpx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Method;

/**
 * Asks, on a mobile network, whether to go on, and waits for the answer: showDialog() returns OK
 * or CANCEL once a button is pressed. The thread's messages are handled meanwhile, so the screen
 * stays live.
 */
public class BlockedDialog {
    public static final int OK = 1;
    public static final int CANCEL = 0;

    private final Context context;
    /**
     * Stays CANCEL if the wait ends without a click, for example when the queue returns null or
     * the reflective call fails.
     */
    private int result = CANCEL;
    private boolean answered = false;

    public BlockedDialog(Context context) {
        this.context = context;
    }

    public int showDialog() {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result = (which == DialogInterface.BUTTON_POSITIVE) ? OK : CANCEL;
                answered = true;
            }
        };
        new AlertDialog.Builder(context).setTitle(R.string.alert_title)
                .setView(R.layout.blockeddialog).setCancelable(false)
                .setPositiveButton(R.string.st_ok, onClick)
                .setNegativeButton(R.string.st_cancel, onClick).show();
        try {
            // The thread's own loop is busy in this call, so its messages are taken here.
            MessageQueue queue = Looper.myQueue();
            // next is not public, so it is found by reflection; any failure lands in the catch
            // below and returns the result as it stands.
            Method next = MessageQueue.class.getDeclaredMethod("next");
            next.setAccessible(true);
            while (!answered) {
                Message msg = (Message) next.invoke(queue);
                // A null message means the queue is quitting, so the loop stops and CANCEL is
                // returned unless a button was already pressed.
                if (msg == null)
                    break;
                msg.getTarget().dispatchMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
