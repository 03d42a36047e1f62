package at.ac.tuwien.mpmandroidlibrary.mpm;

/**
 * Contains all constants(Strings) which are needed for Intent Extras or Broadcasting.
 * The constants are used by the user, which wants to start the MPMRuntimeService, e.g. to get the result
 * of the start method call.
 */
public class MPMConstants {
    /**
     * Name of the MPMService implementation in the SharedPreferences
     */
    public final static String CONCRETE_MPMSERVICE_IMPLEMENTATION = "CONCRETE_MPMSERVICE_IMPLEMENTATION";

    /**
     * Broadcast action which is published as a broadcast event, after the service has started!
     */
    public final static String MPMSERVICE_ONSTART_RESULT_ACTION = "MPMSERVICE_ONSTART_RESULT_ACTION";

    /**
     * Extra with which the result (see MPMStartResult) of the startService() Intent is put to the Intent.
     */
    public final static String MPMSERVICE_ONSTART_RESULT_EXTRA = "MPMSERVICE_ONSTART_RESULT_EXTRA";

    /**
     * Extra with which a detailed message (String) is passed to the Intent.
     * For example exception messages!
     */
    public final static String MPMSERVICE_ONSTART_MESSAGE_EXTRA = "MPMSERVICE_ONSTART_MESSAGE_EXTRA";

    /**
     * Extra to specify which username should be used for authentication.
     * This is mandatory.
     */
    public final static String MPMSERVICE_USERNAME_EXTRA = "MPMSERVICE_USERNAME_EXTRA";

    /**
     * Extra to specify the password for authentication.
     * This is mandatory.
     */
    public final static String MPMSERVICE_PASSWORD_EXTRA = "MPMSERVICE_PASSWORD_EXTRA";

    /**
     * Additional boolean extra which defines the start behavior of the service.
     * If true, {@link android.app.Service#START_STICKY} is returned on start, so the service is
     * restarted after "kill by system" without any data (Intent) passed to the service.
     * If false, {@link android.app.Service#START_NOT_STICKY} is returned and the service won't be
     * restarted again after "kill by system".
     * This value is optional - if it is not specified, true is assumed.
     */
    public final static String MPMSERVICE_START_STICKY_EXTRA = "MPMSERVICE_START_STICKY_EXTRA";

    /**
     * Username which is stored in the preferences, which was last used to start the MPMRuntimeService.
     */
    final static String MPMSERVICE_CURRENT_USERNAME = "MPMSERVICE_CURRENT_USERNAME";

    /**
     * Password which is stored in the preferences, which was last used to start the MPMRuntimeService.
     */
    final static String MPMSERVICE_CURRENT_PASSWORD = "MPMSERVICE_CURRENT_PASSWORD";

    /**
     * Indicates, if the FCM Token has to be sent to the server when the MPMRuntimeService is started.
     * This is true, if an update has to be performed - and false otherwise.
     * By default false.
     */
    public final static String PREF_FCMTOKEN_UPDATED = "PREF_FCMTOKEN_UPDATED";

    /**
     * Indicates, if the initial entries were already inserted into the persistence store.
     */
    public final static String PERSISTENCE_INITIAL_ENTRIES_INSERTED = "PERSISTENCE_INITIAL_ENTRIES_INSERTED";
}
