/*
 * Clears the MPMConstants.PREF_FCMTOKEN_UPDATED flag in the app's default shared preferences each
 * time the service runs; the entry collection and entry factory passed to execute are not used.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
import at.ac.tuwien.mobilepeermodel.peer.wiring.IEntryCollection;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.Service;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMConstants;

/**
 * Service which is executed when the notifier peer acknowledges the sent token.
 * <p>
 */
public class TokenAckReceivedService extends Service {

    private final Context context;

    public TokenAckReceivedService(Context context){
        this.context = context;
    }

    /**
     * Executes the service.
     */
    @Override
    public void execute(IEntryCollection ec, IEntryFactory entryFactory) throws Exception {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process already sees false.
        prefs.edit().putBoolean(MPMConstants.PREF_FCMTOKEN_UPDATED, false).apply();
    }

}
