package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import com.talnolio.jrebelbase.facade.Forward;
import com.talnolio.jrebelbase.facade.MemberFilter;
import java.lang.reflect.Method;
import org.junit.Test;
import org.objectweb.asm.Type;

/**
 * The rewritten JDK classes call the facades by the descriptors the emitters name; a descriptor
 * that the facade does not declare ends the VM's boot with NoSuchMethodError.
 */
public class FacadeCallDescriptorTest {

  private static String declared(Class<?> facade, String name) {
    for (Method m : facade.getMethods()) {
      if (m.getName().equals(name)) return Type.getMethodDescriptor(m);
    }
    return null;
  }

  @Test
  public void memberFiltersMatchMemberFilter() {
    assertEquals(declared(MemberFilter.class, "filterFields"), MemberFilterForwarding.filterFieldsDesc);
    assertEquals(declared(MemberFilter.class, "filterMethods"), MemberFilterForwarding.filterMethodsDesc);
    assertEquals(declared(MemberFilter.class, "filterInterfaces"), MemberFilterForwarding.filterInterfacesDesc);
    assertEquals(declared(MemberFilter.class, "filterAnnotations"), MemberFilterForwarding.filterAnnotationsDesc);
    assertEquals(declared(MemberFilter.class, "filterConstructors"), MemberFilterForwarding.filterConstructorsDesc);
  }

  @Test
  public void constructorNewInstanceMatchesForward() {
    assertEquals(declared(Forward.class, "constructorNewInstance"), ForwardFacadeCalls.constructorNewInstanceDesc);
  }
}
