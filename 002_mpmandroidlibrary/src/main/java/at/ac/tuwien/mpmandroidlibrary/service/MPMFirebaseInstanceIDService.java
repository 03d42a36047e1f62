/*
 * Handles Firebase instance ID token refreshes. It logs the new token, sets the preference flag
 * PREF_FCMTOKEN_UPDATED to true and sends a broadcast with that same action string. Components can
 * either check the flag later or listen for the broadcast to react to the new token.
 */
package at.ac.tuwien.mpmandroidlibrary.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MPMFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = MPMFirebaseInstanceIDService.class.getCanonicalName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Refreshed FCM token: " + refreshedToken);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is kept so a component that was not running when the broadcast went out can
        // still find out about the refresh.
        prefs.edit().putBoolean("PREF_FCMTOKEN_UPDATED", true).apply();
        // Broadcast that the token has been updated.
        Intent notifyTokenUpdated = new Intent("PREF_FCMTOKEN_UPDATED");
        sendBroadcast(notifyTokenUpdated);
    }
}
