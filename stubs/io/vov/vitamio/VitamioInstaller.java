// Stand-in for the Vitamio video player plug-in's installer check (not served by any registry).
// The check passes, so the player stand-in below is used where the code asks for Vitamio.
package io.vov.vitamio;

import android.app.AlertDialog;
import android.content.Context;

public class VitamioInstaller {
    public static class VitamioNotCompatibleException extends Exception {
    }

    public static class VitamioNotFoundException extends Exception {
    }

    private final Context context;

    public VitamioInstaller(Context context) {
        this.context = context;
    }

    public static void checkVitamioInstallation(Context context)
            throws VitamioNotCompatibleException, VitamioNotFoundException {
    }

    public AlertDialog buildNotCompatibleDialog(String title, String message, String button) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(button, null).create();
    }
}
