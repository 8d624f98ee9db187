/*
 * Runs timing work on the given looper by dispatching message codes to a TimingCallback. Code 0
 * calls countTime, and on success reposts a copy that keeps what 0, so it repeats every
 * timingInterval seconds. Code 1 calls countDown once a second until that returns true. Codes 3, 5
 * and 6 forward single events, and any other code is ignored.
 */
package com.taptap.sdk.compilance.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taptap.sdk.compilance.TimingCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TimingHandler extends Handler {
    private final TimingCallback callback;
    final int timingInterval;

    public TimingHandler(Looper looper, int timingInterval, TimingCallback timingCallback) {
        super(looper);
        this.timingInterval = timingInterval;
        this.callback = timingCallback;
    }

    @Override
    public final void handleMessage(final Message message) {
        try {
            int what = message.what;
            if (what == 0) {
                this.callback.countTime(new TapTapCallback<Boolean>() {
                    @Override
                    public final void onSuccess(Boolean result) {
                        // A copy is needed because the looper recycles the original message after
                        // handleMessage returns.
                        Message nextMessage = Message.obtain(message);
                        nextMessage.arg1 = 1;
                        // Seconds are converted to milliseconds: a timingInterval of 60 gives a
                        // 60000 ms delay.
                        sendMessageDelayed(nextMessage, timingInterval * 1000L);
                    }

                    @Override
                    public final void onCancel() {
                        TapTapCallback.DefaultImpls.onCancel(this);
                    }

                    @Override
                    public final void onFail(TapTapException tapTapException) {
                    }
                });
            } else if (what != 1) {
                if (what == 3) {
                    this.callback.childTimeRunOut();
                } else if (what == 5) {
                    this.callback.unbind();
                } else if (what == 6) {
                    this.callback.syncServerError();
                }
            } else if (!this.callback.countDown()) {
                // Reposts every 1000 ms while countDown returns false; a true result ends the
                // countdown.
                sendMessageDelayed(Message.obtain(message), 1000);
            }
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }
}
