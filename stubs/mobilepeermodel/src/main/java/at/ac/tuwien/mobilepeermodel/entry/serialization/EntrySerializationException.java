/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.entry.serialization;

public class EntrySerializationException extends Exception {
    public EntrySerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
