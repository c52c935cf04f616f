/*
 * Retry handler for the error button: it reruns PhotoViewActivity.updatePhoto on the activity's
 * current person.
 */
package com.melridex.synapse.Utilities.MediaViewer;

import android.view.View;

class UpdatePhotoClickListener implements View.OnClickListener {
    final PhotoViewActivity activity;

    public UpdatePhotoClickListener(PhotoViewActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.updatePhoto(activity.mPerson);
    }
}
