/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.persistence;

/**
 * Holds the persistence manager the runtime calls.
 */
public class PersistenceManager {
    private static IPersistenceManager instance;

    public static synchronized IPersistenceManager getInstance() {
        return instance;
    }

    public static synchronized void setInstance(IPersistenceManager persistenceManager) {
        instance = persistenceManager;
    }
}
