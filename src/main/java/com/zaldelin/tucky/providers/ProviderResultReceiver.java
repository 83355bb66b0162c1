package com.zaldelin.tucky.providers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Carries ProviderService's answer back to the screen that asked, on the thread of the Handler it
 * was built with. Results that arrive while no receiver is set are dropped.
 */
public class ProviderResultReceiver extends ResultReceiver {

    private Receiver mReceiver;
    private final Handler mHandler;

    public ProviderResultReceiver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        if (mHandler != null && mHandler.getLooper() != Looper.myLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onReceiveResult(resultCode, resultData);
                }
            });
        } else if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
