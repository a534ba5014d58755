/*
 * Registers class processors with the Rebel integration so that Weld's bootstrap, deployment,
 * bean, injection and context classes are handled when they are loaded. preinit does all the
 * registration, checkDependencies decides whether the plugin applies by looking for Weld classes,
 * and the remaining getters return fixed metadata. Most processors are tied to this plugin's class
 * loader and to one or two Weld class names. The server-specific deployment processors are
 * registered without a loader and are wrapped through ClassLoaderLocalUtil.bind and WeakUtil.weak.
 */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBoundContextCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractClassBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractContainerEventCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BackedAnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentArchiveMappingCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerImpCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClassTransformerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.CommonBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInjectorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EnhancedAnnotatedTypeImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileBasedBootstrapConfigurationCBP;
import org.zeroturnaround.jrebel.weld2.cbp.GlobalEnablementBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptionModelInitializerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SpecializationAndEnablementRegistryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBootstrapCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldInitialListenerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldRuntimeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldStartupCBP;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.GlassfishBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.BeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ContainerLifecycleEventPreloaderCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.JbossBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldAnnotationDiscoveryCBP;

public class Weld2Plugin implements Plugin {

  /**
   * Public no-argument constructor with nothing to set up; all registration waits for preinit.
   */
  public Weld2Plugin() {
  }

  public void preinit() {
    // This is the loader that loaded this plugin class, and it is passed with each Weld-core
    // registration below.
    ClassLoader cl = Weld2Plugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Each call maps one fully qualified Weld class name to a new processor instance. The name
    // must match the target class exactly, so a renamed or moved Weld class gets no processor.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.CommonBean", new CommonBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.AbstractClassBean", new AbstractClassBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeploymentArchiveMapping", new BeanDeploymentArchiveMappingCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldStartup", new WeldStartupCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldRuntime", new WeldRuntimeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImpCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.spi.helpers.FileBasedBootstrapConfiguration", new FileBasedBootstrapConfigurationCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.SpecializationAndEnablementRegistry", new SpecializationAndEnablementRegistryCBP());
    // The String[] overload lets one processor instance serve both listener classes, so they share
    // any state that instance keeps.
    integration.addIntegrationProcessor(cl, new String[] { "org.jboss.weld.servlet.WeldInitialListener", "org.jboss.weld.servlet.WeldListener" }, new WeldInitialListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AbstractContainerEvent", new AbstractContainerEventCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP());
    // Same pattern: BeanDeployer and ConcurrentBeanDeployer are handled by one shared processor
    // instance.
    integration.addIntegrationProcessor(cl, new String[] { "org.jboss.weld.bootstrap.BeanDeployer", "org.jboss.weld.bootstrap.ConcurrentBeanDeployer" },
        new BeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.DefaultInjector", new DefaultInjectorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.resources.ClassTransformer", new ClassTransformerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.enhanced.jlr.EnhancedAnnotatedTypeImpl", new EnhancedAnnotatedTypeImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.backed.BackedAnnotatedType", new BackedAnnotatedTypeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.InterceptionModelInitializer", new InterceptionModelInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.BeanInjectionTarget", new BeanInjectionTargetCBP());
	integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.enablement.GlobalEnablementBuilder",new GlobalEnablementBuilderCBP());

    // Jboss CBPs
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl", WeakUtil.weak(ClassLoaderLocalUtil.bind(new JbossBeanDeploymentArchiveCBP())));
    // Nested classes are named by their binary name with '$', as in
    // BeanArchiveProcessor$ResourceRootHandler.
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.BeanArchiveProcessor$ResourceRootHandler", WeakUtil.weak(ClassLoaderLocalUtil.bind(new BeanArchiveProcessorCBP())));
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor", WeakUtil.weak(ClassLoaderLocalUtil
        .bind(new ExternalBeanArchiveProcessorCBP())));
    // This processor targets a Weld class but is registered the way the server group is, with the
    // same wrapping and no loader.
    integration.addIntegrationProcessor("org.jboss.weld.bootstrap.events.ContainerLifecycleEventPreloader",
        WeakUtil.weak(ClassLoaderLocalUtil.bind(new ContainerLifecycleEventPreloaderCBP())));
    integration.addIntegrationProcessor("org.jboss.as.weld.discovery.WeldAnnotationDiscovery", WeakUtil.weak(ClassLoaderLocalUtil.bind(new WeldAnnotationDiscoveryCBP())));

    // Registered with the same wrapping as the group above. It only applies where a class with
    // this exact name is loaded.
    integration.addIntegrationProcessor("org.glassfish.weld.BeanDeploymentArchiveImpl", WeakUtil.weak(ClassLoaderLocalUtil.bind(new GlassfishBeanDeploymentArchiveCBP())));
 
    // Returns to the loader-bound overload used by the Weld-core group.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.context.AbstractBoundContext", new AbstractBoundContextCBP());
  
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both resources must be found; with Container present but ConcurrentBeanDeployer absent, this
    // returns false. The lookups go through crs by class name, so cl is not used.
    return (crs.getClassResource("org.jboss.weld.Container") != null && crs.getClassResource("org.jboss.weld.bootstrap.ConcurrentBeanDeployer") != null);
  }

  public String getAuthor() {
    // No author is given, and null is returned rather than an empty string.
    return null;
  }

  public String getDescription() {
    // Markup fragment holding a single HTML list item, so it is meant to sit inside a surrounding
    // list.
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  public String getId() {
    // Constant plugin identifier, separate from the display name returned by getName.
    return "weld2_plugin";
  }

  public String getName() {
    return "Weld 2 plugin";
  }

  public String getWebsite() {
    // No website is given; null, as with getAuthor.
    return null;
  }

  public String getSupportedVersions() {
    // Free-form text; the trailing '+' is part of the string and nothing here parses it.
    return  "2.1.2+";
  }

  public String getTestedVersions() {
    return "2.1.2.Finale";
  }

}
