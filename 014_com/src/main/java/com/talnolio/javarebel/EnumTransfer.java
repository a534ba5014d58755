/*
 * Carries state from the previous version of a reloaded enum over to its new version.
 * clInitEnumTransfer pairs old and new constants by name(), shares each pair's instance state and
 * registers both. It then sets the static final MIN_VALUE and MAX_VALUE fields of a counterpart
 * class, found by findEnumCounterpart, to the first and last new constants.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Transfers the state of live enum constants between a reloaded enum class and its previous version.
 */
public class EnumTransfer {

  private static final CoreLogger logger = StateTransferConstants.log;

  /**
   * Returns quietly when c has no defining module, that module has no parent, or the parent cannot
   * map c; later failures are only logged.
   */
  public static void clInitEnumTransfer(Class<?> c) {
    {
      Module parentModule = ReloadRegistry.getDefiningModule(c);
      if (parentModule == null) return;
      Module childModule = parentModule.getParent();
      if (childModule == null) return;

      Class<?> mappedClass = childModule.mapClass(c);
      if(mappedClass == null) return;

      try {
        Method mParent = c.getMethod("values");
        mParent.setAccessible(true);

        Method mChild = mappedClass.getMethod("values");
        mChild.setAccessible(true);

        Enum[] enumsNew = (Enum[]) mParent.invoke(null);
        Enum[] enumsOld = (Enum[]) mChild.invoke(null);

        // Keyed by name, so a constant added in the new version finds no partner and receives no
        // state and no registration.
        Map<String, Enum> oldByName = new DefaultHashMap<String, Enum>();
        for (Enum oldValue : enumsOld) {
          oldByName.put(oldValue.name(), oldValue);
        }

        for (Enum newValue : enumsNew) {
          Enum oldValue = oldByName.get(newValue.name());

          if (oldValue != null) {
            if (!newValue.name().equals(oldValue.name())) {
              continue;
            }
            // transfer alive references
            Reloadable newComponent = (Reloadable) (Object) newValue;
            Reloadable oldComponent = (Reloadable) (Object) oldValue;
            // _jr$gShr runs on the old constant before its state is shared, and _jr$init runs on
            // the new one only after sharing.
            oldComponent._jr$gShr();
            InstanceState.share(oldComponent, newComponent);

            newComponent._jr$init();
            childModule.register(oldComponent);
            parentModule.register(newComponent);
          }
        }


        if (enumsNew.length > 0){

          Class proxyClass = findEnumCounterpart(c);
          if (proxyClass != null && proxyClass != c){
            try {
              // Both fields share one try, so a missing MIN_VALUE also skips MAX_VALUE; each is
              // set only when it is static, final, not an enum constant and of the counterpart's
              // own type.
              Field min = proxyClass.getDeclaredField("MIN_VALUE");
              if (!min.isEnumConstant() && Modifier.isFinal(min.getModifiers()) && Modifier.isStatic(min.getModifiers()) && min.getType() == proxyClass) {
              Object convertedMin = ObjectConverter.convertArgument(enumsNew[0], proxyClass);
              FieldAccessor2.setValue(min, null, convertedMin);
              }
              Field max = proxyClass.getDeclaredField("MAX_VALUE");
              if (!max.isEnumConstant() && Modifier.isFinal(max.getModifiers()) && Modifier.isStatic(max.getModifiers()) && max.getType() == proxyClass) {
              Object convertedMax = ObjectConverter.convertArgument(enumsNew[enumsNew.length-1], proxyClass);
              FieldAccessor2.setValue(max, null, convertedMax);
              }
            } catch (NoSuchFieldException e) {
              //NOP
            }
          }

        }


      } catch (Exception e) {
        logger.errorEcho(e);
      }
    }
  }


  /**
   * Expects clazz to have a defining module; returns the first class that any module of the group
   * has cached under its mangled form of the marker-stripped name, which may be clazz itself.
   */
  private static final Class<?> findEnumCounterpart(Class<?> clazz) {
    ReloadModuleGroup group;
    {
      Module m = ReloadRegistry.getDefiningModule(clazz);
      group = m.getContainer();
    }
    String className = ReloadRegistry.stripMarker(clazz.getName());

    for (Module m : group.getModules()) {
      Class<?> proxyClass = m.getCachedClass(m.mangleName(className));
      if (proxyClass != null) {
        return proxyClass;
      }
    }
    return null;
  }

}
