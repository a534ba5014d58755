/*
 * Registers class processors for WebLogic server classes with the Integration obtained from
 * IntegrationFactory, so those server classes are processed as they load. checkDependencies
 * enables the plugin only for the system class loader, and only when WebLogic classes are found
 * there. preinit then registers processors against the plugin's own class loader. Class-level
 * flags are computed once at class initialization: EXPERIMENTAL gates a group of EJB, injection
 * and servlet processors, and a separate configuration property gates the RMI group. Resource
 * lookups on the class loader serve as version checks, such as a servlet security class whose
 * presence marks WebLogic 12c.
 */
package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EJBCompilerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EjbCodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.VersionHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.BeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.CompEnvCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.CompositeMBeanDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbAnnotationProcessorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbDescriptorReaderImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.RemoteBusinessIntfProxyCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.SessionRemoteMethodInvokerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.StubLifecycleHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.WebAppServletContextCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ApplicationContextImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBModuleCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb20ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb3SessionBeanInfoImpCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorBrokerImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JavaURLContextFactoryCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.MBeanDeploymentInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.SessionBeanInfoImpCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.BaseComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.EjbComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.J2eeComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.Jsr250MetadataCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.WebComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.BasicRuntimeDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.BasicServerRefCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.CodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.DescriptorManagerCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.ReloadableGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.ServerHelperCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.StubGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.StubInfoCBP;

public class WeblogicPlugin implements Plugin {

    /**
     * Computed once when the class initializes, so changing rebel.weblogic.experimental afterwards
     * has no effect while this class stays loaded; preinit reads it to decide whether to register
     * the experimental processors.
     */
    public static final boolean EXPERIMENTAL = isExperimental();

    /**
     * Read once at class initialization through getBoolean alone, so an unset property gives
     * whatever getBoolean returns for a missing key, not the on-unless-set-false rule used for the
     * experimental and RMI properties.
     */
    public static final boolean FORCE_GENERATION = ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.force_generation");

    // Experimental support is on unless configured off, and never on WebLogic 12c
    private static boolean isExperimental() {
        // Runs during static initialization of EXPERIMENTAL, before weblogicPluginClass is reached
        // in textual order; that field has no initializer, so the value cached here is not
        // overwritten later. Class.forName on this class's own name resolves through the caller's
        // loader and returns the class already being initialized, which yields the loader that
        // holds the plugin.
        ClassLoader cl = (weblogicPluginClass != null ? weblogicPluginClass : (weblogicPluginClass = classForName("org.zeroturnaround.jrebel.weblogic.WeblogicPlugin"))).getClassLoader();
        // The null check covers a class loaded by the bootstrap loader, whose getClassLoader
        // returns null; in that case the server is treated as not 12c.
        boolean isWl12c = cl != null && cl.getResource("weblogic/servlet/security/internal/ServletSecurityContext.class") != null;
        // An absent property counts as enabled, and only a present value is parsed: unset gives
        // true, rebel.weblogic.experimental=false gives false, and on 12c the method returns false
        // either way.
        boolean experimental = ConfigurationFactory.getInstance().getProperty("rebel.weblogic.experimental") == null || ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.experimental");
        return experimental && !isWl12c;
    }

