/*
 * Always returns the string given at construction, which may be null.
 */
package org.zeroturnaround.javarebel.util;

class StringVersionDetector implements FrameworkVersionDetector
{
  final String version;
  
  StringVersionDetector(String version)
  {
    this.version = version;
  }
  
  public String detectVersion()
  {
    return version;
  }

}
