package at.ac.tuwien.mpmandroidlibrary.constants;

/**
 * A purely static class that contains framework-wide GUI constants.
 *
 */

public class GuiConstants {
    /** An action that is invoked by the <code>BroadcastReceiver</code> when a message
        is received. The supplied <code>Intent</code> of the <code>BroadcastReceiver</code>
        contains the message as extra content with the tag {@link #MESSAGE_RECEIVED_EXTRA} */
    public final static String MESSAGE_RECEIVED_ACTION = "MESSAGE_RECEIVED_ACTION";

    /** The "extra" tag in the <code>Intent</code> of the <code>BroadcastReceiver</code>
        that carries the information which message was received. */
    public final static String MESSAGE_RECEIVED_EXTRA = "MESSAGE_RECEIVED_EXTRA";
}
