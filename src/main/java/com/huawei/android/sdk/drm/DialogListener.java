/*
 * Callback that DialogTrigger.closeDialog invokes, when one is registered, to close.
 */
package com.huawei.android.sdk.drm;

public interface DialogListener {
    void close();
}
