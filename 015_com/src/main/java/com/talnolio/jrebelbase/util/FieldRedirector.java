/*
 * Redirects field access from a class to the version that currently declares the field after
 * classes are reloaded. redirectField maps a reflective Field, and createRedirectedHandle builds
 * handles through a caller-supplied HandleFactory. Both use FieldOwnerResolver to find the
 * declaring class and resolveOwnerClass to pick, along the owner's loader chain, the loader whose
 * class info has the field. In redirectField, every fallback returns the original field, and an
 * exception is logged before the original field is returned.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.ClassInfo;
import com.talnolio.javarebel.FieldTable;
import com.talnolio.javarebel.JvmInfo;
import com.talnolio.javarebel.ModifierUtil;
import com.talnolio.javarebel.ModuleInfo;
import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.javarebel.RedirectExclusions;
import com.talnolio.javarebel.ReflectionFields;
import com.talnolio.javarebel.TypeDescriptors;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.facade.HiddenClassBridge;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.methodhandle.CallSiteMutator;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;
import com.talnolio.jrebelbase.reflection.ReflectionLog;
import com.talnolio.reload.ChangeSet;
import com.talnolio.reload.LoaderChain;
import com.talnolio.reload.LoaderInfo;
import com.talnolio.reload.LoaderRegistry;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class FieldRedirector {

  /**
   * Returns the field as declared by the class that currently owns it.
   */
  public static Field redirectField(Field in) {

    // Who owns it.
    Class c = in.getDeclaringClass();

    LoaderInfo rc = LoaderRegistry.forClass(c);
    if (rc == null || rc.isDisabled() || RedirectExclusions.isExcluded(c)) {
      return in;
    }

    // Fields of module classes are not redirected.
    Class oc = ReloadVersions.getOriginClass(c);
    if (ModuleInfo.of(oc) != null) {
      return in;
    }

    // Redirect field lookup.
    try {
      Class fieldType = in.getType();
      String fieldName = in.getName();

      Class<?> ownerClass;
      if ("serialVersionUID".equals(fieldName) && 
          long.class.equals(fieldType) && 
          Modifier.isFinal(in.getModifiers()) && 
          Modifier.isStatic(in.getModifiers()) && 
          ModifierUtil.isGenerated(in.getModifiers())) {
        // serialVersionUID is always read from the current class.
        ownerClass = rc.getChain().findCurrentClass(LoaderRegistry.keyOf(c));
      } else {
        ownerClass = resolveFieldOwner(c, fieldName, fieldType);
      }
      
      // Null, or the same class, means no other version owns the field, so the original Field is
      // returned and no new lookup is made.
      if (ownerClass == null || ownerClass == c) {
        return in;
      }

      // Passes the original field's accessible flag along with the owner and the field name when
      // fetching the redirected field.
      return ReflectionFields.getField(isObjectAccessible(in), ownerClass, fieldName);
    } catch (Exception e) {
      ReflectionLog.log.errorToConsole(e);
    }
    return in;
  }

  private static boolean isObjectAccessible(AccessibleObject in) {
    return in.isAccessible();
  }

  /**
   * Returns the class to read the field from: the origin class for hidden classes, the current
   * version when no owner is found, and otherwise the loader-specific class chosen by
   * resolveOwnerClass.
   */
  public static Class<?> resolveFieldOwner(Class<?> owner, String fieldName, Class<?> fieldType) {
    // Hidden classes resolve to their origin class.
    if (HiddenClassBridge.isHiddenClass(owner)) {
      return ReloadVersions.getOriginClass(owner);
    }

    FieldOwnerResolver resolver = new FieldOwnerResolver(fieldName, fieldType);
    ClassInfo fieldOwner = resolver.findOwner(owner);
    if (fieldOwner == null) {
      return ReloadVersions.getCurrentClass(owner); // No owner found for the field.
    } else {
      return resolveOwnerClass(fieldOwner, owner, fieldName, fieldType);
    }
  }
  
  /**
   * Walks the owner's loader chain from first to last. For the first loader whose class info
   * declares the field by name and descriptor, it returns that loader's mapping of owner. The
   * descriptor comes from the primitive table or from the field type's origin class, matching how
   * FieldOwnerResolver compares fields. Reaching the end of the chain without a match throws
   * IllegalStateException.
   */
  private static Class<?> resolveOwnerClass(ClassInfo fieldOwner, Class<?> owner, String fieldName, Class<?> fieldType) {
    LoaderChain changeSet = fieldOwner.getLoader().getChain();
    
    String fieldTypeAsm = fieldType.isPrimitive()
    ? PrimitiveType.of(fieldType).descriptor
    : TypeDescriptors.descriptorOf(ReloadVersions.getOriginClass(fieldType));
    
    // For a hidden class that is itself the field owner, each loader maps the class, and its field
    // metadata supplies the class info; other owners are looked up in the chain by name.
    if (HiddenClassBridge.isHiddenClass(owner) && ClassInfo.forClass(owner) == fieldOwner) {
      // Hidden class: match the field against the class info of each mapped class.
      LoaderInfo rc = changeSet.first();
      while (rc != null) {
        ClassInfo next = ClassMeta.fieldMetaOf(rc.mapClass(owner)).getClassInfo();
        if (next != null) {
          FieldTable typeInfo = next.getFields();
          if (typeInfo.findField(fieldName, fieldTypeAsm) != null) {
            return next.getLoader().mapClass(owner);
          }
        }
        rc = rc.next();
      }
    } else {
      // Search each loader of the chain for a class that declares the field by type signature.
      LoaderInfo rc = changeSet.first();
      while (rc != null) {
        ClassInfo next = changeSet.findClassInfo(rc.keyFor(fieldOwner.getName()));
        if (next != null) {
          FieldTable typeInfo = next.getFields();
          if (typeInfo.findField(fieldName, fieldTypeAsm) != null) {
            return next.getLoader().mapClass(owner);
          }
        }
        rc = rc.next();
      }
    }
    throw new IllegalStateException("Should not be possible here: " + owner.getName() + "." + fieldName + " not found");
  }

  public static ClassInfo findFieldOwner(Class<?> owner, String fieldName, Class<?> fieldType) {
    FieldOwnerResolver resolver = new FieldOwnerResolver(fieldName, fieldType);
    return resolver.findOwner(owner);
  }

  /**
   * When the current and origin versions are the same class, the handle is made directly.
   * Otherwise the lookup is mutated and the owner is found, and the handle targets the resolved
   * owner with the field type converted for it. If no owner is found or its loader is disabled,
   * the handle is made on the current owner with the origin type.
   */
  public static <H> H createRedirectedHandle(HandleFactory<H> factory, MethodHandles.Lookup caller, Class<?> owner, String fieldName, Class<?> fieldType)
      throws NoSuchFieldException, IllegalAccessException {
    Class currentOwner = ReloadVersions.getCurrentClass(owner);
    Class originOwner = ReloadVersions.getOriginClass(owner);
    Class originType = ReloadVersions.getOriginClass(fieldType);
    if (currentOwner == originOwner) {
      return factory.createHandle(caller, currentOwner, fieldName, originType);
    }
    caller = CallSiteMutator.mutateLookup(caller);

    ClassInfo fieldOwner = findFieldOwner(currentOwner, fieldName, originType);
    if (fieldOwner != null && !fieldOwner.getLoader().isDisabled()) {
      ChangeSet changeSet = ChangeSet.of(currentOwner, fieldOwner);
      if (changeSet == null) { throw new IllegalStateException("no change set for class " + fieldOwner.getName()); }
      Class<?> targetOwner;
      Class<?> targetType;
      // Handle for the current owner is created but not used.
      factory.createHandle(caller, currentOwner, fieldName, changeSet.mapType(fieldType));
      targetOwner = resolveOwnerClass(fieldOwner, currentOwner, fieldName, originType);
      targetType = ValueConverter.convertClass(fieldType, targetOwner);
      
      if (JvmInfo.isIbmJvm() || !EnvironmentUtil.hasJava9()) {
        // Use the target owner's lookup.
        caller = LookupFactory.getLookup(targetOwner);
      }
      
      return factory.createHandle(caller, targetOwner, fieldName, targetType);
    }
    return factory.createHandle(caller, currentOwner, fieldName, originType);
  }
}
