/*
 * Forwards calls to a replaceable target, either immediately or queued on an Android Handler.
 */
package com.zallebex.extensionsframe8;

import android.os.Handler;

public abstract class HandlerCallWrapper<TInterface> {
    protected TInterface mTarget;
    private final Handler mHandler;

    public HandlerCallWrapper(Handler handler, TInterface target){
        mHandler = handler;
        mTarget = target;
    }

    public void setTarget(TInterface target){
        mTarget = target;
    }

    /**
     * With no Handler the call runs synchronously; otherwise it returns before the target runs.
     */
    protected void call(Runnable runnable){
        if (mHandler == null){
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
