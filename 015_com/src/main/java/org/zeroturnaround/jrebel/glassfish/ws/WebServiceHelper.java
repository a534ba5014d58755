/*
 * Collects web services found at runtime, deploys them later, and tracks which endpoint classes
 * were reloaded. addWebService fills a set that jrRestore walks, handing each entry and the bundle
 * descriptor to the deployer. setWebServicesDeployer must run first: with no deployer, jrRestore
 * only logs the count. Endpoint classes are registered for reload events through a weak wrapper of
 * this listener, and each event adds the class name to a synchronized set that
 * getReinitEndpointClasses exposes.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.glassfish.deployment.JrWebServicesDeployer;
import org.zeroturnaround.jrebel.glassfish.deployment.JrWebServicesDescriptor;

public class WebServiceHelper implements ClassEventListener {

  private static final Logger jrLogger = LoggerFactory.getLogger("GlassFish");

  /**
   * Weak wrapper given to the reloader, so registering a listener does not keep this helper
   * reachable.
   */
  private final ClassEventListener weak = WeakUtil.weakCEL(this);
  /**
   * Stores class names rather than Class objects, so a reloaded class is matched by name and
   * repeated events collapse into one entry.
   */
  private final Set<String> shouldReinitEndpointClasses = Collections.synchronizedSet(new HashSet<String>());
  private final Set<Object> newWebServices = new HashSet<Object>();

  private JrWebServicesDescriptor descriptor = null;

  private JrWebServicesDeployer deployer = null;

  public WebServiceHelper(JrWebServicesDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public void jrRestore(final Object bundleDesc) {
    // Logs the count first, so a restore with zero services or no deployer still leaves a trace.
    jrLogger.info("Adding {} endpoints, deployer: {}", String.valueOf(getNewWebServices().size()), deployer);

    if (deployer != null) {
      for (Object webService : getNewWebServices()) {
        deployer.jrDeployWebService(webService, bundleDesc);
      }
    }
  }

  /**
   * Hooks WebServicesDeployerImpl into us, we will reuse 'deploy' method to initialize new web service in JRebel bundle.
   */
  public void setWebServicesDeployer(JrWebServicesDeployer deployer) {
    jrLogger.info("Saved deployer {}", deployer);
    this.deployer = deployer;
  }

  public Collection<?> getEndpoints() {
    return descriptor.getEndpoints();
  }

  public void addWebService(Object webService) {
    jrLogger.info("New web service {} detected.", webService);
    this.newWebServices.add(webService);
  }

  public Set<Object> getNewWebServices() {
    return this.newWebServices;
  }

  public Set<String> getReinitEndpointClasses() {
    return this.shouldReinitEndpointClasses;
  }

  public void registerEndpointClass(Class<?> klass) {
    // note: weak - otherwise gc works bad
    ReloaderFactory.getInstance().addClassReloadListener(klass, weak);
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    // remember the reloaded endpoint class so it gets reinitialized
    this.shouldReinitEndpointClasses.add(klass.getName());
  }

  @Override
  public int priority() {
    return 100;
  }

}
