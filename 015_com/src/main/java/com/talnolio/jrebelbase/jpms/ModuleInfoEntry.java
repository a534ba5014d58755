/*
 * Pairs a module with the module-info.class file that JpmsModuleReloader watches for it.
 */
package com.talnolio.jrebelbase.jpms;

import java.io.File;

class ModuleInfoEntry {
    Module module;
    File moduleInfoFile;

    ModuleInfoEntry(Module module, File moduleInfoFile) {
        this.module = module;
        this.moduleInfoFile = moduleInfoFile;
    }
}
