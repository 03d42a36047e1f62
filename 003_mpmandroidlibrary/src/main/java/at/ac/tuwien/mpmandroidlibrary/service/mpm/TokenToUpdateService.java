/*
 * Wiring service that turns a local "tokenupdate" entry into a new one carrying the same token
 * data, addressed to the notifier peer from XMPPProperties. It writes that entry back to the
 * collection, where the wiring's external action link sends it on.
 */
package at.ac.tuwien.mpmandroidlibrary.service.mpm;

import android.content.Context;

import at.ac.tuwien.mobilepeermodel.communication.impl.xmpp.XMPPProperties;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
import at.ac.tuwien.mobilepeermodel.peer.wiring.IEntryCollection;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.Service;
import at.ac.tuwien.mpmandroidlibrary.helper.HelperMethods;

public class TokenToUpdateService extends Service {

    private final Context context;

    public TokenToUpdateService(Context context) {
        this.context = context;
    }

    @Override
    public void execute(IEntryCollection ec, IEntryFactory entryFactory) throws Exception {
        HelperMethods.showOnUIThread(context, "token to update service");

        // The guard has already matched exactly one such entry, so this take yields it.
        IEntry tokenEntry = ec.take("tokenupdate");

        IEntry sendTokenEntry = entryFactory.create("tokenupdate");
        sendTokenEntry.setData(tokenEntry.getData());
        // The destination comes from the XMPP configuration rather than from the incoming entry.
        sendTokenEntry.setDest(XMPPProperties.getInstance().getNotifierPeerURI());
        ec.write(sendTokenEntry);
    }
}
