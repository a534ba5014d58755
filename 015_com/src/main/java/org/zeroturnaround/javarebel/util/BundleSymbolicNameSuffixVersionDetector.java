package org.zeroturnaround.javarebel.util;

import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.VERSION_SUFFIXED_NAME_PATTERN;
import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.manifest;

import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;

/**
 * Extract version from Bundle-SymbolicName {@link Attributes#getValue(String)} attribute from manifest.
 * As symbolic name does not have separate attribute for version, the latter may be added at the end.
 * 
 */
class BundleSymbolicNameSuffixVersionDetector implements FrameworkVersionDetector
{
  final Class target;
  
  BundleSymbolicNameSuffixVersionDetector(Class clazz)
  {
    target = clazz;
  }
  
  public String detectVersion()
  {
    try {
      Manifest manifest = manifest(target);
      Attributes attrs = manifest.getMainAttributes();
      String value = attrs.getValue("Bundle-SymbolicName");
      if (value == null) {
        return null;
      }
      // The digits must be followed by ";" or the end of the value. For example,
      // "org.foo.bar_1.2.3;singleton:=true" gives "1.2.3". Digits earlier in the name are skipped
      // when they are followed by other text.
      Matcher m = VERSION_SUFFIXED_NAME_PATTERN.matcher(value);
      if (!m.matches()) {
        return null;
      }
      return m.group(1);
    }
    catch (Throwable e) {
      // ignore
      return null;
    }
  }

}
