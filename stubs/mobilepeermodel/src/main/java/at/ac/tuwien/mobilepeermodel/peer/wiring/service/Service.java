/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring.service;

/**
 * Base class of a wiring's service.
 */
public abstract class Service implements IService {
}
