package at.ac.tuwien.mpmandroidlibrary.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Helper methods which can be called from any thread.
 */
public class HelperMethods {

    /**
     * Shows the text as a short Toast on the main (UI) thread.
     *
     * @param context the context the Toast is shown with
     * @param text    the text to show
     */
    public static void showOnUIThread(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
