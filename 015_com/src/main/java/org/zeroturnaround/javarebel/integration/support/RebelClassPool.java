package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class RebelClassPool extends ClassPool {
  private static final Logger log = LoggerFactory.getLogger("SDK-CBP");

  private final JavassistClassBytecodeProcessor processor;

  private final String classname;

  private final boolean processingClassInDefaultPkg;

  public static void init() {}

  public RebelClassPool(ClassPool parent, JavassistClassBytecodeProcessor impl, String classname) {
    super(parent);
    // Look in this pool before the parent, so classes known here win over the parent's.
    this.childFirstLookup = true; // default is false for super-class.
    this.processor = impl;
    this.classname = classname;
    this.processingClassInDefaultPkg = isClassInDefaultPackage(classname);
  }

  @Override
  public CtClass get(String typeName) throws NotFoundException {

    String path = typeName;
    // A name starting with '[' is a JVM descriptor, e.g. "[[I" becomes "int[][]", so the loop
    // below can strip the dimensions.
    if (path.charAt(0) == '[') {
      path = Descriptor.toClassName(path);
    }

    // strip array dimensions to get the component type name
    while (path.endsWith("[]")) {
      path = path.substring(0, path.lastIndexOf('['));
    }

    if (this.classname.equals(path) || processor.acceptPathAsPrimitive(path)) {
      return super.get(typeName);
    }
    if (processor.acceptPathAsClass(path)) {
      // classes without a package are only resolved through implicit imports,
      // or directly when the processed class is itself in the default package
      if (isClassInDefaultPackage(path)) {
        if (processor.getImplicitClassNames() != null) {
          final CtClass cc = tryLoadFromImplicitImports(typeName, path);
          if (cc != null) {
            return cc;
          }
        }
        // Code in a named package cannot refer to a default-package class, so such a name is
        // rejected here.
        if (!processingClassInDefaultPkg) {
          throw new NotFoundException(typeName);
        }
      }
      return super.get(typeName);
    }

    throw new NotFoundException(typeName);
  }

  private CtClass tryLoadFromImplicitImports(String typeName, String path) throws NotFoundException {
    // The map is keyed by the component type name, so for "Foo[]" the key is "Foo".
    final String className = (String) processor.getImplicitClassNames().get(path);
    if (className != null) {
      final String fullName = typeName.charAt(0) == '[' ? Descriptor.toClassName(typeName) : typeName;
      return super.get(className + fullName.substring(path.length()));
    }
    log.trace("Did not find package for {} from {}", path, typeName);
    return null;
  }

  public void clearCache() {
    this.classes.clear();
  }

  private boolean isClassInDefaultPackage(String name) {
    return name.lastIndexOf('.') == -1;
  }

}
