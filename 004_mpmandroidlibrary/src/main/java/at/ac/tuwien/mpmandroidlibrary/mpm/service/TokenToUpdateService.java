/*
 * Forwards a token update to the notifier peer: execute takes the "tokenupdate" entry from the
 * collection, copies its data into a newly created entry of the same type, addresses that copy to
 * the notifier peer URI and writes it back into the collection.
 */
package at.ac.tuwien.mpmandroidlibrary.mpm.service;

import android.content.Context;
import android.util.Log;

import at.ac.tuwien.mobilepeermodel.GeneralProperties;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
import at.ac.tuwien.mobilepeermodel.peer.wiring.IEntryCollection;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.Service;

/**
 * Service which writes entry with the token to update on the notifier peer.
 * <p>
 */
public class TokenToUpdateService extends Service {

    private static final String TAG = TokenToUpdateService.class.getCanonicalName();

    private final Context context;

    public TokenToUpdateService(Context context){
        this.context = context;
    }

    /**
     * Executes the service.
     */
    @Override
    public void execute(IEntryCollection ec, IEntryFactory entryFactory) throws Exception {

        Log.i(TAG,"token to update service executed!");
        IEntry tokenEntry = ec.take("tokenupdate");
        // Only the data is carried over; no other field of the taken entry is copied to the new
        // one.
        IEntry sendTokenEntry = entryFactory.create("tokenupdate");
        sendTokenEntry.setData(tokenEntry.getData());
        sendTokenEntry.setDest(GeneralProperties.getNotifierPeerURI());
        ec.write(sendTokenEntry);

    }

}
