/*
 * A module facet that carries the JRebel settings, found by the ID type id both here and in the
 * facet action. Besides the standard facet plumbing, it reads its configuration to decode the
 * hex-encoded private key and to decide whether remoting can be used.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.remoting.util.IoUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelFacet extends Facet<JRebelFacetConfiguration> {

  /**
   * Type id used with FacetManager.getFacetByType to find a module's JRebel facet.
   */
  public static final FacetTypeId<JRebelFacet> ID = new FacetTypeId<JRebelFacet>("JRebel");

  public JRebelFacet(@NotNull Module module) {
    // Looks up the registered facet type by ID and sets name "JRebel", a fresh default
    // configuration and no underlying facet.
    this(FacetTypeRegistry.getInstance().findFacetType(ID), module, "JRebel", new JRebelFacetConfiguration(), null);
  }

  public JRebelFacet(@NotNull FacetType facetType, @NotNull Module module, String s, @NotNull JRebelFacetConfiguration jRebelFacetConfiguration, Facet facet) {
    super(facetType, module, s, jRebelFacetConfiguration, facet);
  }

  @Nullable
  public static JRebelFacet getInstance(@NotNull Module module) {
    return FacetManager.getInstance(module).getFacetByType(ID);
  }


  public byte[] getPrivateKey() {
    try {
      return IoUtil.fromHex(getConfiguration().getPrivateKey());
    } catch (NullPointerException e) { // no private key exists
      // Callers must handle null: it stands for a key that could not be read, whether it is
      // missing or fails to decode. Failures other than NullPointerException are also logged.
      return null;
    } catch (Exception e) {
      RebelLog.error(e);
      return null;
    }
  }

  public boolean isReadyToRemote() {
    // Because && binds tighter than ||, a URL is always required, and then either remoting must be
    // on with a key, or secure must be off. Example: secure false, remoting off, URL set gives
    // true; remoting on, secure true, key null gives false.
    return (getConfiguration().isRemotingEnabled() && getConfiguration().getPrivateKey() != null || !getConfiguration().isSecure()) && getConfiguration().getUrl() != null;
  }

}
