/*
 * Keeps the wrapped Field pointing at the matching static field in whichever module of its reload
 * group declares it. converter runs before every inherited read and every non-final write, so each
 * access follows the latest redefinition. Writes pass null as the target object.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * Reflective field accessor, that constantly checks where and how to access
 * fields.
 * 
 */
public class RefreshingFieldAccessor extends ReadOnlyFieldAccessor {

  public RefreshingFieldAccessor(Field field) {
    super(field);
  }

  @Override
  protected void converter() {
    // Nothing is refreshed in the initial state, for classes without a defining module, or for
    // classes a plugin handles.
    if (ReloadRegistry.isInitialState()) {
      return;
    }
    Class declared = field.getDeclaringClass();
    Module module = ReloadRegistry.getDefiningModule(declared);
    if (module == null) {
      return;
    }
    if (PluginRegistry.findForClass(declared) != null) {
      return;
    }
    // Final primitive fields are only refreshed to the current class version
    if (AccessFlags.isFinal(field.getModifiers())
        && field.getType().isPrimitive()) {
      super.converter();
      return;
    }
    ReloadModuleGroup group = module.getContainer();
    String name = field.getName();
    // The descriptor is built to match FieldInfo entries: primitive descriptions for primitives,
    // otherwise an object descriptor built from the original type name in slash form.
    String desc =
        field.getType().isPrimitive() ? PrimitiveType.fromClass(field.getType()).description
            : TypeDescriptor.getObjectType(
                ReloadRegistry.getOriginalName(field.getType()).replace('.',
                    '/')).getDescriptor();
    String simple = ReloadRegistry.stripMarker(declared.getName());
    for (Module other : group.getModules()) {
      String targetClass = other.mangleName(simple);
      ClassInfo info = group.getSourceForName(targetClass);
      if (info != null) {
        FieldInfo found = info.findField(name, desc);
        if (found != null) {
          try {
            Class introduced = other.loadFromLoader(targetClass);
            boolean restore = field.isAccessible();
            field = introduced.getDeclaredField(found.getName());
            if (restore)
              field.setAccessible(true);
          } catch (Exception ex) {
            CoreLogger.getInstance("Core").errorEcho(ex);
          }
          // Only the first module whose class declares the field is used, and on a load error the
          // field is left as it was.
          break;
        }
      }
    }
  }

  @Override
  protected void writeValue(Object obj, Class< ? > clazz, Object value)
      throws IllegalArgumentException, IllegalAccessException {
    // Final fields go to the inherited writeValue, which throws IllegalAccessException, so nothing
    // below runs for them.
    if (AccessFlags.isFinal(field.getModifiers())) {
      super.writeValue(obj, clazz, value);
    }
    // Convert to current class reflection
    converter();
    value = ObjectConverter.convertArgument(value, field.getType());
    // Static fields are not object dependent anyways
    FieldAccessor2.setValue(field, null, value);
  }
}
