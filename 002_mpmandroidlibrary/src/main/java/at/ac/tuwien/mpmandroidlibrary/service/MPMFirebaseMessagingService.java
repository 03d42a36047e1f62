/*
 * Uses each incoming Firebase Cloud Messaging message only as a trigger, without reading its
 * payload. It starts whatever concrete runtime service class AbstractMPMRuntimeService reports for
 * this context. If no such class exists, it logs an error and does nothing else.
 */
package at.ac.tuwien.mpmandroidlibrary.service;

import android.content.Intent;
import android.util.Log;

import at.ac.tuwien.mpmandroidlibrary.mpm.AbstractMPMRuntimeService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MPMFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MPMFirebaseMessagingSer";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A null result means no concrete implementation is available for this context, so there
        // is nothing to start.
        Class<?> concreteClass = AbstractMPMRuntimeService.getConcreteImplementationClass(this);
        if(concreteClass != null) {
            startService(new Intent(this, concreteClass));
        } else {
            Log.e(TAG, "Warning: the service could not be started, because no concrete service class was available!");
        }
    }
}
