package com.melridex.vguard3;

/**
 * One Runnable serves several task classes; type picks the static entry point and the cast applied
 * to target.
 */
public final class TaskRunnable implements Runnable{

    public final int type;

    public final Object target;

    public TaskRunnable(Object target, int type){
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run(){
        int type = this.type;
        Object target = this.target;
        // Types 0 to 5 map to the cases below and every other value runs a single-app scan, so
        // target must match its type or the cast throws ClassCastException.
        switch (type){
            case 0:
                ProgressScanActivity.ScanListener.launchResultScreen((ProgressScanActivity.ScanListener)target);
                break;
            case 1:
                VG3TaskInstalledAppListScan.runScan((VG3TaskInstalledAppListScan)target);
                break;
            case 2:
                VG3TaskPatternUpdate.runUpdate((VG3TaskPatternUpdate)target);
                break;
            case 3:
                VG3TaskPatternUpdateAsync.runUpdate((VG3TaskPatternUpdateAsync)target);
                break;
            case 4:
                VG3TaskRootScan.runScan((VG3TaskRootScan)target);
                break;
            case 5:
                VG3TaskRootScanAsync.runScan((VG3TaskRootScanAsync)target);
                break;
            default:
                VG3TaskSingleAppScan.invokeRunScan((VG3TaskSingleAppScan)target);
                break;
        }
    }
}
