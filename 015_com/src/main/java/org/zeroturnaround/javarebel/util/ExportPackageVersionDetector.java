package org.zeroturnaround.javarebel.util;

import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.EXPORTED_PACKAGE_VERSION_PATTERN;
import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.extractExportPackageEntries;
import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.manifest;

import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;

/**
 * Extract version from Export-Package {@link Attributes#getValue(String)} attribute from manifest. As manifest does not have separate attribute for
 * version, the latter may be added to one of the exported packages.
 * 
 */
class ExportPackageVersionDetector implements FrameworkVersionDetector
{
  final Class target;

  ExportPackageVersionDetector(Class clazz)
  {
    target = clazz;
  }

  public String detectVersion()
  {
    try {
      Manifest manifest = manifest(target);
      Attributes attrs = manifest.getMainAttributes();
      String value = attrs.getValue("Export-Package");
      if (value == null) {
        return null;
      }
      List<String> entries = extractExportPackageEntries(value);
      // The trailing ";" keeps "com.a" from matching "com.ab;...". An entry with no attributes
      // never matches.
      String packageName = target.getPackage().getName() + ";";
      for (String entry : entries) {
        if (entry.startsWith(packageName)) {
          // The greedy prefix takes the last "version=". Non-digits such as quotes or "[" are
          // skipped, and only major.minor is kept. For example, version="[1.0.5,2)" gives "1.0".
          Matcher m = EXPORTED_PACKAGE_VERSION_PATTERN.matcher(entry);
          if (m.matches()) {
            return m.group(1);
          }
        }
      }
      return null;
    }
    catch (Throwable e) {
      // ignore
      return null;
    }
  }

}
