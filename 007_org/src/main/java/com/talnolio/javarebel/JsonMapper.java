package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import org.json.simple.JSONObject;

public final class JsonMapper {

    // This method will map a JSON object to an object of a given type. For this to work, the given target class
    // needs to meet the following requirements:
    // 1) The names of all public member variable must exactly match those of the keys in the json object
    // 2) All non-public member variables in the target class need to have public setters

    private static <T> T fromJson(Class<T> clazz, JSONObject jsonObject) throws JsonParseException {

        try {

            // The target class needs an accessible no-argument constructor.
            T result = clazz.newInstance();

            // Only fields declared on the class itself are set. Inherited fields are left as
            // constructed.
            Field[] fields = clazz.getDeclaredFields();

            for (Field field : fields) {

                String name = field.getName();

                Class<?> type = field.getType();

                // A missing key yields null. Setting null into a primitive field or setter
                // argument throws, which surfaces as JsonParseException.
                Object jsonValue = jsonObject.get(name);

                if (Modifier.isPublic(field.getModifiers())) {

                    field.set(result, convertValue(type, jsonValue));

                } else {

                    // Protected, private or default access detected. Check if we have a public setter instead

                    String setterName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
                    // Throws NoSuchMethodException if there is no setter taking exactly the field
                    // type, which aborts the whole mapping. A setter that exists but is not public
                    // is silently skipped.
                    Method setter = clazz.getDeclaredMethod(setterName, type);
                    if (Modifier.isPublic(setter.getModifiers())) {

                        setter.invoke(result, convertValue(type, jsonValue));

                    }

                }

            }
            return result;

        } catch (Exception e) {

            // Any failure, from a missing setter to a bad number, becomes this one exception type.
            throw new JsonParseException("Error parsing json!", e);

        }
    }

    private static <T> Object convertValue(Class<T> clazz, Object value) {

        if (value == null) return null;

        String typeName = clazz.getName();

        // Conversion goes through toString, so both 12 and "12" map to 12. Boolean accepts only
        // "true", in any case, as true. Text such as "abc" for a number throws
        // NumberFormatException.
        if (typeName.equals("boolean") || Boolean.class.getName().equals(typeName)) {
            return Boolean.valueOf(value.toString());
        } else if (typeName.equals("int") || Integer.class.getName().equals(typeName)) {
            return Integer.valueOf(value.toString());
        } else if (typeName.equals("short") || Short.class.getName().equals(typeName)) {
            return Short.valueOf(value.toString());
        } else if (typeName.equals("long") || Long.class.getName().equals(typeName)) {
            return Long.valueOf(value.toString());
        } else if (typeName.equals("float") || Float.class.getName().equals(typeName)) {
            return Float.valueOf(value.toString());
        } else if (typeName.equals("double") || Double.class.getName().equals(typeName)) {
            return Double.valueOf(value.toString());
        } else if (typeName.equals("char") || Character.class.getName().equals(typeName)) {
            // Keeps only the first character. An empty string throws
            // StringIndexOutOfBoundsException.
            return value.toString().charAt(0);
        } else if (typeName.equals("byte") || Byte.class.getName().equals(typeName)) {
            return Byte.valueOf(value.toString());
        } else if (String.class.getName().equals(typeName)) {
            return value.toString();
        } else if (Calendar.class.getName().equals(typeName)) {
            // A Long is used as is. Any other value is parsed from its text.
            if (value instanceof Long) {
                return CalendarUtils.fromMillis((Long) value);
            } else {
                return CalendarUtils.fromMillis(Long.parseLong(value.toString()));
            }
        }

        // Unsupported target types are left null.
        return null;

    }

}
