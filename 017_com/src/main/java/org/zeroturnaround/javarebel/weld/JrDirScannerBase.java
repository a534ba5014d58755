/*
 * Collects the URIs of beans.xml files met while scanning, and records in first-found order the
 * RebelSources that supplied one. scanRebelSource spots a hit by comparing the URI set's size
 * before and after the inherited scan, while scanForWebInfBeansXml checks the fixed WEB-INF
 * location directly; subclasses read both fields.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.scanner.ClasspathScanner;

/**
 * Base scanner class for JRebel Weld integration.
 */
public abstract class JrDirScannerBase extends ClasspathScanner {

  /**
   * A set, so the same beans.xml file found twice counts once.
   */
  protected Set beansXmlUris;
  protected LinkedHashSet rebelSourcesWithBeansXml;   // order is important

  protected boolean hasRebelSources;

  /**
   * Public constructor for JrDirScannerBase
   * 
   * @param log
   *          logger
   */
  public JrDirScannerBase(Logger log) {
    super(log);
    this.beansXmlUris = new HashSet();
    this.rebelSourcesWithBeansXml = new LinkedHashSet();
    this.hasRebelSources = false;
  }

  @Override
  protected void scanRebelSource(RebelSource r, File root) {
    int countBefore = beansXmlUris.size();
    super.scanRebelSource(r, root);
    // Growth means a new URI: size 2 before and 3 after records r, but a beans.xml already in the
    // set leaves r unrecorded.
    if(beansXmlUris.size() > countBefore) rebelSourcesWithBeansXml.add(r);
  }

  protected void scanForWebInfBeansXml(RebelSource r) {
    log.trace("Found web mapping to: {}", r);
    if(r.acceptPath("WEB-INF/beans.xml")) {
      File beansXml = new File(r.getDir(), "WEB-INF/beans.xml");
      if(beansXml.exists()) {
        addBeansXmlUri(beansXml);
        rebelSourcesWithBeansXml.add(r);
      }
    }
  }

  protected void scanFile(File f, String name, RebelSource r) {
    // Check beans.xml file
    if(f.getName().equals("beans.xml")) {
      if(r != null) {
        // The path asked of acceptPath is name and the file name joined as they stand.
        if(r.acceptPath(new StringBuffer().append(name).append(f.getName()).toString())) {
          addBeansXmlUri(f);
        }

      } else {
        // Without a RebelSource no path filter applies, so every beans.xml is taken.
        addBeansXmlUri(f);
      }
    }
    super.scanFile(f, name, r);
  }

  private void addBeansXmlUri(File beansXml) {
    beansXmlUris.add(beansXml.toURI());
    if(log.isTraceEnabled())
      log.trace("Found beans.xml: {}", beansXml.getAbsolutePath());
  }

}
