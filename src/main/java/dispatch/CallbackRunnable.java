package dispatch;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.melridex.vguard3.VG3TaskSingleAppScan;

/**
 * Runs a task's result callback on the thread it is posted to. Type 3 delivers a single-app
 * scan's DetectInfo to its VG3TaskSingleAppScan.
 */
public final class CallbackRunnable implements Runnable {
    public final Object target;
    public final Object arg;
    public final int type;

    public CallbackRunnable(Object target, Object arg, int type) {
        this.target = target;
        this.arg = arg;
        this.type = type;
    }

    @Override
    public final void run() {
        if (type == 3) {
            VG3TaskSingleAppScan.invokeDeliverResult((VG3TaskSingleAppScan) target, (DetectInfo) arg);
        }
    }
}
