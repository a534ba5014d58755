package com.talnolio.javarebel.capability;

/**
 * Loader of the probe class that MagicAccessorTest generates
 * (com.talnolio.javarebel.MagicAccessorTestClass); every other class comes from the parent.
 */
class MagicAccessorTestClassLoader extends ClassLoader {

  private static final String TEST_CLASS_NAME = "com.talnolio.javarebel.MagicAccessorTestClass";

  MagicAccessorTestClassLoader(ClassLoader parent) {
    super(parent);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    if (!TEST_CLASS_NAME.equals(name)) {
      throw new ClassNotFoundException(name);
    }
    byte[] bytes = MagicAccessorTest.getTestClassBytes();
    return defineClass(name, bytes, 0, bytes.length);
  }
}
