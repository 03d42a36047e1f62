/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.entry;

/**
 * Makes the entries that a wiring's service writes.
 */
public interface IEntryFactory {
    IEntry create(String type);
}
