/*
 * Stand-in for the Play licensing library's ServerManagedPolicy (no registry serves that
 * library). There is no licence server here, so the policy never allows.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * A policy that follows the licence server's answers; with no server it refuses.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
