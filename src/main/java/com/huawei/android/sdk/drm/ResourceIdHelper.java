/*
 * Looks up string resource ids by name at run time, using the Resources and package name cached
 * from the first Context it receives.
 */
package com.huawei.android.sdk.drm;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public final class ResourceIdHelper {
    private static Resources resources;
    private static String packageName;

    public static final int getStringId(Context context, String key) {
        return getIdentifier(context, key, "string");
    }

    private static final int getIdentifier(Context context, String key, String type) {
        // Both caches are static and filled only once, so later calls with a different Context
        // still use the first Context's resources and package.
        if (resources == null) {
            resources = context.getResources();
        }
        int id = 0;
        try {
            // getIdentifier returns 0 when no resource matches, and a caught NullPointerException
            // also leaves the result at 0.
            id = resources.getIdentifier(key, type, getPackageName(context));
        } catch (NullPointerException e) {
            Log.e("DrmSDK.DrmResource", "identifier NullPointerException!");
        }
        return id;
    }

    private static final String getPackageName(Context context) {
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        return packageName;
    }
}
