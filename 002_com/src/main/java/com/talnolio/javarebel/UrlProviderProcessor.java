/*
 * Uses Javassist to make the processed class implement ResourceLocator and adds a jrGetURL method
 * that builds a jar URL for a resource name inside the archive named by the class's uri field.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ResourceLocator;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UrlProviderProcessor extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
	public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    	pool.importPackage("java.net");
    	pool.importPackage("java.nio.file.Path");
    	pool.importPackage("jdk.internal.module.Resources");
    	pool.importPackage("sun.net.www.ParseUtil");
		
    	ctClass.addInterface(pool.get(ResourceLocator.class.getName()));
    	
    	// The source is compiled against ctClass, so that class must have a field named uri; with
    	// uri file:/app.jar and name a/b.txt the method returns jar:file:/app.jar!/a/b.txt.
    	ctClass.addMethod(CtNewMethod.make(
					    			"public URL jrGetURL(String name) {" +
									"  String encodedPath = ParseUtil.encodePath(name, false);" +
									"  String uris = \"jar:\" + uri + \"!/\" + encodedPath;" +
									"  return URI.create(uris).toURL();" +
									"}", 
					    			ctClass)); 
    	}
}
