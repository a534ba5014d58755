/*
 * Writes debug text to standard error: one to four labelled values, a stack trace, or a reflective
 * dump of an object's declared fields with their values.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * This class is for printing debug information.
 *
 */
public class DebugDump {

    /**
     * o must not be null, because toString is called on it directly; out2 to out4 format with %s,
     * which prints null as the text null.
     */
    public static void out1(Object o) {
        System.err.printf("[OUT1] %s", o.toString());
    }

    public static void out2(Object o1, Object o2) {
        System.err.printf("[OUT2] %s, %s", o1, o2);
    }

    public static void out3(Object o1, Object o2, Object o3) {
        System.err.printf("[OUT3] %s, %s, %s", o1, o2, o3);
    }

    public static void out4(Object o1, Object o2, Object o3, Object o4) {
        System.err.printf("[OUT4] %s, %s, %s, %s", o1, o2, o3, o4);
    }

    public static void stackdump() {
        Thread.dumpStack();
    }

    /**
     * Object arrays are shown through Arrays.asList so their elements print; any exception, a null
     * o included, ends the dump silently after whatever was already written.
     */
    public static void dump(Object o) {
        try {
            System.err.printf("======== Dump of: %s [%s]", o, o.toString());
            for (Field field : com.talnolio.reload.ReflectionHelper.getDeclaredFieldsOf(o.getClass())) {
                Object value = FieldAccessor2.getValue(field, o);
                String valueStr = String
                        .valueOf((value instanceof Object[]) ? Arrays.asList((Object[])value) : value);
                System.err.printf("%s = %s [%s]", field.getName(), value, valueStr);
            }
            System.err.printf("---------------------------");
        } catch (Exception e) {}
    }

}
