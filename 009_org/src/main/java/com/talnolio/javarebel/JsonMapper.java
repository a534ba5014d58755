/*
 * Maps a json-simple object onto a new instance of a class by reflection. fromJson creates the
 * instance through its no-argument constructor, walks the declared fields, and stores the JSON
 * value under each field's name after convertValue turns it into the field's type. Public fields
 * are written directly; others go through a public setter named set plus the capitalised field
 * name. Any failure, such as a missing setter or an unparsable number, is wrapped in
 * JsonMappingException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import org.json.simple.JSONObject;

public final class JsonMapper {

    @SuppressWarnings("unchecked")
    private static <T> T fromJson(Class<T> clz, JSONObject obj) throws JsonMappingException {
        try {
            // Requires an accessible no-argument constructor. Only fields declared on clz itself
            // are mapped, not inherited ones.
            T result = clz.newInstance();
            Field[] declaredFields = clz.getDeclaredFields();
            for (Field field : declaredFields) {
                String attName = field.getName();
                Class<?> attType = field.getType();
                // A key missing from the JSON gives null, which convertValue passes through. For a
                // primitive field that null makes set or invoke throw, failing the whole mapping.
                Object objectVal = obj.get(attName);

                if (Modifier.isPublic(field.getModifiers())) {
                    field.set(result, convertValue(attType, objectVal));
                } else {
                    // A field named expiry looks up setExpiry with exactly the field's type.
                    // getDeclaredMethod throws if no such method exists, and a non-public setter
                    // is skipped.
                    Method m = clz.getDeclaredMethod("set" + attName.substring(0, 1).toUpperCase() + attName.substring(1),
                            attType);
                    if (Modifier.isPublic(m.getModifiers())) {
                        m.invoke(result, convertValue(attType, objectVal));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new JsonMappingException("Error parsing json!", e);
        }
    }

    // converts a JSON value to the given field type; unsupported types give null
    @SuppressWarnings("rawtypes")
    private static <T> Object convertValue(Class<T> attType, Object objectVal) {
        if (objectVal == null) {
            return null;
        }
        // Matches on the type name so the primitive and wrapper forms share a branch, for example
        // int and java.lang.Integer.
        String clzName = attType.getName();
        if (clzName.equals("boolean") || Boolean.class.getName().equals(clzName)) {
            // Boolean.valueOf yields true only for "true", ignoring case; any other text, such as
            // "1", gives false.
            return Boolean.valueOf(objectVal.toString());
        } else if (clzName.equals("int") || Integer.class.getName().equals(clzName)) {
            // Parses the text form, so a JSON value that arrives as a Double, such as 3.0, throws
            // NumberFormatException for an int field.
            return Integer.valueOf(objectVal.toString());
        } else if (clzName.equals("short") || Short.class.getName().equals(clzName)) {
            return Short.valueOf(objectVal.toString());
        } else if (clzName.equals("long") || Long.class.getName().equals(clzName)) {
            return Long.valueOf(objectVal.toString());
        } else if (clzName.equals("float") || Float.class.getName().equals(clzName)) {
            return Float.valueOf(objectVal.toString());
        } else if (clzName.equals("double") || Double.class.getName().equals(clzName)) {
            return Double.valueOf(objectVal.toString());
        } else if (clzName.equals("char") || Character.class.getName().equals(clzName)) {
            // Takes the first character; an empty string throws.
            return objectVal.toString().charAt(0);
        } else if (clzName.equals("byte") || Byte.class.getName().equals(clzName)) {
            return Byte.valueOf(objectVal.toString());
        } else if (String.class.getName().equals(clzName)) {
            return objectVal.toString();
        } else if (Calendar.class.getName().equals(clzName)) {
            // json-simple delivers whole numbers as Long, which are passed on as they are; other
            // values are parsed from their text.
            if (objectVal instanceof Long) {
                return CalendarUtils.toCalendar((Long) objectVal);
            } else {
                return CalendarUtils.toCalendar(Long.valueOf(objectVal.toString()));
            }
        }
        return null;
    }


}
