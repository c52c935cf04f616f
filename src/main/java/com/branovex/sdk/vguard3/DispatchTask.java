/*
 * Runnable that, when run, passes its argument to PatternUpdateCallback.runUpdating when type is 0
 * and to RootChecker.notifyRootResult for any other type. The target is cast to the matching type;
 * the constructor takes argument first.
 */
package com.branovex.sdk.vguard3;

import com.branovex.sdk.vguard3.listener.RootCheckListener;

/**
 * type 0: 패턴 업데이트 콜백, 그 외: 루팅 검사 결과 전달
 */
public final class DispatchTask implements Runnable {
    public final int type;
    public final Object target;
    public final int argument;

    public DispatchTask(int argument, int type, Object target) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:  PatternUpdateCallback.runUpdating((PatternUpdateCallback) this.target, this.argument); break;
            default: RootChecker.notifyRootResult((RootCheckListener) this.target, this.argument);            break;
        }
    }
}
