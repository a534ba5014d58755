/*
 * Maps reflective fields and field method handles of reloadable classes to the class version that
 * declares the field. redirectField returns fields of unmanaged, root-module, companion or
 * filtered classes unchanged. Otherwise it finds the owning class and looks the field up there
 * with the same accessibility. findOwnerClass picks the change record with FieldOwnerFinder.
 * resolveOwnerClass then walks module versions from the first through each child and resolves cl
 * in the first version whose field table has the field. createFieldHandle builds handles for plain
 * and reloaded classes through a caller-supplied HandleFactory.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.AccessFlags;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.javarebel.CompanionClassLoader;
import com.talnolio.javarebel.ClassFilterRegistry;
import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.HiddenClassHandler;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;
import com.talnolio.jrebelbase.reflection.ReflectionLog;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.ClassVersions;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Redirects field access to the class where this field is declared in.
 */
public class FieldRedirector {

  public static Field redirectField(Field field) {
    Class cl = field.getDeclaringClass();

    MarkerContext ml = ReloadSupport.getModule(cl);

    // A class with no reload module, a class in the root module, or a companion class keeps its
    // field as is.
    if (ml == null || ml.isRoot() || CompanionClassLoader.isCompanionClass(cl)) {
      return field;
    }

    // A class filter registered for the origin class also opts out of redirection.
    if (ClassFilterRegistry.findFilterForClass(VersionFacade.getOriginClass(cl)) != null) {
      return field;
    }

    try {
      Class type = field.getType();
      String name = field.getName();

      Class targetClass;
      // A static final long serialVersionUID carrying access flag 0x1000 skips the owner search.
      // It is read from the class that the module's loader loads under the original name.
      if ("serialVersionUID".equals(name) && long.class.equals(type)
          && Modifier.isFinal(field.getModifiers())
          && Modifier.isStatic(field.getModifiers())
          && AccessFlags.hasFlag(field.getModifiers(), 0x1000)) {
        targetClass = ml.getLoader().loadClass(ReloadSupport.getOriginalName(cl));
      } else {
        targetClass = findOwnerClass(cl, name, type);
      }

      // No owner, or an owner that is the field's own class, means nothing to redirect.
      if (targetClass == null || targetClass == cl) {
        return field;
      }

      // The redirected field is looked up with the same accessible flag as the original.
      boolean accessible = isAccessible(field);

      return SecureReflection.lookupField(accessible, targetClass, name);
    } catch (Exception e) {
      // Any failure is logged to the console and the caller gets back the field it passed in.
      ReflectionLog.log.errorToConsole(e);

      return field; // fall back to unchanged field
    }
  }

  private static boolean isAccessible(AccessibleObject ao) {
    return ao.isAccessible();
  }

  public static Class<?> findOwnerClass(Class<?> cl, String fieldName, Class<?> fieldType) {
    // Hidden classes map straight to their origin class without an owner search.
    if (HiddenClassHandler.isHiddenClass(cl)) {
      return VersionFacade.getOriginClass(cl);
    }
    ClassChange owner = new FieldOwnerFinder(fieldName, fieldType).findOwner(cl);
    // No declaring record, including the case where a loaded interface holds the field as static,
    // resolves to the current version of cl.
    if (owner == null) {
      return VersionFacade.getCurrentClass(cl);
    } else {
      return resolveOwnerClass(owner, cl, fieldName, fieldType);
    }
  }

  private static Class<?> resolveOwnerClass(ClassChange owner, Class<?> cl, String fieldName, Class<?> fieldType) {
    ReloadModuleGroup lm = owner.getOwner().getLoader();
    // An int field, for example, uses the primitive type's description, while an object field uses
    // the descriptor of its type's origin class.
    String fieldDesc = fieldType.isPrimitive() ? PrimitiveType.fromClass(fieldType).description :
                                                 TypeDescriptor.getDescriptor(VersionFacade.getOriginClass(fieldType));
    // A hidden class that owns the field itself is looked up through its class meta in each version
    if (HiddenClassHandler.isHiddenClass(cl) && ClassChange.getClassInfo(cl) == owner) {
      // For each version, the hidden class is resolved and its class meta supplies that version's
      // change record. Versions without a record are skipped.
      for (MarkerContext ml = lm.getFirstVersion(); ml != null; ml = ml.getChild()) {
        ClassChange reloadFi = ClassMeta.asReloadable(ml.resolveClass(cl)).getClassInfo();
        if (reloadFi == null) {
          continue;
        }

        if (reloadFi.getFields().findMethod(fieldName, fieldDesc) != null) {
          return reloadFi.getOwner().resolveClass(cl);
        }
      }
    } else {
      // Normal, non-hidden class flow
      for (MarkerContext ml = lm.getFirstVersion(); ml != null; ml = ml.getChild()) {
        // Looks up the owner's record in each version by its version-mangled name; the first
        // version whose fields contain the field wins.
        ClassChange ownerFi = lm.getClassInfo(ml.mangleName(owner.getName()));
        if (ownerFi == null) {
          continue;
        }

        if (ownerFi.getFields().findMethod(fieldName, fieldDesc) != null) {
          return ownerFi.getOwner().resolveClass(cl);
        }
      }
    }
    // Reached only when no version in the chain declares the field.
    throw new IllegalStateException("Should not be possible here: " + cl.getName() + "." + fieldName + " not found");
  }

  public static ClassChange findOwnerField(Class<?> clazz, String fieldName, Class<?> fieldType) {
    return new FieldOwnerFinder(fieldName, fieldType).findOwner(clazz);
  }

  public static <H> H createFieldHandle(HandleFactory<H> handleFactory, MethodHandles.Lookup lookup, Class<?> klass, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
    Class<?> currentClass = VersionFacade.getCurrentClass(klass);
    Class<?> originClass = VersionFacade.getOriginClass(klass);
    Class<?> originFieldType = VersionFacade.getOriginClass(type);

    // If this is just a normal class
    if (currentClass == originClass) {
      return handleFactory.createHandle(lookup, currentClass, name, originFieldType);
    }
    // The remaining paths need a lookup with full access to the reloaded classes.
    lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
    ClassChange owner = findOwnerField(currentClass, name, originFieldType);
    // No declaring record, or one in the root module, also gets a direct handle on the current
    // class.
    if (owner == null || owner.getOwner().isRoot()) {
      return handleFactory.createHandle(lookup, currentClass, name, originFieldType);
    }

    ClassVersions versions = ClassVersions.resolve(currentClass, owner);
    if (versions == null) {
      throw new IllegalStateException("no change set for class " + owner.getName());
    }

    // Make sure that user supplied type info is correct
    handleFactory.createHandle(lookup, currentClass, name, versions.getReloadedClass(type));

    Class<?> newOwner = resolveOwnerClass(owner, currentClass, name, originFieldType);
    // The requested type is converted relative to the new owner so the handle's type fits that
    // version.
    Class<?> type2 = ValueConverter.convertClass(type, newOwner);

    // On IBM or OpenJ9 VMs, or before Java 9, the caller's lookup is replaced by one made for the
    // new owner class.
    if (EnvironmentCheck.isIbmOrOpenJ9() || !EnvironmentUtil.hasJava9()) {
      lookup = LookupFactory.forClass(newOwner);
    }
    return handleFactory.createHandle(lookup, newOwner, name, type2);
  }
}
