package com.talvara.wxpx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Asks, on a mobile network, whether to go on, and waits for the answer: showDialog() returns OK
 * or CANCEL once a button is pressed. The main looper keeps running while it waits.
 */
public class BlockedDialog {
    public static final int OK = 1;
    public static final int CANCEL = 0;

    private final Context context;
    private int result = CANCEL;

    private static class AnsweredException extends RuntimeException {
    }

    public BlockedDialog(Context context) {
        this.context = context;
    }

    public int showDialog() {
        final Handler answered = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new AnsweredException();
            }
        };
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result = (which == DialogInterface.BUTTON_POSITIVE) ? OK : CANCEL;
                answered.sendEmptyMessage(0);
            }
        };
        new AlertDialog.Builder(context).setTitle(R.string.alert_title)
                .setView(R.layout.blockeddialog).setCancelable(false)
                .setPositiveButton(R.string.st_ok, onClick)
                .setNegativeButton(R.string.st_cancel, onClick).show();
        try {
            Looper.loop();
        } catch (AnsweredException e) {
            // the answer ends the wait
        }
        return result;
    }
}
