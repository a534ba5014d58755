/*
 * Builds an object of a given class from a json-simple JSONObject by reflection. fromJson creates
 * the instance through its no-argument constructor. For each declared field it reads the JSON key
 * of the same name and passes the value through convertValue, which turns it into the field's
 * primitive, wrapper, String or Calendar type. Any reflection or conversion failure is wrapped in
 * JsonParseException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import org.json.simple.JSONObject;

public final class JsonMapper
{
  // Public fields are set directly, other fields through a public setter named after the field.
  private static <T> T fromJson(Class<T> clazz, JSONObject json) throws JsonParseException
  {
    try
    {
      T instance = clazz.newInstance();
      for (Field f : clazz.getDeclaredFields()) {
        String name = f.getName();
        Class fieldType = f.getType();
        // A missing key gives null here, and convertValue passes null through. For a primitive
        // field the later set or invoke then throws, which surfaces as JsonParseException.
        Object value = json.get(name);

        if (Modifier.isPublic(f.getModifiers()))
        {
          f.set(instance, convertValue(fieldType, value));
        } else {
          // For a field named count the setter looked up is setCount, taking exactly the field's
          // type. getDeclaredMethod throws NoSuchMethodException when that setter is absent, which
          // aborts the whole parse.
          Method method = clazz.getDeclaredMethod(
            "set" + name.substring(0, 1).toUpperCase() + name.substring(1), new Class[] { fieldType });
          int modifiers = method.getModifiers();
          // A setter that is not public is skipped, leaving the field at its default value.
          if (Modifier.isPublic(modifiers)) {
            method.invoke(instance, new Object[] { convertValue(fieldType, value) });
          }
        }
      }

      return instance; } catch (Exception e) {
      throw new JsonParseException("Error parsing json!", e);
    }
  }

  private static <T> Object convertValue(Class<T> type, Object value)
  {
    if (value == null) {
      return null;
    }
    // Each primitive type and its wrapper share a branch by comparing class names, and the value
    // is parsed from its toString. For example, the JSON Long 42 becomes the Integer 42 for an int
    // field, while 3.5 for an int field throws NumberFormatException.
    String typeName = type.getName();
    if ((typeName.equals("boolean")) || (Boolean.class.getName().equals(typeName)))
      return Boolean.valueOf(value.toString());
    if ((typeName.equals("int")) || (Integer.class.getName().equals(typeName)))
      return Integer.valueOf(value.toString());
    if ((typeName.equals("short")) || (Short.class.getName().equals(typeName)))
      return Short.valueOf(value.toString());
    if ((typeName.equals("long")) || (Long.class.getName().equals(typeName)))
      return Long.valueOf(value.toString());
    if ((typeName.equals("float")) || (Float.class.getName().equals(typeName)))
      return Float.valueOf(value.toString());
    if ((typeName.equals("double")) || (Double.class.getName().equals(typeName)))
      return Double.valueOf(value.toString());
    // Only the first character is kept, and an empty string makes charAt throw.
    if ((typeName.equals("char")) || (Character.class.getName().equals(typeName)))
      return Character.valueOf(value.toString().charAt(0));
    if ((typeName.equals("byte")) || (Byte.class.getName().equals(typeName))) {
      return Byte.valueOf(value.toString());
    }
    if (String.class.getName().equals(typeName))
      return value.toString();
    // A Calendar field accepts either a Long or a string of digits, which is handed to
    // CalendarConversion.toCalendar as a Long.
    if (Calendar.class.getName().equals(typeName)) {
      return (value instanceof Long) ? CalendarConversion.toCalendar((Long)value) : CalendarConversion.toCalendar(Long.valueOf(value.toString()));
    }

    // Any other field type receives null, so nested objects and collections are not filled.
    return null;
  }
}
