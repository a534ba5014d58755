/*
 * Applies a changed module-info.class to a module that is already defined at run time.
 * registerModule records modules that live in file-system directories. init needs the lookups from
 * setBuiltinClassLoaderLookup to be set first; it gets handles into BuiltinClassLoader internals
 * and then registers each recorded file with the change detector. On onModuleInfoChanged,
 * reloadEntry reads the new descriptor and adds the reads edges, packages, exports, opens,
 * provides and uses that the live module lacks; it removes nothing. The public entry points are
 * synchronized on the class, guarding pendingModules and initialized.
 */
package com.talnolio.jrebelbase.jpms;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jdk.internal.loader.BuiltinClassLoader;
import jdk.internal.module.Modules;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class JpmsModuleReloader {
    private static Logger log;

    /**
     * builtinLookup must be able to reach BuiltinClassLoader's private fields. The lookup class of
     * lookup is the one whose mref method init resolves.
     */
    private static MethodHandles.Lookup builtinLookup;
    private static MethodHandles.Lookup lookup;
    /**
     * Target passed to the action for unqualified exports and opens, and logged as <everyone>.
     */
    private static Module everyoneModule;

    /**
     * All three are filled by init. nameToModuleGetter reads a loader's nameToModule map.
     * packageToModule is the static map itself, so puts change it live. mrefGetter reads the
     * module reference held by one of that map's values.
     */
    private static MethodHandle nameToModuleGetter;
    private static Map<String, Object> packageToModule;
    private static MethodHandle mrefGetter;

    /**
     * Entries are never removed from pendingModules. It holds modules waiting for init and also
     * serves as the list searched when a module changes.
     */
    private static boolean initialized = false;
    private static final List<ModuleInfoEntry> pendingModules = new ArrayList<>();

    public static void setBuiltinClassLoaderLookup(MethodHandles.Lookup builtinLookup,
            MethodHandles.Lookup lookup) {
        JpmsModuleReloader.builtinLookup = builtinLookup;
        JpmsModuleReloader.lookup = lookup;
    }

    public static void setEveryoneModule(Module everyoneModule) {
        JpmsModuleReloader.everyoneModule = everyoneModule;
    }

    /**
     * Only file: URIs naming a directory that contains module-info.class are tracked; other
     * schemes and plain files are ignored. Once init has succeeded, the entry is handed to the
     * change detector at once.
     */
    public static synchronized void registerModule(Module module, URI location) {
        if (location.getScheme().equals("file")) {
            File moduleLocation = new File(location);
            if (moduleLocation.isDirectory()) {
                File moduleInfoClassFile = new File(moduleLocation, "module-info.class");
                if (moduleInfoClassFile.exists()) {
                    ModuleInfoEntry entry = new ModuleInfoEntry(module, moduleInfoClassFile);
                    pendingModules.add(entry);
                    if (initialized) {
                        registerEntry(entry);
                    }
                }
            }
        }
    }

    /**
     * Does nothing before Java 9. If any handle lookup fails, the error is logged and initialized
     * stays false, so recorded modules are never registered with the detector.
     */
    public static synchronized void init() {
        if (!EnvironmentUtil.hasJava9()) {
            return;
        }
        log = LoggerFactory.getLogger("JPMS");
        try {
            nameToModuleGetter = builtinLookup.findGetter(BuiltinClassLoader.class, "nameToModule", Map.class);
            packageToModule = (Map<String, Object>) builtinLookup
                    .findStaticGetter(BuiltinClassLoader.class, "packageToModule", Map.class).invoke();
            mrefGetter = lookup.findVirtual(lookup.lookupClass(), "mref",
                    MethodType.methodType(ModuleReference.class));
        } catch (Throwable e) {
            log.error("Failed to acquire required method handles", e);
            return;
        }

        initialized = true;
        // Registers every entry recorded before init as well as any already present.
        pendingModules.forEach(JpmsModuleReloader::registerEntry);
    }

    private static void registerEntry(ModuleInfoEntry entry) {
        log.info("Registering module-info.class of "
                + "module '" + entry.module.getName() + "'"
                + " with change detector");
        com.talnolio.reload.ClassChangeDetector.registerFile(
                entry.module.getName(),
                entry.module.getClassLoader(),
                entry.moduleInfoFile);
    }

    /**
     * Reloads every tracked entry whose module has this name. The same module registered twice is
     * reloaded twice.
     */
    public static synchronized void onModuleInfoChanged(String moduleName) {
        if (!EnvironmentUtil.hasJava9()) {
            return;
        }
        log.infoEcho("Module changed: " + moduleName);
        pendingModules.stream()
                .filter(e -> e.module.getName().equals(moduleName))
                .forEach(JpmsModuleReloader::reloadEntry);
    }

    private static void reloadEntry(ModuleInfoEntry entry) {
        ModuleDescriptor descriptor;
        // Reads the descriptor from the file's current bytes. If the file is unreadable or
        // malformed, the error is logged and the module is left unchanged.
        try (InputStream moduleInfoInputStream = new FileInputStream(entry.moduleInfoFile)) {
            descriptor = ModuleDescriptor.read(moduleInfoInputStream);
        } catch (Exception e) {
            log.error("Failed to read module definition from {}", entry.moduleInfoFile, e);
            return;
        }

        Module module = entry.module;
        ClassLoader targetCl = module.getClassLoader();
        String moduleName = module.getName();

        try {
            // Each required module is looked up only in this module's layer. Missing ones are
            // logged and skipped; a reads edge is added only when the module cannot already read
            // the required one.
            descriptor.requires().forEach(req -> {
                Module reqModule = module.getLayer().findModule(req.name())
                        .orElse(null);
                if (reqModule == null) {
                    log.warn("Could not add read edge from {} to {}, "
                            + "because {} is not resolved", moduleName, req.name(), req.name());
                } else {
                    if (!module.canRead(reqModule)) {
                        log.info("Adding read edge: {} -> {}", moduleName, reqModule.getName());
                        Modules.addReads(module, reqModule);
                    }
                }
            });

            // New packages are only wired for modules on a BuiltinClassLoader. The loader's
            // nameToModule map gives this module's entry. The packageToModule values are scanned
            // for one whose mref is that same object, by identity, and the new package is mapped
            // to it. If nothing matches, the package is not added.
            descriptor.packages().forEach(pkg -> {
                if (!module.getPackages().contains(pkg)) {
                    log.info("Adding package {} to module {}", pkg, moduleName);
                    try {
                        if (targetCl instanceof BuiltinClassLoader) {
                            Map<String, ?> nameToModule = (Map<String, ?>) nameToModuleGetter.invoke(targetCl);
                            Object moduleDef = nameToModule.get(moduleName);
                            Object mref = null;
                            for (Object entry2 : packageToModule.values()) {
                                if ((Object) mrefGetter.invoke(entry2) == moduleDef) {
                                    mref = entry2;
                                    break;
                                }
                            }

                            if (mref != null) {
                                packageToModule.put(pkg, mref);
                            }
                        }
                    } catch (Throwable e) {
                        log.error("Failed to add package {} to module {}", pkg, moduleName, e);
                    }
                }
            });

            // An export is added only when it is not already in place and module.getPackages()
            // lists the source package. Qualified targets not found in the layer are skipped
            // without a message.
            descriptor.exports().forEach(exp -> {
                try {
                    forEachTarget(module, exp.isQualified(), exp.targets(), to -> {
                        if (!module.isExported(exp.source(), to)) {
                            if (module.getPackages().contains(exp.source())) {
                                log.info("Updating {}: exports {} to {}", moduleName, exp.source(),
                                        to == everyoneModule ? "<everyone>" : to.getName());
                                Modules.addExports(module, exp.source(), to);
                            }
                        }
                    });
                } catch (Exception e) {
                    log.error("Failed to update {}", moduleName, e);
                }
            });

            // Opens follow the same rules as exports, checked with isOpen instead of isExported.
            descriptor.opens().forEach(op -> {
                try {
                    forEachTarget(module, op.isQualified(), op.targets(), to -> {
                        if (!module.isOpen(op.source(), to)) {
                            if (module.getPackages().contains(op.source())) {
                                log.info("Updating {}: opens {} to {}", moduleName, op.source(),
                                        to == everyoneModule ? "<everyone>" : to.getName());
                                Modules.addOpens(module, op.source(), to);
                            }
                        }
                    });
                } catch (Exception e) {
                    log.error("Failed to update {}", moduleName, e);
                }
            });

            // Service and provider classes are loaded through the module's loader without
            // initialization. If the service class fails to load, all its providers are skipped.
            // If one provider fails to load, only that provider is skipped.
            descriptor.provides().forEach(provides -> {
                log.info("Updating {}: provides {} with {}", moduleName, provides.service(),
                        provides.providers());
                try {
                    Class<?> serviceClass = Class.forName(provides.service(), false, targetCl);
                    provides.providers().forEach(p -> {
                        try {
                            Class<?> providerClass = Class.forName(p, false, targetCl);
                            Modules.addProvides(module, serviceClass, providerClass);
                        } catch (Exception e) {
                            log.error("Failed to update {}", moduleName, e);
                        }
                    });
                } catch (Exception e) {
                    log.error("Failed to update {}", moduleName, e);
                }
            });

            descriptor.uses().forEach(use -> {
                log.info("Updating {}: uses {}", moduleName, use);
                try {
                    Class<?> serviceClass = Class.forName(use, false, targetCl);
                    Modules.addUses(module, serviceClass);
                } catch (Exception e) {
                    log.error("Failed to update {}", moduleName, e);
                }
            });
        } catch (Exception e) {
            log.error("Failed to reload module {}", descriptor.name(), e);
        }
    }

    /**
     * Calls action once for each named target found in the module's layer, or once with
     * everyoneModule when the directive is unqualified.
     */
    private static void forEachTarget(Module module, boolean hasTargets, Set<String> targets,
            Consumer<Module> action) {
        if (hasTargets) {
            targets.forEach(name -> {
                module.getLayer().findModule(name).ifPresent(action);
            });
        } else {
            action.accept(everyoneModule);
        }
    }
}
