package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.config.TagLibraryUtil;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The URL of a tag's source file, resolved by Mojarra against the taglib document's URL, is
 * replaced by the servlet context resource that TagLibraryUtil finds for it, when there is one.
 */
public class FaceletTaglibConfigProcessorCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        boolean patched = false;
        CtMethod[] methods = ctClass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!"processSource".equals(methods[i].getName())) {
                continue;
            }
            methods[i].instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    // new URL(documentURL, source): $1 is the taglib URL and $2 the source path.
                    if ("java.net.URL".equals(e.getClassName())
                        && "(Ljava/net/URL;Ljava/lang/String;)V".equals(e.getSignature())) {
                        e.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  java.net.URL tagUrl = " + TagLibraryUtil.class.getName() + ".getTagURL($1, $2);" +
                            "  if (tagUrl != null) {" +
                            "    $_ = tagUrl;" +
                            "  }" +
                            "}");
                    }
                }
            });
            patched = true;
        }
        if (!patched) {
            LOG.log("Method 'processSource' not found, tag sources are resolved by Mojarra only");
        }
    }
}
