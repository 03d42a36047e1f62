/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.peer.wiring;

import at.ac.tuwien.mobilepeermodel.peer.wiring.action.IAction;
import at.ac.tuwien.mobilepeermodel.peer.wiring.guard.IGuard;
import at.ac.tuwien.mobilepeermodel.peer.wiring.service.IService;

/**
 * Fires while its guard holds: the service runs on the taken entries, and the action sends what
 * it wrote. The action may be null: nothing is sent.
 */
public class Wiring {
    private final IGuard guard;
    private final IService service;
    private final IAction action;

    public Wiring(IGuard guard, IService service, IAction action) {
        this.guard = guard;
        this.service = service;
        this.action = action;
    }

    public IGuard getGuard() {
        return guard;
    }

    public IService getService() {
        return service;
    }

    public IAction getAction() {
        return action;
    }
}
