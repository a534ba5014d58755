package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import com.talnolio.reload.ReloadModuleGroup;
import org.junit.Test;

/**
 * A public owner class in another package and loader is visible to the class being remapped.
 */
public class ConflictRemapperTest {

  @Test
  public void publicOwnerClassIsVisible() throws Exception {
    ReloadModuleGroup group = new ReloadModuleGroup(getClass().getClassLoader());
    ConflictRemapper remapper = new ConflictRemapper("a/Caller", new ClassInfo2("a/Caller", group.getFirstVersion()), null);
    ClassInfo2 owner = new ClassInfo2("b/Owner", null);
    owner.setVersion(Opcodes.V1_8);
    owner.setAccess(Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER);

    Method isVisibleFrom = ConflictRemapper.class.getDeclaredMethod("isVisibleFrom", ClassChange.class);
    isVisibleFrom.setAccessible(true);
    assertTrue((Boolean) isVisibleFrom.invoke(remapper, owner));
  }
}
