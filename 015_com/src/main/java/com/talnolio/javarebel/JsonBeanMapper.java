package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;

/**
 * Map a JSON object to a Java bean instance.
 */
public class JsonBeanMapper {

  /**
   * Will map json-attributes to any field in the source object.
   *
   * If the field is public it will set the value directly on that field,
   * otherwise it will call the setter if that is public.
   *
   * Any exception is wrapped in a {@link JsonParseException}.
   */
  public static <T> T fromJson(Class<T> sourceClass, JSONObject jsonObject) throws JsonParseException {
    try {
      T instance = sourceClass.newInstance();

      Field[] declaredFields = sourceClass.getDeclaredFields();

      for (Field field : declaredFields) {
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        Object fieldValue = jsonObject.get(fieldName);

        // directly access public field
        if (Modifier.isPublic(field.getModifiers())) {
          Object value = convertValue(fieldType, fieldValue);
          field.set(instance, value);
        } else { // call setter method to access field

          // setter name e.g. hostName -> setHostName()
          String setterName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
          Method setterMethod;
          try {
            setterMethod = sourceClass.getDeclaredMethod(setterName, field.getType());
          } catch (NoSuchMethodException noSetter) {
            continue;
          }

          if (Modifier.isPublic(setterMethod.getModifiers())) {
            Object value = convertValue(fieldType, fieldValue);
            setterMethod.invoke(instance, value);
          }
        }
      }

      return instance;
    } catch (Exception e) {
      throw new JsonParseException("Error parsing json!", e);
    }
  }

  private static <T> Object convertValue(Class<T> fieldType, Object fieldValue) {
    if (fieldValue == null) {
      return null;
    }
    String typeName = fieldType.getName();
    if (typeName.equals("boolean") || Boolean.class.getName().equals(typeName)) { // Cannot use instanceof directly as field.getType() is primitive
      return Boolean.valueOf(fieldValue.toString());
    } else if (typeName.equals("int") || Integer.class.getName().equals(typeName)) {
      return Integer.valueOf(fieldValue.toString());
    } else if (typeName.equals("short") || Short.class.getName().equals(typeName)) {
      return Short.valueOf(fieldValue.toString());
    } else if (typeName.equals("long") || Long.class.getName().equals(typeName)) {
      return Long.valueOf(fieldValue.toString());
    } else if (typeName.equals("float") || Float.class.getName().equals(typeName)) {
      return Float.valueOf(fieldValue.toString());
    } else if (typeName.equals("double") || Double.class.getName().equals(typeName)) {
      return Double.valueOf(fieldValue.toString());
    } else if (typeName.equals("char") || Character.class.getName().equals(typeName)) {
      return Character.valueOf(fieldValue.toString().charAt(0));
    } else if (typeName.equals("byte") || Byte.class.getName().equals(typeName)) {
      return Byte.valueOf(fieldValue.toString());
    } else if (String.class.getName().equals(typeName)) {
      return fieldValue.toString();
    } else if (Calendar.class.getName().equals(typeName)) {
      if (fieldValue instanceof Long) {
        return CalendarUtils.fromBoxedMillis((Long) fieldValue);
      } else {
        return CalendarUtils.fromBoxedMillis(Long.valueOf(fieldValue.toString()));
      }
    }
    return null;
  }

}
