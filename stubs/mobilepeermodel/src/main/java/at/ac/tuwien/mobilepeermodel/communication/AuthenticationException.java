/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.communication;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
