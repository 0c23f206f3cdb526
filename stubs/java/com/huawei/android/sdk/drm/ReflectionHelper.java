/*
 * Stand-in for the Huawei DRM SDK's ReflectionHelper (a vendor SDK no registry serves): calls a
 * method that is looked up by name at run time.
 */
package com.huawei.android.sdk.drm;

import java.lang.reflect.Method;

final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Calls the method name(parameterTypes) of clazz on target (null for a static method) and
     * returns its result. Throws when the method is missing or the call fails.
     */
    static Object invokeMethod(Class<?> clazz, Object target, String name, Class<?>[] parameterTypes, Object[] args) throws Exception {
        Method method = clazz.getMethod(name, parameterTypes);
        return method.invoke(target, args);
    }
}
