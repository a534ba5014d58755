/*
 * Interface exposing a primary and a replaceable secondary component alongside ConfigurationCache.
 */
package com.talnolio.javarebel;

public interface BytecodeSource extends ConfigurationCache
{
  PrimaryComponent getPrimary();

  SecondaryComponent getSecondary();

  void setSecondary(SecondaryComponent secondary);
}
