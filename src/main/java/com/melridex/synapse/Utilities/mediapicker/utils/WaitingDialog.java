/*
 * Builds and shows a small, undimmed progress dialog from an inflated layout, by default
 * waiting_dialog. Each factory adds the inflated view at wrap-content size, marks the window not
 * touch-modal so touches outside it reach the windows behind, and clears the dim. The show
 * overloads chain down to createDialog and then call show(). The constructor's context is kept so
 * the back key can be routed to its Activity.
 */
package com.melridex.synapse.Utilities.mediapicker.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.widget.CircularProgress.CircularProgressView;

public class WaitingDialog extends Dialog {
    /**
     * Read only by onKeyUp, which forwards the back key when this is an Activity.
     */
    Context context;

    public WaitingDialog(Context context) {
        super(context, R.style.waitingdialog);
        this.context = context;
    }


    /**
     * Returns a non-cancelable dialog with no cancel listener, not yet shown.
     */
    public static WaitingDialog createDefaultDialog(Context context) {
        return createDialog(context, R.layout.waiting_dialog, false, null);
    }

    public static WaitingDialog createDialog(Context context, int layoutId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        WaitingDialog dialog = new WaitingDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the wrap-content params below decide the view's size.
        View view = inflater.inflate(layoutId, null);
        dialog.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    /**
     * Uses the caller's inflater and always makes a non-cancelable dialog; the layout must hold a
     * CircularProgressView with id dialog_prg_view.
     */
    public static WaitingDialog show(Context context, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.waiting_dialog, null, false);

        CircularProgressView prgView = (CircularProgressView) view.findViewById(R.id.dialog_prg_view);

        // Copies the view's width and height into LinearLayout params so a top margin of -10
        // pixels can pull the spinner upward.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(prgView.getLayoutParams());
        params.setMargins(0, -10, 0, 0);
        prgView.setLayoutParams(params);

        WaitingDialog dialog = new WaitingDialog(context);
        dialog.setCancelable(false);
        dialog.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        return dialog;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back dismisses the dialog even when it is non-cancelable, and dismiss does not fire the
        // cancel listener; with a non-Activity context, the default Dialog handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (context instanceof Activity){
                ((Activity) context).onBackPressed();
                this.dismiss();
                return true;
            }

        }
        return super.onKeyUp(keyCode, event);
    }

    public static WaitingDialog show(Context context) {
        return show(context, R.layout.waiting_dialog, false);
    }

    public static WaitingDialog show(Context context, int layoutId,
                                     boolean cancelable) {
        return show(context, layoutId, cancelable, null);
    }

    public static WaitingDialog show(Context context, int layoutId,
                                     boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        WaitingDialog dialog = createDialog(context, layoutId, cancelable,
                cancelListener);
        dialog.show();
        return dialog;
    }

}
