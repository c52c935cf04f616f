/*
 * Holds one process-wide list of activities; both methods lock on the class, so adds and removes
 * from different threads don't interleave.
 */
package com.melridex.vguard3;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The scan screens that are open, newest last. */
public final class ActivityStackController {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
