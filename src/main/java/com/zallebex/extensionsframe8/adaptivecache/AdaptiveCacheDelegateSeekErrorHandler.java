/*
 * Forwards a seek failure to the caller's optional callback, then clears the delegate's
 * pending-seek flag in a finally block so it resets even if the callback throws.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import rx.functions.Action1;

class AdaptiveCacheDelegateSeekErrorHandler implements Action1<Throwable> {
    final AdaptiveCacheDelegate delegate;
    final Action1 onError;

    AdaptiveCacheDelegateSeekErrorHandler(AdaptiveCacheDelegate delegate, Action1 onError) {
        this.delegate = delegate;
        this.onError = onError;
    }

    @Override
    public void call(Throwable error) {
        try {
            if (onError != null) {
                onError.call(error);
            }
        } finally {
            delegate.executingPendingSeek = false;
        }
    }
}
