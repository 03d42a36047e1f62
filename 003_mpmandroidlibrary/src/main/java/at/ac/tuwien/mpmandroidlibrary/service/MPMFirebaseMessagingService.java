package at.ac.tuwien.mpmandroidlibrary.service;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import at.ac.tuwien.mpmandroidlibrary.constants.Constants;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * MPMFirebaseMessagingService - FirebaseMessagingService der für das Starten der "Runtime" (mobile-peer model) zuständig ist.
 */
public class MPMFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MPMFirebaseMessagingSer";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Any incoming message only (re)starts the runtime service and its content is only logged.
        // If the service is already running, only onStartCommand is called.
        // The abstract class cannot be started: the concrete service class stored at its creation is.
        String concreteClass = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(Constants.CONCRETE_MPMSERVICE_IMPLEMENTATION, "");
        try {
            Intent serviceIntent = new Intent(this, Class.forName(concreteClass));
            startService(serviceIntent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Warning: the service could not be started, because no concrete service class was available!");
        }
    }
}
