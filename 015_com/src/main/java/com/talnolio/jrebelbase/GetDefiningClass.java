/*
 * Static hooks keyed by class, field or method whose bodies do nothing: the queries return false,
 * null or 0 and the setters discard their arguments, so every caller gets these defaults.
 */
package com.talnolio.jrebelbase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GetDefiningClass {

    public static boolean isReloaded(Class<?> clazz) {
        return false;
    }

    public static void flipReloaded(Class<?> clazz) {
    }

    public static void registerMeta(Class<?> clazz, ClassMeta meta) {
    }
    
    public static ClassMeta getMeta(Class<?> clazz) {
        return null;
    }
    
    public static int getRebelMember(Field field) {
        return 0;
    }
    
    public static void setRebelMember(Field field, int value) {
    }
    
    public static int getRebelMember(Method method) {
        return 0;
    }
    
    public static void setRebelMember(Method method, int value) {
    }
}
