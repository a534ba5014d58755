package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.Bt;
import com.talnolio.javarebel.Dp;
import com.talnolio.javarebel.mE;
import com.talnolio.javarebel.mP;
import com.talnolio.javarebel.mR;
import com.talnolio.javarebel.tU;

public class MagicAccessorTest implements mR {

  private static final tU log = tU.getInstance("Core");

  private static final boolean magicAccessorUsable;

  private static ClassLoader testClassLoader;

  static Class testClass;
  static Class btClass;

  static {
    // Runs once, when the class is initialized; isMagicAccessorAvailable() only returns this stored
    // result, so the check never repeats.
    magicAccessorUsable = checkMagicAccessor();
    log.info("Can use magic accessor: {}", new Object[] { Boolean.valueOf(magicAccessorUsable) });
  }

  public static boolean isMagicAccessorAvailable() {
    return magicAccessorUsable;
  }

  private static byte[] generateClassBytes() {
    // create a class extending Bt whose constructor calls a private method of TestClass
    mE cw = new mE(1);
    String access = "com.talnolio.javarebel.MagicAccessorTestClass".replace('.', '/');
    // Fills btClass on first use; the component type of a Bt array is the Bt class itself.
    final Class bt = btClass != null ? btClass : (btClass = new Bt[0].getClass().getComponentType());
    cw.a(47, 33, access, null,
        bt.getName().replace('.', '/'), null);

    // add constructor
    String constr = "()V";
    mP mv = cw.a(1, "<init>", constr, null, null);
    mv.a_2();
    mv.b(25, 0);
    mv.a(183, "java/lang/Object", "<init>", constr, false);

    final Class test = testClass != null ? testClass : (testClass = new MagicAccessorTest$TestClass[0].getClass().getComponentType());
    mv.a(184, test.getName().replace('.', '/'), "privateMethod", "()V", false); // call private method
    mv.a(177);

    mv.d(0, 0);
    mv.b();

    cw.a();

    byte[] classBytes = cw.a_2();

    return classBytes;
  }

  private static boolean checkMagicAccessor() {

    // instantiating the generated class runs its constructor, which calls the private method

    try {
      ClassLoader parent = Dp.getSystemClassLoader();
      testClassLoader = new MagicAccessorTestClassLoader(parent);
      // Passing true runs static initializers while loading; newInstance then runs the
      // constructor.
      Class magicAccessorClass = Class.forName("com.talnolio.javarebel.MagicAccessorTestClass", true, testClassLoader);
      magicAccessorClass.newInstance();
    } catch (Throwable e) {
      // the result is read from the call counter below
    }

    // Success depends only on this counter, never on whether loading or instantiation threw above.
    return MagicAccessorTest$TestClass.getCount() > 0;
  }

  static byte[] getClassBytes() {
    return generateClassBytes();
  }

}
