/*
 * Registers bytecode processors with the integration singleton so that, when the named server and
 * CORBA classes load, they are rewritten to let EJB interfaces gain methods at runtime. preinit
 * only registers processors keyed by class name and does not run them. checkDependencies decides
 * whether the plugin applies at all. The remaining methods return fixed descriptive values.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.UnfinalCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodeGeneratorUtilCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodegenStubBaseCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.EjbUtilsCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.IDLNameTranslatorImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.StubFactoryCodegenImplCBP;

public class GlassFishPlugin implements Plugin {

  /**
   * Prefix put in front of log lines from code that processors inject into server classes; it is
   * spliced into injected source as a string literal.
   */
  public static final String LOG_PREFIX = "JRebel-GlassFish: ";

  public void preinit() {
    Integration i = IntegrationFactory.getInstance();
    
    // Add new methods to remote EJB interface
    i.addIntegrationProcessor("com.sun.ejb.containers.BaseContainer", new BaseContainerCBP());
    // Allow MethodMap to be proxied
    i.addIntegrationProcessor("com.sun.ejb.containers.util.MethodMap", new UnfinalCBP());
    
    i.addIntegrationProcessor("com.sun.ejb.EJBUtils", new EjbUtilsCBP());
    
    // Corba stub and name generation
    i.addIntegrationProcessor(new String[] {
        "com.sun.corba.ee.impl.codegen.CodeGeneratorUtil",
        "com.sun.corba.ee.impl.orbutil.codegen.CodeGeneratorUtil"
    }, new CodeGeneratorUtilCBP());
    i.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl", new IDLNameTranslatorImplCBP());
    
    // Each array lists the same class under two package paths, so one processor instance handles
    // whichever variant the server actually loads.
    i.addIntegrationProcessor(new String[] {
        "com.sun.corba.ee.impl.presentation.rmi.bcel.BCELStubBase",
        "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase"
    }, new CodegenStubBaseCBP());
    i.addIntegrationProcessor(new String[] {
        "com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl",
        "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl"
    }, new StubFactoryCodegenImplCBP());
  }

  /**
   * True only when one of the two server bootstrap classes is visible through cl and cl is the
   * system class loader itself; any other loader gets false even if it can see those resources.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return (cl.getResource("com/sun/enterprise/server/PELaunch.class") != null ||
      cl.getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null) &&
      cl.equals(ClassLoader.getSystemClassLoader());
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  public String getId() {
    return "glassfish_plugin";
  }

  public String getName() {
    return "GlassFish EJB Plugin";
  }

  /**
   * No author or website is given, so both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
