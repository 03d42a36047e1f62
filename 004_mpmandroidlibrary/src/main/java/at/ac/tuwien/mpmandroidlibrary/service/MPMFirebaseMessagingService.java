/*
 * Treats each incoming Firebase Cloud Messaging message as a wake-up signal. Only the sender is
 * logged, and nothing else from the message is read. When both notification flags in
 * GeneralProperties are on, it starts the concrete runtime service class that MPMRuntimeService
 * resolves for this context.
 */
package at.ac.tuwien.mpmandroidlibrary.service;

import android.content.Intent;
import android.util.Log;

import at.ac.tuwien.mobilepeermodel.GeneralProperties;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMConstants;
import at.ac.tuwien.mpmandroidlibrary.mpm.MPMRuntimeService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MPMFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MPMFirebaseMessagingSer";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Start the concrete runtime service (only if this feature is enabled!)
        if (GeneralProperties.getSendNotifications() && GeneralProperties.getUseFCMNotifications()) {
            Class<?> concreteClass = MPMRuntimeService.getConcreteImplementationClass(this);
            // The lookup can return null. In that case only an error is logged and the message
            // causes no further work.
            if (concreteClass != null) {
                Intent intent = new Intent(this, concreteClass);
                intent.putExtra(MPMConstants.MPMSERVICE_START_STICKY_EXTRA, false);
                // If the service is already running, Android delivers this intent to the existing
                // instance instead of creating a new one.
                startService(intent);
            } else {
                Log.e(TAG, "Warning: the service could not be started, because no concrete service class was available!");
            }
        }

    }
}
