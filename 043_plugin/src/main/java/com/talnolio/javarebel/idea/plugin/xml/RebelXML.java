/*
 * Keeps one rebel.xml entity per IntelliJ module, created lazily in a static map under the class
 * lock and removed when that module is disposed. Generation passes this entity, its module and its
 * file to RebelXmlUtils, with forceNew false by default.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;

import java.util.IdentityHashMap;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelXML extends XMLEntity {

  private final static Log log = Log.getInstance(RebelXML.class);

  /**
   * Keyed by object identity, not equals, so each Module instance gets its own entry.
   */
  private static IdentityHashMap<Module, RebelXML> map = new IdentityHashMap<Module, RebelXML>();

  private Module module;

  public synchronized static RebelXML getInstance(@NotNull Module module) {
    RebelXML rebelXML = map.get(module);
    if (rebelXML == null) {
      rebelXML = new RebelXML(module);
      map.put(module, rebelXML);
      final Module key = module;
      // Without this, the static map would keep holding disposed modules.
      Disposer.register(module, new Disposable() {
        public void dispose() {
          // Locks the same monitor as the static synchronized getInstance.
          synchronized (RebelXML.class) {
            map.remove(key);
          }
        }
      });
    }
    return rebelXML;
  }

  private RebelXML(@NotNull Module module) {
    super(module, "rebel.xml");
    this.module = module;
  }

  @Override
  public void generate() {
    generate(false);
  }

  @Override
  public void generate(boolean forceNew) {
    RebelXmlUtils.generate(this, module, getFile(), forceNew);
  }
}
