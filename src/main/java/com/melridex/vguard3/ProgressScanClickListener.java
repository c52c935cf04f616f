/*
 * Routes a button click to a static scan-control method of ProgressScanActivity, chosen by the
 * index given at construction: 0 pauses, 1 resumes and any other value cancels the scan.
 */
package com.melridex.vguard3;

import android.view.View;

public final class ProgressScanClickListener implements View.OnClickListener{

    public final int index;

    public ProgressScanClickListener(int index){
        this.index = index;
    }

    @Override
    public final void onClick(View view){
        switch (this.index){
            case 0:
                ProgressScanActivity.pauseScan(view);
                break;
            case 1:
                ProgressScanActivity.resumeScan(view);
                break;
            default:
                ProgressScanActivity.cancelScan(view);
                break;
        }
    }
}