    public void preinit() {
        Integration integration = IntegrationFactory.getInstance();
        Logger log = LoggerFactory.getInstance();

        // Processors are registered against the loader that loaded this plugin, and the resource
        // probes below also look only through this loader.
        ClassLoader cl = getClass().getClassLoader();

        // Same resource probe as isExperimental; in this method the result is used only for
        // logging.
        boolean isWl12c = (cl.getResource("weblogic/servlet/security/internal/ServletSecurityContext.class") != null);
        // Detects EJB 3 session bean support by the interface's class file; like the 12c flag, it
        // only feeds the log and does not gate any registration below.
        boolean enableEJB3 = cl.getResource("weblogic/ejb/container/interfaces/Ejb3SessionBeanInfo.class") != null;

        log.log("Weblogic-EJB: Enable EJB 3.x support: " + enableEJB3);
        log.log("Weblogic-EJB: Enable EJB experimental support: " + EXPERIMENTAL);
        log.log("Weblogic-EJB: weblogic 12c: " + isWl12c);

        // Everything in this block is skipped on WebLogic 12c or when the experimental property is
        // false, since EXPERIMENTAL already folds in both conditions.
        if (EXPERIMENTAL) {

            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.dd.xml.EjbAnnotationProcessor", new EjbAnnotationProcessorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.dd.xml.EjbDescriptorReaderImpl", new EjbDescriptorReaderImplCBP());
            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.BeanInfoImpl", new BeanInfoImplCBP());
            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.CompositeMBeanDescriptor", new CompositeMBeanDescriptorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.j2ee.injection.BaseComponentContributor", new BaseComponentContributorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.j2ee.injection.J2eeComponentContributor", new J2eeComponentContributorCBP());
            // The array form registers one processor for two package locations of Jsr250Metadata,
            // so whichever name the server ships is covered.
            integration.addIntegrationProcessor(cl, new String[]{
                    "com.oracle.pitchfork.inject.Jsr250Metadata",
                    "com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata"}, new Jsr250MetadataCBP());
            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.injection.EjbComponentContributor", new EjbComponentContributorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.CompEnv", new CompEnvCBP());
            integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.StubLifecycleHelper", new StubLifecycleHelperCBP());
            integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppServletContext", new WebAppServletContextCBP());
            integration.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebComponentContributor", new WebComponentContributorCBP());
            // Same two-package pattern as Jsr250Metadata, applied to the component creator broker.
            integration.addIntegrationProcessor(cl, new String[]{
                    "com.oracle.pitchfork.spi.EjbComponentCreatorBrokerImpl",
                    "com.bea.core.repackaged.springframework.jee.spi.EjbComponentCreatorBrokerImpl"}, new EjbComponentCreatorBrokerImplCBP());
            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.injection.EjbComponentCreatorImpl", new EjbComponentCreatorImplCBP());
            integration.addIntegrationProcessor(cl, "weblogic.ejb.container.internal.SessionRemoteMethodInvoker", new SessionRemoteMethodInvokerCBP());
        }
        // Registered regardless of the experimental flag; each array pairs the older
        // weblogic.ejb20 class name with the weblogic.ejb.container name so one processor serves
        // both server layouts.
        integration.addIntegrationProcessor(cl, new String[]{
                        "weblogic.ejb20.ejbc.EJBCompiler",
                        "weblogic.ejb.container.ejbc.EJBCompiler"},
                new EJBCompilerCBP());
        integration.addIntegrationProcessor(cl, new String[]{
                        "weblogic.ejb20.ejbc.VersionHelper",
                        "weblogic.ejb.container.ejbc.VersionHelperImpl"},
                new VersionHelperCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.ejbc.EjbCodeGenerator", new EjbCodeGeneratorCBP());
        integration.addIntegrationProcessor(cl, new String[]{
                        "weblogic.ejb20.deployer.EJBDeployer",
                        "weblogic.ejb.container.deployer.EJBDeployer"},
                new EJBDeployerCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.EJBModule", new EJBModuleCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.MBeanDeploymentInfoImpl", new MBeanDeploymentInfoImplCBP());
        integration.addIntegrationProcessor(cl, "weblogic.application.internal.ApplicationContextImpl", new ApplicationContextImplCBP());
        integration.addIntegrationProcessor(cl, "weblogic.jndi.factories.java.javaURLContextFactory", new JavaURLContextFactoryCBP());
        // Unlike the compiler and deployer pairs above, the ejb20 and container variants of
        // ClientDrivenBeanInfoImpl get different processor classes.
        integration.addIntegrationProcessor(cl, "weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl", new Ejb20ClientDrivenBeanInfoImplCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl", new ClientDrivenBeanInfoImplCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl", new Ejb3SessionBeanInfoImpCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.SessionBeanInfoImpl", new SessionBeanInfoImpCBP());

        // RMI integration is on unless rebel.weblogic.rmi is set to false
        if ((ConfigurationFactory.getInstance().getProperty("rebel.weblogic.rmi") == null || ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.rmi"))) {
            integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.BasicRuntimeDescriptor", new BasicRuntimeDescriptorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.utils.classfile.utils.CodeGenerator", new CodeGeneratorCBP());
            // CBVWrapperGenerator and SkelGenerator share the ReloadableGeneratorCBP processor
            // class, each with its own instance.
            integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.CBVWrapperGenerator", new ReloadableGeneratorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.SkelGenerator", new ReloadableGeneratorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.DescriptorManager", new DescriptorManagerCBP());
            integration.addIntegrationProcessor(cl, "weblogic.rmi.extensions.server.ServerHelper", new ServerHelperCBP());
            integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.StubGenerator", new StubGeneratorCBP());
            integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.StubInfo", new StubInfoCBP());
        }
        // These two registrations sit outside the RMI condition, so BasicServerRef and
        // RemoteBusinessIntfProxy are processed even when rebel.weblogic.rmi is false.
        integration.addIntegrationProcessor(cl, "weblogic.rmi.internal.BasicServerRef", new BasicServerRefCBP());
        integration.addIntegrationProcessor(cl, "weblogic.ejb.container.internal.RemoteBusinessIntfProxy", new RemoteBusinessIntfProxyCBP());
    }

    /**
     * Returns true only when asked about the system class loader and that loader can see either
     * weblogic/appc.class or the RMI BasicRuntimeDescriptor class; any other loader gets false,
     * even an application loader that also sees WebLogic classes.
     */
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        boolean check = false;
        if (cl == MiscUtil.getSystemClassLoader()) {
            check = (cl.getResource("weblogic/appc.class") != null || cl.getResource("weblogic/rmi/internal/BasicRuntimeDescriptor.class") != null);
        }
        return check;
    }

    /**
     * Descriptive metadata for the plugin; the author, website and version methods below return
     * null.
     */
    public String getDescription() {
        return "Supports adding new methods to EJB interfaces.";
    }

    public String getId() {
        return "weblogic_plugin";
    }

    public String getName() {
        return "Weblogic EJB Plugin";
    }

    public String getAuthor() {
        return null;
    }

    public String getWebsite() {
        return null;
    }

    public String getSupportedVersions() {
        return null;
    }

    public String getTestedVersions() {
        return null;
    }

    /**
     * Caches the plugin Class for isExperimental; it is filled during static initialization by the
     * assignment in that method, not by this declaration.
     */
    static Class weblogicPluginClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying the original
     * cause, so callers inside field initializers need no try block; the cast is needed because
     * initCause returns Throwable.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
