/*
 * Javassist expression editor that replaces each call named getChild. When the receiver is
 * non-null, it asks the rebel XML integration for rebel classpath sources for the receiver's URL,
 * resolves the same child name under each source directory through VFS and takes the first child
 * that exists. If none is found or the receiver is null, the original call runs.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/*package*/class BeansXmlProcessorCBP$1 extends ExprEditor {
    private final BeansXmlProcessorCBP processor;

    BeansXmlProcessorCBP$1(BeansXmlProcessorCBP cbp) {
        this.processor = cbp;
    }

    public void edit(MethodCall m) throws CannotCompileException {
        // Matches on the method name alone, so a getChild call on any declaring class is
        // rewritten.
        if ("getChild".equals(m.getMethodName())) {
            // $0 is the receiver and $1 the child name. $_ stays null until a match is found, so
            // the final check falls through to $proceed($$) when no rebel source has the file.
            String code =
                "if($0 != null) {" +
                    "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($0.toURL());" +
                    "  if(sources != null && sources.length > 0) {" +
                    "    for (int i = 0; i<sources.length; i++) {" +
                    "      RebelSource source = sources[i];" +
                    "      File rebelDir = source.getDir();" +
                    "      VirtualFile _temp = VFS.getChild(rebelDir.getPath());" +
                    "      if(_temp != null) {" +
                    "         VirtualFile f = _temp.getChild($1);" +
                    "         if (f.exists()) {" +
                    "           $_ = f;" +
                    "           org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\").trace(\"Using rebel source beans.xml {} in BeanXmlProcessor \", f);" +
                    "           break;" +
                    "          }" +
                    "      }" +
                    "    }" +
                    "  }" +
                    "}" +
                    "if ($_ == null) {" +
                    "  $_ = $proceed($$);" +
                    "}";
            m.replace(code);
        }
    }
}
