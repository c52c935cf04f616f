/*
 * Asks Firebase Messaging for the registration token and, once the task completes on the given
 * executor, saves the token into the Main config and reports success, or reports failure. The
 * manager, callback and executor fields must be set before fetchToken runs.
 */
package fcm;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melridex.snailphone.SnailPhoneEngine;

import java.util.concurrent.Executor;

import app.audio.SnailPhoneManager;

/**
 * Fetches the FCM registration token, stores it in the engine's Main config (where the object
 * login reads it) and reports to the callback on the executor.
 */
public class FcmTokenTask {
    public static final String LOGTAG = "FcmTokenTask";

    public interface Callback {
        void onSetupFCMSuccess();

        void onSetupFCMFailure(String reason);
    }

    public SnailPhoneManager manager;
    public Callback callback;
    public Executor executor;

    public void fetchToken() {
        Task<String> tokenTask;
        try {
            // When getInstance throws here, the failure is reported at once on the calling thread,
            // not on the executor.
            tokenTask = FirebaseMessaging.getInstance().getToken();
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "[fetchToken] Firebase is not available", e);
            callback.onSetupFCMFailure(e.toString());
            return;
        }
        tokenTask.addOnCompleteListener(executor, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed task and an empty token both count as failure; the reason falls back to
                // "no token" when the task carries no exception.
                String token = task.isSuccessful() ? task.getResult() : null;
                if (token == null || token.length() == 0) {
                    Log.e(LOGTAG, "[fetchToken] no token", task.getException());
                    callback.onSetupFCMFailure(task.getException() != null ? task.getException().toString() : "no token");
                    return;
                }
                // The token is written to disk before the success callback fires.
                manager.config.setGcmRegId(token);
                manager.config.saveConfig(SnailPhoneEngine.ConfigType.Main);
                callback.onSetupFCMSuccess();
            }
        });
    }
}
