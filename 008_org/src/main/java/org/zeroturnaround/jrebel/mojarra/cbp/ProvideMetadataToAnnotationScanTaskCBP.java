package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The JSF 2.1+ counterpart of ConfigManagerCBP's getAnnotationScanURLs patch: the URIs of the
 * configuration documents that are not metadata-complete and lie under JRebel's URLs are added
 * to the URIs scanned for annotations.
 */
public class ProvideMetadataToAnnotationScanTaskCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.net");
        cp.importPackage("com.sun.faces.config");
        cp.importPackage("org.zeroturnaround.javarebel");

        String methodName = "getAnnotationScanURIs";
        try {
            // $_ is the returned set of URIs.
            ctClass.getDeclaredMethod(methodName).insertAfter(
                "{" +
                "  ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
                "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl);" +
                "  if (urls != null && documentInfos != null) {" +
                "    for (int i = 0; i < documentInfos.length; i++) {" +
                "      DocumentInfo docInfo = documentInfos[i];" +
                "      FacesConfigInfo configInfo = new FacesConfigInfo(docInfo);" +
                "      if (!configInfo.isMetadataComplete()) {" +
                "        String doc = docInfo.getSourceURI().toString();" +
                "        for (int j = 0; j < urls.length; j++) {" +
                "          if (doc.startsWith(urls[j].toString())) {" +
                "            $_.add(docInfo.getSourceURI());" +
                "          }" +
                "        }" +
                "      }" +
                "    }" +
                "  }" +
                "}");
        } catch (NotFoundException e) {
            LOG.trace("Method '" + methodName + "' not found");
        }
    }
}
