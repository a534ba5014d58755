/*
 * Plugin entry point that wires bytecode processors into Mojarra, the JSF reference
 * implementation. preinit binds one processor to each listed Mojarra class name through this
 * plugin's class loader, so that class is rewritten by it. checkDependencies decides whether the
 * plugin applies at all by looking for WebConfiguration. The remaining methods return fixed
 * descriptive metadata. The public constants are shared with the other plugin classes: the product
 * prefix labels their loggers and ANNOTATION_SCAN holds the annotation scanning setting.
 */
package org.zeroturnaround.jrebel.mojarra;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationScannerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationAssociateCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BaseWebConfigResourceProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanBuilderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClassFileCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClasspathCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigureListenerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletCacheCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletFactoryCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FaceletTaglibConfigProcessorCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.InitFacesContextCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.LifecycleImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ProvideMetadataToAnnotationScanTaskCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.WebConfigurationCBP;

public class MojarraPlugin implements Plugin {

    /**
     * Passed to productPrefix by every logger in these files and also spliced into the logger
     * expression compiled into the patched scanner, so changing it relabels all their messages.
     */
    public static final String PRODUCT_PREFIX_MOJARRA = "Mojarra";

    /**
     * Read once when this class initializes, so changing the setting later does not change
     * ANNOTATION_SCAN.
     */
    private static final String ANNOTATION_SCAN_KEY = "rebel.mojarra.annotation_scan";

    /**
     * Whether class directories are watched and scanned for JSF annotations; on unless the
     * setting is false.
     */
    public static final boolean ANNOTATION_SCAN = ConfigurationFactory.getInstance().getBoolean(ANNOTATION_SCAN_KEY, true);

    public void preinit() {
        ClassLoader cl = MojarraPlugin.class.getClassLoader();
        // Every registration below uses this same integration instance and the loader taken just
        // above.
        Integration integration = IntegrationFactory.getInstance();
        // Each call binds a fully qualified Mojarra class name to the processor that rewrites that
        // class.
        integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationAssociate", new ApplicationAssociateCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.mgbean.BeanBuilder", new BeanBuilderCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.mgbean.BeanManager", new BeanManagerCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigManager", new ConfigManagerCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.lifecycle.LifecycleImpl", new LifecycleImplCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletFactory", new DefaultFaceletFactoryCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletCache", new DefaultFaceletCacheCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFacelet", new DefaultFaceletCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigureListener", new ConfigureListenerCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationImpl", new ApplicationImplCBP());
        // Two scanner class names get the same processor type; the version string is used only in
        // its log message when an expected method is missing, for example "2.1" for
        // JavaClassScanningAnnotationScanner.
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.AnnotationScanner", new AnnotationScannerCBP("2.0"));
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.JavaClassScanningAnnotationScanner", new AnnotationScannerCBP("2.1"));
        // The array form registers a single ClassFileCBP instance for both nested ClassFile
        // classes, one from each scanner variant.
        integration.addIntegrationProcessor(cl, new String[] {
                "com.sun.faces.config.AnnotationScanner$ClassFile",
                "com.sun.faces.config.JavaClassScanningAnnotationScanner$ClassFile",
            }, new ClassFileCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.configprovider.BaseWebConfigResourceProvider", new BaseWebConfigResourceProviderCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.processor.FaceletTaglibConfigProcessor", new FaceletTaglibConfigProcessorCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.application.annotation.AnnotationManager", new AnnotationManagerCBP());
        // Nested classes are named in binary form with '$', as in
        // ConfigManager$ProvideMetadataToAnnotationScanTask.
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigManager$ProvideMetadataToAnnotationScanTask", new ProvideMetadataToAnnotationScanTaskCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.util.Classpath", new ClasspathCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.InitFacesContext", new InitFacesContextCBP());
        integration.addIntegrationProcessor(cl, "com.sun.faces.config.WebConfiguration", new WebConfigurationCBP());
    }

    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        // Returns true only when WebConfiguration is found as a class resource; an application
        // without Mojarra yields null here and therefore false.
        return crs.getClassResource("com.sun.faces.config.WebConfiguration") != null;
    }

    public String getAuthor() {
        // No author or website is reported; both getters return null.
        return null;
    }

    public String getDescription() {
        // Three HTML list items joined into one string with no separator between them.
        return "<li>Reloads JSF configuration and reconfigures managed beans.</li>" +
               "<li>Refreshes Mojarra annotation and XML-based configuration.</li>" +
               "<li>Turns on Mojarra development mode and Facelet refreshing.</li>";
    }

    public String getId() {
        return "mojarra_plugin";
    }

    public String getName() {
        return "Mojarra (JSF-RI) plugin";
    }

    public String getWebsite() {
        return null;
    }

    public String getSupportedVersions() {
        // Descriptive text only; nothing in this file compares the running Mojarra version against
        // it.
        return "1.2+";
    }

    public String getTestedVersions() {
        return "1.2_04-b20-p03, 1.2_13-b01-FCS, 2.0.6-FCS, 2.1.2-FCS";
    }
}
