/*
 * Gives each direct subclass of MapBackedConfigSource a URL field, a ConfigSourceReloader created
 * at the end of its URL constructor, and a jrLoad method that re-reads that URL into a map. The
 * reloader can then pull fresh properties from the same object it updates.
 */
package org.zeroturnaround.javarebel.integration.smallrye.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.smallrye.ConfigSourceReloader;
import org.zeroturnaround.javarebel.integration.smallrye.JrSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertiesConfigSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
  public void process(ClassPool cp, ClassLoader classLoader, CtClass cc) throws Exception {
    // The check compares only the simple name of the superclass.
    if (!"MapBackedConfigSource".equals(cc.getSuperclass().getSimpleName())) {
        // only direct subclasses of MapBackedConfigSource
        return;
    }
    
    cp.importPackage("java.net");
    cp.importPackage("io.smallrye.config.common.utils");
    cp.importPackage("java.util");
    cp.importPackage(ConfigSourceReloader.class.getPackage().getName());
    
    cc.addField(CtField.make("private final ConfigSourceReloader jrReloader;", cc));
    cc.addField(CtField.make("private final URL jrUrl;", cc));
   
    // getDeclaredConstructor throws NotFoundException when no (URL) constructor exists; other
    // constructors get no reloader.
    CtConstructor oneArgCtr = cc.getDeclaredConstructor(new CtClass[] { cp.get(URL.class.getName()) });
    // The cast to JrReloadableConfig needs the class to implement that interface at run time; this
    // processor adds only JrSource.
    oneArgCtr.insertAfter(""
        + "  jrUrl = $1;"
        + "  jrReloader = ConfigSourceReloader.create($1, (JrReloadableConfig)this, (JrSource)this);");
   
    cc.addInterface(cp.get(JrSource.class.getName()));
    
    cc.addMethod(CtNewMethod.make(""
        + "public Map jrLoad() {"
        + "  return ConfigSourceUtil.urlToMap(jrUrl);"
        + "}", cc));
  }
    
}
