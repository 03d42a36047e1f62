/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel;

import at.ac.tuwien.mobilepeermodel.peer.PeerURI;

/**
 * The runtime's settings, read from system properties so that an app or a test can set them.
 */
public class GeneralProperties {

    /** Class name of the persistence manager the runtime makes itself; empty: the app sets one. */
    public static String getPersistenceManagerClassName() {
        return System.getProperty("mpm.persistenceManagerClassName", "");
    }

    public static boolean getSendNotifications() {
        return Boolean.parseBoolean(System.getProperty("mpm.sendNotifications", "true"));
    }

    public static boolean getUseFCMNotifications() {
        return Boolean.parseBoolean(System.getProperty("mpm.useFCMNotifications", "true"));
    }

    /** The peer on the server that keeps the FCM tokens. */
    public static PeerURI getNotifierPeerURI() {
        return new PeerURI(System.getProperty("mpm.notifierHost", "mpmserver"),
                System.getProperty("mpm.notifierPeer", "NOTIFIERPEER"));
    }
}
