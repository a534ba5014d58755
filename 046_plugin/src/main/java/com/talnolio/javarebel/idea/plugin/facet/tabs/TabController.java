/*
 * Coordinates the JRebel facet editor's general and remote-servers tabs around one shared property
 * storage, which is loaded from the facet configuration and from whether the module's rebel.xml
 * exists. Each tab reports its reset or apply to the controller. Only when every tab has reported
 * does the controller restore, or validate, save and apply, across all tabs. Modification is
 * judged from the storage alone, not from the individual tabs.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.remoting.utils.PropStorage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class TabController {

  private final List<AbstractJRebelTab> tabs;
  private final PropStorage<PropKey> storage;
  private static final Log log = Log.getInstance(TabController.class);
  /**
   * Shared by onReset and onApply, and set back to zero each time it reaches the tab count.
   */
  private final AtomicInteger actionLatchCounter = new AtomicInteger();

  public TabController(FacetEditorContext editorContext) {
    final Module module = editorContext.getModule();
    final JRebelFacet facet = JRebelFacet.getInstance(module);

    // init() runs before the tabs are built, so the storage is already filled when each tab
    // receives this controller.
    this.storage = new PropStorage<PropKey>() {

      @Override
      protected void doInitStorage(Map<PropKey, Object> storage) {
        loadStorageFromFacet(module, facet, storage);
      }

      @Override
      protected void processValueToSave(@Nonnull PropKey key, @Nonnull Object value) {
        saveStorageKeyToFacet(facet, key, value);
      }

    }.init();

    // This order sets the order of validation, apply, reset and the getTabs array; the list size,
    // two, is the count the latch waits for.
    this.tabs = Arrays.asList(
            new GeneralTab(this, editorContext),
            new RemoteServersTab(this, editorContext));
  }

  @NotNull
  public PropStorage<PropKey> getStorage() {
    return storage;
  }

  public boolean isModified() {
    return storage.isStorageChanged();
  }

  void onReset(@NotNull AbstractJRebelTab tab) {
    // Every tab reports its reset; the shared reset runs once the last one has done so
    int counter = actionLatchCounter.incrementAndGet();
    // With two tabs, the first call yields 1 and does nothing; the second yields 2, clears the
    // counter and runs the reset.
    if (counter == tabs.size()) {
      actionLatchCounter.set(0);
      processDataReset();
    }
  }

  void onApply(@NotNull AbstractJRebelTab tab) throws ConfigurationException {
    // Every tab reports its apply; the shared save runs once the last one has done so
    int counter = actionLatchCounter.incrementAndGet();
    if (counter == tabs.size()) {
      // The counter is cleared before saving, so a save that throws still leaves the next round
      // starting from zero.
      actionLatchCounter.set(0);
      this.processDataSave();
      // Reached only when processDataSave returns without throwing.
      storage.fixState();
    }
  }

  private void processDataReset() {
    // Restoring comes before any doReset, so each tab reloads from the restored values.
    storage.restore();
    Iterator tab = tabs.iterator();

    while (tab.hasNext()) {
      AbstractJRebelTab t = (AbstractJRebelTab) tab.next();
      t.doReset();
    }

  }

  private void processDataSave() throws ConfigurationException {
    // Every tab is validated before the storage is written to the facet and any tab applies, so
    // one invalid tab means neither the facet configuration nor any tab takes the values.
    try {
      Iterator e = tabs.iterator();

      while (e.hasNext()) {
        AbstractJRebelTab t = (AbstractJRebelTab) e.next();
        t.doValidate();
      }

      // The tabs' apply reads the facet configuration, so it is written first.
      storage.saveStorage();
      e = tabs.iterator();

      while (e.hasNext()) {
        AbstractJRebelTab t = (AbstractJRebelTab) e.next();
        t.doApply();
      }
    } catch (Exception ex) {
      if (ex instanceof ConfigurationException) {
        throw (ConfigurationException) ex;
      } else {
        log.error("Detected unexpected error in tab apply processing", ex);
        throw new Error("Unexpected error, see log", ex);
      }
    }
  }

  private void loadStorageFromFacet(@NotNull Module module, @NotNull JRebelFacet facet, @NotNull Map<PropKey, Object> storage) {
    JRebelFacetConfiguration config = facet.getConfiguration();
    // A blank or whitespace-only directory is stored as null.
    String xmlDir = StringUtils.trimToNull(config.getXmlDir());
    // The enabled flag comes from rebel.xml existing, not from the configuration, and
    // saveStorageKeyToFacet has no case for it, so it is not written back there.
    boolean rebelXmlExists = RebelXML.getInstance(module).exists();
    storage.put(PropKey.KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION, config.isManualXML());
    storage.put(PropKey.KEY_TEXT_PATH_CONFIG_FILE_LOCATION, xmlDir);
    storage.put(PropKey.KEY_JREBEL_ENABLED, rebelXmlExists);
  }

  private void saveStorageKeyToFacet(@NotNull JRebelFacet facet, @NotNull PropKey key, @NotNull Object value) {
    JRebelFacetConfiguration config = facet.getConfiguration();
    // Only the override flag and the path map to configuration setters; any other key leaves the
    // configuration unchanged.
    switch (key) {
      case KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION:
        config.setManualXML(((Boolean) value).booleanValue());
        break;
      case KEY_TEXT_PATH_CONFIG_FILE_LOCATION:
        config.setXmlDir((String) value);
    }
  }

  @NotNull
  public FacetEditorTab[] getTabs() {
    // A new array is built on each call, in the same order as the list.
    FacetEditorTab[] tabArray = tabs.toArray(new FacetEditorTab[tabs.size()]);

    return tabArray;
  }
}
