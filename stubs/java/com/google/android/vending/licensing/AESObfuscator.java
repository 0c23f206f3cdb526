/*
 * Stand-in for the Play licensing library's AESObfuscator (no registry serves that library). The
 * app only constructs it to hand it to ServerManagedPolicy; the stand-in policy stores nothing, so
 * nothing is obfuscated.
 */
package com.google.android.vending.licensing;

/**
 * Obfuscates the licence answers a policy stores, keyed by salt, package name and device id.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
