package com.talnolio;

import com.talnolio.javarebel.ChangeSet;
import com.talnolio.javarebel.MetaObjectFactory;
import com.talnolio.javarebel.Module;
import com.talnolio.javarebel.ModuleRegistry;

/**
 * Per-class state of the reloading core: the reloaded flag, the defining module, the origin class,
 * the change set and the meta object. Generated code calls isReloaded through CLASS_NAME.
 */
public class GetDefiningClass {

  public static final String CLASS_NAME = GetDefiningClass.class.getName().replace('.', '/');

  private static final class State {
    volatile boolean reloaded;
    volatile Module module;
    volatile Class<?> originClass;
    volatile ChangeSet changeSet;
    volatile MetaObjectFactory meta;
  }

  private static final ClassValue<State> STATES = new ClassValue<State>() {
    @Override
    protected State computeValue(Class<?> type) {
      return new State();
    }
  };

  public static boolean isReloaded(Class<?> clazz) {
    return STATES.get(clazz).reloaded;
  }

  public static void flipReloaded(Class<?> clazz) {
    State state = STATES.get(clazz);
    synchronized (state) {
      state.reloaded = !state.reloaded;
    }
  }

  /**
   * Looked up through ModuleRegistry and kept once found; null for classes without a module and
   * before boot.
   */
  public static Module getDefiningReloadModule(Class<?> clazz) {
    State state = STATES.get(clazz);
    Module module = state.module;
    if (module == null) {
      module = ModuleRegistry.getModuleFromClassInternal(clazz);
      if (module == null)
        return null;
      state.module = module;
    }
    return ModuleRegistry.unmaskNullModule(module);
  }

  public static Class<?> getOriginClass(Class<?> clazz) {
    return STATES.get(clazz).originClass;
  }

  public static void setOriginClass(Class<?> clazz, Class<?> origin) {
    STATES.get(clazz).originClass = origin;
  }

  public static ChangeSet getChangeSet(Class<?> clazz) {
    return STATES.get(clazz).changeSet;
  }

  public static void setChangeSet(Class<?> clazz, ChangeSet changeSet) {
    STATES.get(clazz).changeSet = changeSet;
  }

  public static void registerMeta(Class<?> clazz, MetaObjectFactory meta) {
    STATES.get(clazz).meta = meta;
  }
}
