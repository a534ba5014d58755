/*
 * Enables the Jasper integration only when the class resource for the portal's JSP compiler
 * JspServlet exists. preinit calls the inherited register with this plugin's class loader and then
 * attaches two bytecode processors. One makes the servlet context handler resolve JSPs from
 * rebel.xml directories. The other widens an equals check in the Java file object resolver.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.jasper.cbp.JspJavaFileObjectResolverCBP;
import org.zeroturnaround.javarebel.integration.jasper.cbp.JspServletContextInvocationHandlerCBP;

/**
 * Plugin is activated only when Liferay class is found.
 */
public class LiferayJasperPlugin extends JasperPlugin {

  public void preinit() {
    register(getClass().getClassLoader());

    // Resolve JSP resources from rebel.xml directories in the servlet context invocation handler
    IntegrationFactory.getInstance().addIntegrationProcessor(
      getClass().getClassLoader(),
      "com.liferay.portal.osgi.web.servlet.jsp.compiler.JspServlet$JspServletContextInvocationHandler",
      new JspServletContextInvocationHandlerCBP()
    );

    IntegrationFactory.getInstance().addIntegrationProcessor(
        getClass().getClassLoader(),
        "com.liferay.portal.osgi.web.servlet.jsp.compiler.internal.JspJavaFileObjectResolver",
        new JspJavaFileObjectResolverCBP()
    );

  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.liferay.portal.osgi.web.servlet.jsp.compiler.JspServlet") != null;
  }
}
