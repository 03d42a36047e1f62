/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring.service;

import at.ac.tuwien.mobilepeermodel.entry.IEntryFactory;
import at.ac.tuwien.mobilepeermodel.peer.wiring.IEntryCollection;

public interface IService {
    /** Runs on the entries a wiring took; a service that throws hands them to the exception peer. */
    void execute(IEntryCollection ec, IEntryFactory entryFactory) throws Exception;
}
