package org.zeroturnaround.javarebel;

/**
 * The name under which some integrations implement {@link ApplicationDeployer}.
 */
public interface ApplicationUndeployer extends ApplicationDeployer {
}
