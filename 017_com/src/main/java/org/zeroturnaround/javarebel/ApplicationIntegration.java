/*
 * Declares how applications are registered and unregistered by a File, given a deployer, excluded
 * from deletion on update, and given a version.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Collection;

public interface ApplicationIntegration {

  void registerApplication(File classLoader);

  void unregisterApplication(File classLoader);

  void registerDeployer(File classLoader, ApplicationDeployer deployer);

  void setExcludePathsForDeletingOnUpdate(Collection tempDirNames);

  void registerVersion(File d);

}
