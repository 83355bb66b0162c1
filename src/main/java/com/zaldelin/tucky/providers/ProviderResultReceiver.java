package com.zaldelin.tucky.providers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries ProviderService's answer back to the screen that asked. Results that arrive while no
 * receiver is set are dropped.
 */
public class ProviderResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public ProviderResultReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
