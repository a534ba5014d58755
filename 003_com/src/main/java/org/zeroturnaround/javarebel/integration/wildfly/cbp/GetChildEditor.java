/*
 * Replaces every getChild call in the instrumented code with a lookup that can return a file from
 * a rebel source directory instead. For a non-null target, a path argument starting with "WEB-INF"
 * selects web sources and any other path selects class-path sources; both are looked up by the
 * target's URL. The first source that accepts the path and whose directory holds an existing child
 * of that name supplies the result. If no source does, the original getChild call runs.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class GetChildEditor extends ExprEditor {

  private final BeansXmlProcessorCBP owner;

  GetChildEditor(BeansXmlProcessorCBP owner) {
    this.owner = owner;
  }

  public void edit(final MethodCall m) throws CannotCompileException {
    // For example, getChild("WEB-INF/beans.xml") consults getRebelWebSources, while
    // getChild("META-INF/beans.xml") consults getRebelClassPathSources.
    if ("getChild".equals(m.getMethodName())) {
      String code = "if($0 != null) {" +
                    "  RebelSource[] sources = null;" +
                    "  if ($1.startsWith(\"WEB-INF\")) {" +
                    "    sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources($0.toURL());" +
                    "  } else {" +
                    "    sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($0.toURL());" +
                    "  }" +
                    "  if(sources != null && sources.length > 0) {" +
                    "    for (int i = 0; i<sources.length; i++) {" +
                    "      RebelSource source = sources[i];" +
                    "      if (source.acceptPath($1)) {" +
                    "        java.io.File rebelDir = source.getDir();" +
                    "        org.jboss.vfs.VirtualFile _temp = org.jboss.vfs.VFS.getChild(rebelDir.getPath());" +
                    "        if(_temp != null) {" +
                    "           org.jboss.vfs.VirtualFile f = _temp.getChild($1);" +
                    "           if (f.exists()) {" +
                    "             $_ = f;" +
                    "             LoggerFactory.getLogger(\"JBoss\").trace(\"Using rebel source beans.xml {} in BeanXmlProcessor\", f);" +
                    "             break;" +
                    "            }" +
                    "        }" +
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
