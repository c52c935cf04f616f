/*
 * Forwards a click to the stored target, chosen by the type given at construction. Type 0 casts
 * the target to ProgressScanActivity and starts a scan, and any other type casts it to
 * ScanResultAdapter.ViewHolder as an item click.
 */
package com.melridex.vguard3;

import android.view.View;

public final class ViewClickDispatcher implements View.OnClickListener{

    public final int type;

    public final Object target;

    public ViewClickDispatcher(Object target, int type){
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View view){
        int type = this.type;
        Object target = this.target;
        switch (type){
            case 0:
                ((ProgressScanActivity)target).startScan(view);
                break;
            default:
                ((ScanResultAdapter.ViewHolder)target).handleItemClick(view);
                break;
        }
    }
}
