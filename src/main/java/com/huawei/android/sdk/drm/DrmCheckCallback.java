package com.huawei.android.sdk.drm;

/**
 * Receives the result of a DRM check: one success form, two failure forms.
 */
public interface DrmCheckCallback {
    /**
     * drm result success
     */
    void onCheckSuccess();

    /**
     * drm result failed
     */
    void onCheckFailed(int errorCode);

    /**
     * drm result failed
     */
    void onCheckFailed(int errorCode, String packageName);
}
