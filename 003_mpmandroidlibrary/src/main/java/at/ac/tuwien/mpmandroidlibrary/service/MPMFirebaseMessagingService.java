package at.ac.tuwien.mpmandroidlibrary.service;

import android.content.Intent;
import android.util.Log;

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
        Intent serviceIntent = new Intent(this, AbstractMPMRuntimeService.class);
        startService(serviceIntent);
    }
}
