/*
 * Rewrites getUrlsForCurrentClasspath so that each newHashSet call inside it yields a set built
 * from JRebel URLs. An ExprEditor visits every method call in that method and replaces only those
 * named newHashSet. A class without the method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.reflectionsLib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClasspathHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The replacement source below uses short names such as IntegrationFactory, URL, Set and
    // ResourceUtil, so their packages must be imported into the pool before instrument compiles
    // it.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // seed the set created by newHashSet() with the JRebel URLs of the context and ClasspathHelper class loaders
    try {
		    ctClass.getDeclaredMethod("getUrlsForCurrentClasspath").instrument(new ExprEditor() {
		      public void edit(MethodCall m) {
		        if ("newHashSet".equals(m.getMethodName())) {
		          try {
		            // The block never calls $proceed, so the original newHashSet call is dropped
		            // and $_ takes the new set. The null check guards the combined URL array
		            // before the loop.
		            m.replace("{" +
		                "  Set _urls = com.google.common.collect.Sets.newHashSet();" +
		                "  URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(org.reflections.util.Utils.getContextClassLoader());" +
		                "  rebelUrls = ResourceUtil.concat(rebelUrls, IntegrationFactory.getInstance().getRebelURLs(org.reflections.util.ClasspathHelper.class.getClassLoader()));" +
		                "  if (rebelUrls != null) {" +
		                "    for (int i = 0; i < rebelUrls.length; i++) {" +
		                "      _urls.add(rebelUrls[i]);" +
		                "    }" +
		                "  }" +
		                "  $_ = _urls;" +
		                "}");
		          } catch (CannotCompileException e) {
		          }
		        }
		      }
		    });
    } catch (NotFoundException nfe) {
    	// getUrlsForCurrentClasspath not present
    }
  }

}
