/*
 * Tracks JAX-WS endpoint state across class reloads. Services reported through addWebService build
 * up in a set, and jrRestore deploys them through the deployer given to setWebServicesDeployer; if
 * no deployer was set, jrRestore only logs. The reloader watches each endpoint class passed to
 * registerEndpointClass, and every class event records that class's name for later
 * reinitialization.
 */
package org.zeroturnaround.jrebel.core.glassfish.ws;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDeployer;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDescriptor;

/**
 * Connects JAX-WS lifecycle with watchers.
 *
 */
public class WebServiceHelper implements ClassEventListener {

  private static final Logger jrLogger = LoggerFactory.getLogger("GlassFish");

  private final ClassEventListener weak = WeakUtil.weakCEL(this);

  /**
   * Stores class names rather than classes, so repeated events for one class collapse into a
   * single entry; getReinitEndpointClasses returns this live set itself.
   */
  private final Set<String> shouldReinitEndpointClasses = Collections.synchronizedSet(new HashSet<String>());

  private final Set<Object> newWebServices = new HashSet<Object>();

  private JrWebServicesDescriptor descriptor = null;
  private JrWebServicesDeployer deployer = null;

  public WebServiceHelper(JrWebServicesDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * Deploys the newly detected web services.
   *
   * @param bundleDesc Bundle descriptor.
   */
  public void jrRestore(Object bundleDesc) {
    jrLogger.info("Adding {} endpoints, deployer: {}", String.valueOf(getNewWebServices().size()), deployer);

    if (deployer != null) {
      // The set is not cleared afterwards, so each call deploys every service added so far.
      for (Object webService : getNewWebServices()) {
        deployer.jrDeployWebService(webService, bundleDesc);
      }
    }
  }

  public void setWebServicesDeployer(JrWebServicesDeployer deployer) {
    jrLogger.info("Saved deployer {}", deployer);
    this.deployer = deployer;
  }

  public Collection<?> getEndpoints() {
    return descriptor.getEndpoints();
  }

  public void addWebService(Object service) {
    jrLogger.info("New web service {} detected.", service);
    newWebServices.add(service);
  }

  public Set<Object> getNewWebServices() {
    return newWebServices;
  }

  public Set<String> getReinitEndpointClasses() {
    return shouldReinitEndpointClasses;
  }

  public void registerEndpointClass(Class<?> klass) {
    // Registers the one shared weak wrapper rather than this helper itself; its events reach
    // onClassEvent.
    ReloaderFactory.getInstance().addClassReloadListener(klass, weak);
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    // Every event type is handled the same way, and the eventType argument is ignored.
    shouldReinitEndpointClasses.add(klass.getName());
  }

  public int priority() {
    return 100;
  }
}
