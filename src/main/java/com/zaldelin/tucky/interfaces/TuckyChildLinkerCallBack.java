/*
 * Callback that reports either a chosen device address or a cancelled link.
 */
package com.zaldelin.tucky.interfaces;

public interface TuckyChildLinkerCallBack {
    void onTuckySelected(String address);

    void onLinkerCancel();
}
