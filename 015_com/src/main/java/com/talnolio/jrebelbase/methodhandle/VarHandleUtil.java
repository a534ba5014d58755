/*
 * Ties VarHandles to fields of reloadable classes. Registration stores the owner, name, field type
 * and static flag on a handle, but only when the declaring class has a reloader. pickTarget and
 * updateStaticReceiverType re-look-up the field on the current class version once the handle's
 * class is stale; for instance fields the new handle takes over the offset through transferOffset.
 * fixChangedFieldModifiers reports a reloaded field's current modifiers.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.ClassDescriptor;
import com.talnolio.javarebel.ClassInfoRegistry;
import com.talnolio.javarebel.FieldDescriptor;
import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.facade.Forwarder;
import com.talnolio.jrebelbase.facade.VarHandleLookup;
import com.talnolio.jrebelbase.util.FieldRedirector;
import com.talnolio.reload.ReloaderRegistry;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Methods used explicitly by the VarHandle agent.
 */
public class VarHandleUtil {

  private static final Logger logger = LoggerFactory.getLogger("VarHandle");

  /**
   * Set while updateVarHandle runs lookups, so that registerVarHandle skips the handles those
   * lookups create; the finally always removes it.
   */
  private static final ThreadLocal<Boolean> updating = new ThreadLocal<>();

  /**
   * A bit outside Modifier.fieldModifiers, used to flag modifiers that were changed here.
   */
  private static final int CHANGED_MODIFIER = 0x00200000;

  /**
   * Static fields are redirected through FieldRedirector; instance fields are returned unchanged.
   */
  public static Field fixFieldSource(Field f) {
    return Modifier.isStatic(f.getModifiers()) ? FieldRedirector.redirectField(f) : f;
  }

  /**
   * Associate VarHandle -> field.
   */
  public static void registerVarHandle(VarHandle varHandle, Class<?> declaringClass, String name, Class<?> fieldType, boolean isStatic) {
    if (ReloaderRegistry.getReloader(declaringClass) != null && !Boolean.TRUE.equals(updating.get())) {
      ((VarHandleAccess) varHandle).setVarHandleInfo(new VarHandleInfo(declaringClass, name, fieldType, isStatic));
    }
  }

  public static void registerVarHandleReflect(VarHandle varHandle, Field field) {
    Class<?> declaringClass = field.getDeclaringClass();
    if (ReloaderRegistry.getReloader(declaringClass) != null) {
      ((VarHandleAccess) varHandle).setVarHandleInfo(new VarHandleInfo(declaringClass, field.getName(), field.getType(), Modifier.isStatic(field.getModifiers())));
    }
  }

  /**
   * ownerClass is switched to the current version first, so the lookups and the log lines use the
   * reloaded class.
   */
  private static void updateVarHandle(VarHandle varHandle, VarHandleInfo varHandleInfo, Class<?> ownerClass) {
    updating.set(Boolean.TRUE);
    try {
      ownerClass = ReloadVersions.getCurrentClass(ownerClass);
      if (varHandleInfo.isStatic()) {
        // The static case initializes the current class before its field is looked up, then
        // refreshes the stored field type.
        Forwarder.ensureInitialized(ownerClass);
        VarHandleLookup.findStaticVarHandle(LookupFactory.getLookup(ownerClass), ownerClass, varHandleInfo.getFieldName(), varHandleInfo.getFieldType());
        // update the field type reference
        varHandleInfo.resolveFieldType(ownerClass);
      } else {
        Class<?> fieldType = varHandleInfo.resolveFieldType(ownerClass);
        VarHandle newHandle = LookupFactory.getLookup(ownerClass).findVarHandle(ownerClass, varHandleInfo.getFieldName(), fieldType);
        ((VarHandleAccess) newHandle).transferOffset(varHandle);
      }
      logger.info("Updated VarHandle for {}.{}", MiscUtil.identityToString(ownerClass), varHandleInfo.getFieldName());
    } catch (NoSuchFieldException e) {
      // We're unable to update the VarHandle, throw an error.
      logger.warn("Field removed, updating VarHandle for {}.{} failed with: {}", MiscUtil.identityToString(ownerClass), varHandleInfo.getFieldName(), e.getMessage(), e);
      // A field that no longer exists is rethrown as NoSuchFieldError; any other failure is only
      // logged, and the handle is left unchanged.
      throw new NoSuchFieldError(e.getMessage());
    } catch (Exception e) {
      logger.error("Updating VarHandle for {}.{} failed with: {}", MiscUtil.identityToString(ownerClass), varHandleInfo.getFieldName(), e.getMessage(), e);
    } finally {
      updating.remove();
    }
  }

