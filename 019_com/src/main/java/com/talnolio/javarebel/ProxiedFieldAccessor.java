/*
 * Accessor for instance fields of reloadable objects that can read and write through static
 * accessor methods found by name instead of touching the field itself. Reads take that route only
 * when isUnchanged reports the target as changed. Writes take it whenever BeforeReload is false
 * and the target carries ReloadMarker. If the accessor route fails or does not apply, reads and
 * writes fall back to direct reflective access through FieldAccessor2.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProxiedFieldAccessor extends AbstractFieldAccessor {

  public ProxiedFieldAccessor(Field f) { super(f); }

  /**
   * Returns true before any reload, or when _jr$iUpd is false. Returns false when either _jr$iCur
   * or _jr$iOrg is false. Otherwise it returns true only if stripping the marker leaves the
   * runtime class name unchanged.
   */
  private boolean isUnchanged(Reloadable target) {
    if (ReloadRegistry.isInitialState() || !target._jr$iUpd()) return true;
    if (!target._jr$iCur() || !target._jr$iOrg()) return false;
    String runtimeName = target.getClass().getName();
    String initialName = ReloadRegistry.stripMarker(runtimeName);
    return runtimeName.equals(initialName);
  }

  private Method findAccessor(Object target, boolean isGetter) throws MethodLookupException{
    // The declaring class is searched first for (Object) or (Object, fieldType). If that fails,
    // each class from the target's class up to, but not including, the declaring class is searched
    // for the same signature with an extra trailing Class parameter. Example: with C extends B
    // extends A, where A declares the field, the search pushes C then B and tries B first.
    String methodName = StaticAccessRewriter.accessorName(field.getName(), isGetter);
    Class<?> declaringClass = field.getDeclaringClass();
    Class<?> fieldType = field.getType();
    try {
      return isGetter ? declaringClass.getDeclaredMethod(methodName, new Class[] { Object.class })
          : declaringClass.getDeclaredMethod(methodName, new Class[] { Object.class, fieldType });
    } catch (NoSuchMethodException first) {
      // search the classes between the target's class and the declaring class, nearest to the declaring class first
      ClassStack stack = new ClassStack();
      Class<?> current = target.getClass();
      do {
        stack.push(current);
        // The walk stops at the declaring class or after Object. If the declaring class is not an
        // ancestor of the target's class, every superclass gets pushed.
        current = current.getSuperclass();
      } while (current != null && current != declaringClass);
      while (!stack.isEmpty()) {
        try {
          Class<?> clazz = (Class<?>) stack.pop();
          return isGetter ? clazz.getDeclaredMethod(methodName, new Class[] { Object.class, Class.class })
              : clazz.getDeclaredMethod(methodName, new Class[] { Object.class, fieldType, Class.class });
        } catch (NoSuchMethodException e) {
        }
      }
      throw new MethodLookupException("no method found for " + field + " in class: " + field.getDeclaringClass().getName());
    }
  }

  @Override
  protected void setValue(Object target, Class<?> c, Object value) throws IllegalArgumentException, IllegalAccessException {
    if (!ReloadComparator.BeforeReload && target instanceof ReloadMarker) try {
      value = ObjectConverter.convertArgument(value, field.getType());
      target = ObjectConverter.convertArgument(target, field.getDeclaringClass());
      Method method = findAccessor(target, false);
      // setAccessible lets the call succeed whatever the accessor's access modifier is.
      method.setAccessible(true);
      // The accessor is static, so the receiver is null and the target is the first argument. Any
      // failure is logged and control continues to the direct write below.
      ReflectionForwarder.methodInvokeDirect(method, null, new Object[] { target, value });
      return;
    } catch (MethodLookupException w) {
      RebelLogger.getInstance("Core").error("failed finding field access method for " + field.getName() + " in class: " + field.getDeclaringClass().getName(), w);
    } catch (Throwable e) {
      RebelLogger.getInstance("Core").error("failed setting field value for field " + field.getName() + " in class: " + field.getDeclaringClass().getName(), e);
    }
    // This direct write runs when the accessor route was not taken or failed. The value is
    // converted only if the route was entered.
    FieldAccessor2.setValue(field, target, value);
  }

  @Override
  protected Object getValue(Object target) throws IllegalArgumentException {
    if (target instanceof Reloadable && !isUnchanged((Reloadable) target)) try {
      Method method = findAccessor(target, true);
      method.setAccessible(true);
      // Any exception is dropped silently, and the read falls back to direct access below.
      return method.invoke(null, new Object[] { ObjectConverter.convertArgument(target, field.getDeclaringClass()) });
    } catch (Throwable e) {
    }
    // If the declaring class is not a ReloadMarker type but the target is Reloadable, the field is
    // read from the object returned by _jr$gFOr rather than from the target itself.
    if (!ReloadMarker.class.isAssignableFrom(field.getDeclaringClass()) && target instanceof Reloadable)
      return FieldAccessor2.getValue(field, ((Reloadable) target)._jr$gFOr());
    return FieldAccessor2.getValue(field, target);
  }

}
