/*
 * Builds reflective handles once in the static initializer: Object's declared methods keyed by
 * TypeDescriptor.methodKey, and VersionedBase's _jr$gOrg method. MemberFilter uses the map to swap
 * VersionedBase-declared methods back to Object's on IBM or OpenJ9, and uses GOR_METHOD to replace
 * hidden bridges. Each lookup runs with the security manager disabled.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.VersionedBase;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;

class MethodCache {

    static final Map<String, Method> METHODS_BY_KEY;
    static Method GOR_METHOD;

    static {
        Map<String, Method> map = new HashMap<>();
        for (Method method : getObjectMethods()) {
            map.put(TypeDescriptor.methodKey(method), method);
        }
        METHODS_BY_KEY = map;
        GOR_METHOD = getGetOriginMethod();
    }

    private MethodCache() {
    }

    private static Method[] getObjectMethods() {
        // The security manager is re-enabled in finally, so a failed lookup does not leave it off.
        IntegrationFactory.getInstance().disableSecurityManager();
        try {
            return Object.class.getDeclaredMethods();
        } catch (Exception e) {
            // Thrown during static initialization, this makes MethodCache fail to initialize.
            throw new IllegalStateException(e);
        } finally {
            IntegrationFactory.getInstance().enableSecurityManager();
        }
    }

    private static Method getGetOriginMethod() {
        IntegrationFactory.getInstance().disableSecurityManager();
        try {
            return VersionedBase.class.getDeclaredMethod("_jr$gOrg");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IntegrationFactory.getInstance().enableSecurityManager();
        }
    }
}
