/*
 * Serves two callbacks from one object by casting the stored context to a different type for each.
 */
package com.melridex.vguard3;

import android.content.ContextWrapper;

import com.branovex.sdk.vguard3.data.DetectInfo;

public final class ScanResultCallbacks implements VG3TaskSingleAppScan.ThreadCompleteCallback, ScanResultAdapter.OnItemClickListener{

    public final ContextWrapper context;

    public ScanResultCallbacks(ContextWrapper context){
        this.context = context;
    }

    @Override
    public final void onItemClick(DetectInfo info, int position){
        ((ScanResultActivity)context).invokeDeleteMalware(info, position);
    }

    @Override
    public final void onThreadComplete(DetectInfo info){
        // Finished single-app scans go to RealtimeScanningService, so here the context must be
        // that service.
        RealtimeScanningService.deliverResult((RealtimeScanningService)context, info);
    }
}