  /**
   * Replace declaration class of the static VarHandle.
   */
  public static void updateStaticReceiverType(VarHandle varHandle) {
    VarHandleInfo varHandleInfo = ((VarHandleAccess) varHandle).getVarHandleInfo();
    // Handles without info, or with an owner that is still current, are left as they are.
    if (varHandleInfo != null && !ReloadVersions.isCurrentClass(varHandleInfo.getOwnerClass())) {
      updateVarHandle(varHandle, varHandleInfo, varHandleInfo.getOwnerClass());
    }
  }

  /**
   * Returns the object the access acts on. With handle info, the target is resolved through it.
   * Without info, the target must be VersionedObject, or the cast throws ClassCastException.
   */
  public static Object pickTarget(VarHandle varHandle, Object target) {
    VarHandleInfo varHandleInfo;
    if ((varHandleInfo = ((VarHandleAccess) varHandle).getVarHandleInfo()) != null) {
      // Whether the handle is stale is judged by its receiver type, but the update uses the owner
      // class stored in the info.
      if (!ReloadVersions.isCurrentClass(((VarHandleAccess) varHandle).getReceiverType())) {
        updateVarHandle(varHandle, varHandleInfo, varHandleInfo.getOwnerClass());
      }
      return varHandleInfo.resolveTarget(target);
    } else {
      // Standard fields
      return ((VersionedObject) target)._jr$gFOr();
    }
  }

  public static int fixChangedFieldModifiers(int origModifiers, Class<?> declaringClass, String name, Class<?> fieldType) {
    if (!VmAccess.isReloaded(declaringClass)) {
      return origModifiers;
    }
    ClassDescriptor cd = ClassInfoRegistry.forClass(ReloadVersions.getCurrentClass(declaringClass)).getClassDescriptor();
    // The descriptor must match the current class: a primitive field uses its primitive
    // descriptor, and a reference field uses the origin class of its type.
    String fieldDesc = fieldType.isPrimitive() ? PrimitiveType.forClass(fieldType).descriptor : TypeDescriptor.descriptorOf(ReloadVersions.getOriginClass(fieldType));
    FieldDescriptor fieldInfo = Modifier.isStatic(origModifiers) ? cd.findStaticField(name, fieldDesc) : cd.findField(name, fieldDesc);
    boolean wasFinal = (origModifiers & Modifier.FINAL) != 0;
    if (fieldInfo != null) {
      // The field modifier bits are replaced by those of the current field, and other bits are
      // kept. Example: PRIVATE (0x2) becoming PRIVATE|FINAL gives 0x12, and the final check below
      // then adds CHANGED_MODIFIER, giving 0x00200012.
      origModifiers &= ~Modifier.fieldModifiers();
      origModifiers |= fieldInfo.access & Modifier.fieldModifiers();
    }
    if (!wasFinal && (origModifiers & Modifier.FINAL) != 0) {
      // Mark modifiers as changed by ourselves (e.g. field became final).
      origModifiers |= CHANGED_MODIFIER;
    }
    return origModifiers;
  }

  /**
   * True only for a VersionedObject whose _jr$iUpd() returns true.
   */
  public static boolean canBeReloaded(Object o) {
    return o instanceof VersionedObject && ((VersionedObject) o)._jr$iUpd();
  }
}
