/*
 * Runs when the token peer takes a "tokenupdate_ack" entry, and resets the pending-token flag in
 * default shared preferences, so startRuntime stops resending the token.
 */
package at.ac.tuwien.mpmandroidlibrary.service.mpm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
import at.ac.tuwien.mobilepeermodel.peer.wiring.IEntryCollection;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.Service;
import at.ac.tuwien.mpmandroidlibrary.constants.Constants;

public class TokenAckReceivedService extends Service {

    private final Context context;

    public TokenAckReceivedService(Context context) {
        this.context = context;
    }

    @Override
    public void execute(IEntryCollection ec, IEntryFactory entryFactory) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Nothing is read from the entry collection, because the acknowledgment's arrival is all
        // that matters here.
        prefs.edit().putBoolean(Constants.PREF_FCMTOKEN_UPDATED, false).apply();
    }
}
