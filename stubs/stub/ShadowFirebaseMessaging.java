package stub;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Cloud Messaging's token on the phone (host side): the real
 * FirebaseMessaging asks Play services, which ask Google's servers, for the app's push token.
 * Here the phone's push token is the one the host delivers (AppHarness.deliverPushToken, which
 * calls token()): getToken() answers it, and a request made before any is delivered waits for it.
 * The token and the instance belong to the test's application (a new test is a new phone).
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static Object owner;
    private static FirebaseMessaging instance;
    private static String token;
    private static final List<TaskCompletionSource<String>> waiting = new ArrayList<>();

    private static void phone() {
        Object app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            instance = null;
            token = null;
            waiting.clear();
        }
    }

    /** Play services hand the phone a (new) push token: waiting requests get it. */
    public static void token(String newToken) {
        List<TaskCompletionSource<String>> answered;
        synchronized (ShadowFirebaseMessaging.class) {
            phone();
            token = newToken;
            answered = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (TaskCompletionSource<String> request : answered) request.trySetResult(newToken);
    }

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        phone();
        if (instance == null) instance = Shadow.newInstanceOf(FirebaseMessaging.class);
        return instance;
    }

    @Implementation
    protected Task<String> getToken() {
        synchronized (ShadowFirebaseMessaging.class) {
            phone();
            TaskCompletionSource<String> request = new TaskCompletionSource<>();
            if (token != null) request.setResult(token);
            else waiting.add(request);
            return request.getTask();
        }
    }
}
