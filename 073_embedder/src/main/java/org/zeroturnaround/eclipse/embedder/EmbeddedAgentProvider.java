/*
 * Supplies the JRebel agent as an EmbeddedJRebel built from the provider's resolvedLocation.
 */
package org.zeroturnaround.eclipse.embedder;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;

public class EmbeddedAgentProvider extends AgentProvider {
  public JRebel getAgent() {
    // Each call builds a new instance.
    return new EmbeddedJRebel(this.resolvedLocation);
  }
}
