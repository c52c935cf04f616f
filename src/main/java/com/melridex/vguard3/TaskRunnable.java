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
        // Every type runs a single-app scan (the only task built with a TaskRunnable, type 6), so
        // target must be a VG3TaskSingleAppScan or the cast throws ClassCastException.
        switch (type){
            default:
                VG3TaskSingleAppScan.invokeRunScan((VG3TaskSingleAppScan)target);
                break;
        }
    }
}
