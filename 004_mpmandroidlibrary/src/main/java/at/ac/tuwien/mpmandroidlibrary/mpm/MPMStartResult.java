package at.ac.tuwien.mpmandroidlibrary.mpm;

public enum MPMStartResult {
    /**
     * The service was successfully started and logged in at the server.
     */
    SUCCESS,

    /**
     * The service could not be started, because of a problem with the username or password of the account - one of it might doesn't exist.
     */
    AUTHENTICATION_EXCEPTION,

    /**
     * The service could not be started, because of a problem with the communication to the server - there seems to be
     * something wrong with the internet connection.
     */
    COMMUNICATION_EXCEPTION,

    /**
     * The service could not be started, because of another exception which occurs during the start process.
     * Refer to the runtime exceptions for further information.
     */
    RUNTIME_EXCEPTION
}
