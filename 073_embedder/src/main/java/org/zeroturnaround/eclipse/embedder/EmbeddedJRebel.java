/*
 * Wraps a JRebel jar file and serializes both licensing lookups, passing each unchanged to the
 * parent implementation.
 */
package org.zeroturnaround.eclipse.embedder;

import java.io.File;

import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;

public class EmbeddedJRebel extends JRebel {

  public EmbeddedJRebel(File jrebelJar) {
    super(jrebelJar);
  }

  /**
   * Locks this instance, so concurrent licensing calls run one at a time.
   */
  @Override
  public synchronized JRebelLicensing getLicensing(JRebelConfiguration configuration, JavaVM javaVM) {
    return super.getLicensing(configuration, javaVM);
  }

  /**
   * Uses the same lock as the two-argument overload.
   */
  @Override
  public synchronized JRebelLicensing getLicensing(JRebelConfiguration configuration) {
    return super.getLicensing(configuration);
  }

}
