/*
 * Accessor for static fields of reloadable classes. Before each read or write it re-resolves the
 * field to the class version that now holds the member. Reads come from the parent class, which
 * calls this class's refreshField. Writes refresh the field, convert the value to the field's
 * current type and store it with no target instance.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

public class ClassAwareFieldAccessor extends RefreshingFieldAccessor {

  public ClassAwareFieldAccessor(Field f) { super(f); }

  @Override
  protected void refreshField() {
    // Nothing to relocate before the first reload, for classes with no defining module, or for
    // classes a ClassDefiner3 handler matches.
    if (ReloadRegistry.isInitialState())
      return;
    Class<?> cl = field.getDeclaringClass();
    ReloadModule module = ReloadRegistry.getDefiningModule(cl);
    if (module == null)
      return;
    if (ClassDefiner3.getHandlerForClass(cl) != null)
      return;
    // Non-final fields and reference-typed fields are looked up in the module group's class
    // bindings. Final primitive fields fall back to the parent's lookup of the same name on the
    // current class.
    if (!AccessFlags.isFinal(field.getModifiers()) || !field.getType().isPrimitive()) {
      // look the member up in the group's class bindings and switch to the class that holds it
      ReloadModuleGroup group = module.getGroup();
      String memberName = field.getName();
      // A primitive type is keyed by its wrapper's typeName; a reference type is keyed by the
      // descriptor of its class name, with the marker stripped and dots replaced by slashes.
      String memberType = field.getType().isPrimitive() ? PrimitiveWrapper.fromClass(field.getType()).typeName : TypeDescriptor.of(ReloadRegistry.stripMarkerFromClass(field.getType())
          .replace('.', '/')).toDescriptor();
      String binaryName = ReloadRegistry.stripMarker(cl.getName());
      // Modules are tried in the group's order, and the first binding that holds the static member
      // wins. After a match the method returns even if loading failed, since that error is only
      // logged. If no module matches, the field is left as it was.
      for (ReloadModule candidate : group.getModules()) {
        String className = candidate.getVersionedName(binaryName);
        MemberTable memberTable = group.getClassBinding(className);
        if (memberTable != null) {
          MemberInfo entry = memberTable.findStaticMember(memberName, memberType);
          if (entry != null) {
            try {
              Class<?> updatedClass = candidate.loadClass(className);
              boolean wasAccessible = field.isAccessible();
              field = updatedClass.getDeclaredField(entry.memberName);
              // A freshly fetched Field starts with access checks enabled, so the old
              // accessibility flag is copied over.
              if (wasAccessible) field.setAccessible(true);
            } catch (Exception e) {
              RebelLogger.getInstance("Core").errorEcho(e);
            }
            return;
          }
        }
      }
      return;
    }
    super.refreshField();
  }

  @Override
  protected void setValue(Object target, Class<?> c, Object value) throws IllegalArgumentException, IllegalAccessException {
    if (AccessFlags.isFinal(field.getModifiers())) {
      super.setValue(target, c, value);
    }
    refreshField();
    // Conversion happens after the refresh, so the value matches the type of the field that will
    // actually be written. The null target reflects that the field is static.
    Object converted = ObjectConverter.convertArgument(value, field.getType());
    FieldAccessor2.setValue(field, null, converted);
  }

}
