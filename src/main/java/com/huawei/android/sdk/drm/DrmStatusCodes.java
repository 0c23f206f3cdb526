/*
 * Integer status codes for the DRM check: zero is success, and the other values are distinct
 * failure or status results.
 */
package com.huawei.android.sdk.drm;

public class DrmStatusCodes {
    public static final int CODE_START_ACTIVITY = 100;

    // drm result success
    public static final int CODE_SUCCESS = 0;

    // drm result failed
    public static final int CODE_DEFAULT = -1;
    public static final int CODE_APP_UNSUPPORT = -2;
    public static final int CODE_CANCEL = -4;

    // need internet
    public static final int CODE_NEED_INTERNET = 1;
    // user not tick agreement
    public static final int CODE_PROTOCAL_UNAGREE = 3;
    /**
     * Several failures come in pairs whose values differ only in sign, such as 3 and -3, 6 and -6,
     * and 9 and -9, with the negative one named for the game box.
     */
    public static final int CODE_PROTOCAL_UNAGREE_GAMEBOX = -3;
    public static final int CODE_LOGIN_FAILED_GAMEBOX = -6;
    public static final int CODE_LOGIN_FAILED = 6;
    public static final int CODE_NO_ORDER = 7;
    public static final int CODE_OVER_LIMIT = 8;
    public static final int CODE_NOT_LOGIN_GAMEBOX = -9;
    public static final int CODE_NOT_LOGIN = 9;
    public static final int CODE_INVALID_MEMBERSHIP = 10;
    public static final int CODE_PROTOCAL_NOTAGREE = 13;

    /**
     * Account codes 16 and 19 are kept apart from the login codes 6 and 9.
     */
    public static final int CODE_LOGIN_ACCOUNT_FAILED = 16;
    public static final int CODE_NOT_LOGIN_ACCOUNT = 19;
}
