/*
 * Reads and writes a reflected field through static accessor methods generated in the declaring
 * class when the object calls for it, and otherwise through FieldAccessor2 directly.
 * findAccessMethod resolves the accessor by name and signature, and readValue and writeValue both
 * drop back to direct access when it cannot be found or invoked.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Field accessor that reads and writes the field value through generated
 * static accessor methods, falling back to direct field access.
 */
public class MethodFieldAccessor extends FieldAccessorBase {

  public MethodFieldAccessor(Field field) {
    super(field);
  }

  /**
   * True when the accessor path is not needed: the registry is in its initial state, _jr$iUpd() is
   * false, or both _jr$iCur() and _jr$iOrg() hold and the class name carries nothing that
   * stripMarker would remove.
   */
  private boolean isUpToDate(Reloadable o) {
    if (ReloadRegistry.isInitialState() || !o._jr$iUpd())
      return true;
    if (o._jr$iCur() && o._jr$iOrg()) {
      String name = o.getClass().getName();
      return name.equals(ReloadRegistry.stripMarker(name));
    }
    return false;
  }

  // Looks up the generated accessor method; private fields use the declaring
  // class as qualifier, all others Object.
  private Method findAccessMethod(boolean read) throws FieldAccessException {
    String name = FieldAccessRewriter.prefixName(field.getName(), read);
    Class clazz = field.getDeclaringClass();
    Class type = field.getType();
    Class qualifier =
        AccessFlags.isPrivate(field.getModifiers()) ? clazz : Object.class;
    try {
      return read ? clazz.getDeclaredMethod(name, qualifier) : clazz
          .getDeclaredMethod(name, qualifier, type);
    } catch (NoSuchMethodException ex) {
      throw new FieldAccessException("no method found for " + field
          + " in class: " + field.getDeclaringClass().getName());
    }
  }

  @Override
  protected void writeValue(Object obj, Class< ? > clazz, Object value)
      throws IllegalArgumentException, IllegalAccessException {
    // Only ReloadMarker objects use the setter, and not before a reload; the object is converted
    // to the declaring class so that it matches the setter's first parameter.
    if (!ReloadState.beforeReload() && obj instanceof ReloadMarker) {
      try {
        value = ObjectConverter.convertArgument(value, field.getType());
        obj = ObjectConverter.convertArgument(obj, field.getDeclaringClass());
        Method method = findAccessMethod(false);
        method.setAccessible(true);
        ReflectionForwarder.methodInvokeDirect(method, null, new Object[] {
            obj, value });
        return;
      } catch (FieldAccessException fe) {
        // A missing accessor is logged at info level and any other failure as an error; both fall
        // through to the direct write below.
        StateTransferConstants.log
            .info("failed finding field access method for " + field.getName()
                + " in class: " + field.getDeclaringClass().getName());
      } catch (Throwable t) {
        StateTransferConstants.log.error(
            "failed setting field value for field " + field.getName()
                + " in class: " + field.getDeclaringClass().getName(), t);
      }
    }
    FieldAccessor2.setValue(field, obj, value);
  }

  @Override
  protected Object readValue(Object obj) throws IllegalArgumentException {
    if (obj instanceof Reloadable && !isUpToDate((Reloadable)obj)) {
      try {
        Method method = findAccessMethod(true);
        method.setAccessible(true);
        return method.invoke(null, ObjectConverter.convertArgument(obj, field
            .getDeclaringClass()));
      } catch (Throwable t) {
        // Fall back to direct field access
      }
    }
    // When the declaring class is not a ReloadMarker type, a Reloadable is read through _jr$gFOr()
    // rather than through the object itself.
    if (!ReloadMarker.class.isAssignableFrom(field.getDeclaringClass())
        && obj instanceof Reloadable) {
      return FieldAccessor2.getValue(field, ((Reloadable)obj)._jr$gFOr());
    }
    return FieldAccessor2.getValue(field, obj);
  }
}
