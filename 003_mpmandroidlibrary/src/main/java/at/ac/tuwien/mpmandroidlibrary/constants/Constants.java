package at.ac.tuwien.mpmandroidlibrary.constants;

public class Constants {

    /**
     * Key for the user name the runtime peer is started with; startRuntime falls back to
     * "demo_user" when it is missing.
     */
    public static final String PREF_CURRENT_USER = "PREF_CURRENT_USER";
    /**
     * Key for the password the runtime peer is started with; startRuntime falls back to
     * "YOUR_PASSWORD" when it is missing.
     */
    public static final String PREF_CURRENT_PASSWORD = "PREF_CURRENT_PASSWORD";
    /**
     * Key for the name of the concrete runtime service class, which a push message starts.
     */
    public static final String CONCRETE_MPMSERVICE_IMPLEMENTATION = "CONCRETE_MPMSERVICE_IMPLEMENTATION";
    public static final String PREF_SEND_TO_USER = "PREF_SEND_TO_USER";
    public static final String PREF_NOTIFICATION_RECEIVED = "PREF_NOTIFICATION_RECEIVED";

    // dient sowohl als Preference-Key als auch als Broadcast-Name
    public static final String PREF_FCMTOKEN_UPDATED = "PREF_FCMTOKEN_UPDATED";
}
