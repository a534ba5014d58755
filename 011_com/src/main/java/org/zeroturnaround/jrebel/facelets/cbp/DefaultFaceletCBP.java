/*
 * Javassist bytecode processor that makes the processed class implement JrDefaultFacelet and adds
 * a String field __originalPath with a getter and setter. It then rewrites every resolveURL call
 * inside getRelativePath so that the call's second argument first passes through
 * FaceletUtil.getFaceletPath. That call also gets the original path, or the class's alias field
 * when no original path was set. Both helper classes are looked up once and cached in static
 * fields.
 */
package org.zeroturnaround.jrebel.facelets.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultFaceletCBP extends JavassistClassBytecodeProcessor {

    static Class jrDefaultFaceletClass;
    static Class faceletUtilClass;
    
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The class is loaded only to get its name, and the pool then supplies the CtClass to add
        // as an interface.
        ctClass.addInterface(classPool.get((jrDefaultFaceletClass == null ? (jrDefaultFaceletClass = classForName("com.sun.facelets.impl.JrDefaultFacelet")) : jrDefaultFaceletClass).getName()));
        
        // The field holds null until setOriginalPath is called, and the rewritten code treats null
        // as "use alias".
        CtField field = new CtField(classPool.get("java.lang.String"), "__originalPath", ctClass);
        ctClass.addField(field);
        ctClass.addMethod(CtNewMethod.make("public String getOriginalPath() {  return __originalPath;}", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void setOriginalPath(String path) {  __originalPath = path;}", ctClass));

        // route the path passed to resolveURL through FaceletUtil, using the original path (or alias) as base
        CtMethod method = ctClass.getDeclaredMethod("getRelativePath");
        // The editor visits each method call in getRelativePath, and calls to any method other
        // than resolveURL are left unchanged.
        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("resolveURL".equals(m.getMethodName())) {
                    // In the replacement, $1 and $2 are the call's arguments, $proceed runs the
                    // original resolveURL with the rewritten path, and $_ receives its result.
                    m.replace("{"
                    		+ "  String path = $2;"
                            + "  String originalPath = __originalPath;"
                            + "  if (originalPath == null) {"
                            + "    originalPath = this.alias;"
                            + "  }"
                            + "  String newPath = " + (faceletUtilClass == null ? (faceletUtilClass = classForName("org.zeroturnaround.javarebel.facelet.FaceletUtil")) : faceletUtilClass).getName() +".getFaceletPath($1, path, originalPath);"
                    		+ "  $_ = $proceed($1, newPath);"
                    		+ "}");
                }
            }
        });
    }

    /**
     * A missing class surfaces as a NoClassDefFoundError whose cause is the
     * ClassNotFoundException.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }    
}
