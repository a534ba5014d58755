/*
 * Loader that answers requests for the MagicAccessorStub class name with the class it obtains
 * through its own code, caching it in a static field, and delegates every other name to normal
 * loading. It also defines classes from raw bytes, either plainly or with the name marked as under
 * instrumentation.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;

public class RebelClassLoader2 extends ClassLoader implements RebelClassLoader3 {

    static Class helperClass;

    public RebelClassLoader2(ClassLoader parent) {
        super(parent);
    }

    public Class loadClass(String name) throws ClassNotFoundException {
      // optimization to avoid load from parent
      Class crc = helperClass;
      if (crc == null) {
        // The component type of an empty array gives the Class object without a lookup by name.
        crc = new MagicAccessorStub[0].getClass().getComponentType();
        helperClass = crc;
      }
      // Only this one name short-circuits; every other name goes through ClassLoader.loadClass
      // with its usual parent delegation.
      if (crc.getName().equals(name)) {
        crc = helperClass;
        if (crc == null) {
          crc = new MagicAccessorStub[0].getClass().getComponentType();
          helperClass = crc;
        }
        return crc;
      } else {
        return super.loadClass(name);
      }
    }


    public Class findLoaded(String name) {
      return super.findLoadedClass(name);
    }

    /**
     * Marking the name as instrumenting makes AgentBootstrap count the class as overhead and skip
     * load listeners; finally clears the mark even if defining fails.
     */
    public Class defineInternalClass(String className, byte b[], ProtectionDomain protectionDomain) {
      RebelState.enterInstrument(className.replace('.', '/'));
      try {
        return defineRebelClass(className, b, protectionDomain);
      } finally {
        RebelState.exitInstrument(className.replace('.', '/'));
      }
    }

    public Class defineRebelClass(String className, byte b[], ProtectionDomain protectionDomain) {
       return defineClass(className, b, 0, b.length, protectionDomain);
    }

    public ClassCatalog getRebelRuntime () {
      return RebelClassUtil.getRuntime(getParent());
    }
}
