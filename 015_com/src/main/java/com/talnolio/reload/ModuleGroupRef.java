/*
 * Pairs a module group with the reload generation current at creation, which getGroup compares.
 */
package com.talnolio.reload;

class ModuleGroupRef
{
  final ReloadModuleGroup group;
  final int generation;

  ModuleGroupRef(ReloadModuleGroup group)
  {
    this.group = group;
    this.generation = ReloadSupport.getReloadGeneration();
  }
}
