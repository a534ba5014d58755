package com.talnolio.reload;

/**
 * A module group registered under a name, with the reload generation current at registration.
 * ReloadModuleGroup.getModuleGroup hands the group out only for versions up to that generation.
 */
class VmClasses {

  final ReloadModuleGroup group;
  final int version;

  VmClasses(ReloadModuleGroup group) {
    this.group = group;
    this.version = ReloadSupport.getReloadGeneration();
  }
}
