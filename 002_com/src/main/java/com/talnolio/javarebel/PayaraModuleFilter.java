/*
 * File-name filter that GlassFishDetector uses to spot Payara modules. It accepts any non-null
 * name containing payara in any letter case.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

class PayaraModuleFilter implements FilenameFilter {
  final GlassFishDetector detector;

  PayaraModuleFilter(GlassFishDetector detector) {
    this.detector = detector;
  }

  @Override
  public boolean accept(File dir, String name) {
    return name != null && name.toLowerCase().contains("payara");
  }
}
