/*
 * Maps the type names met while rewriting one class: the class's own mapped name turns back into
 * its original name, and other included names go through a ClassVersions mapper. The public
 * constructor strips the "$$C$" and "$$F$" markers and may take a backward name for numbered inner
 * classes. From this it sets hasMapping and reportMappings, which with mapper decide what map
 * does. Results are cached per instance, and the static MARKER and UNMARKER add and remove the
 * leading '>' that map passes through.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

public class ClassRemapper extends NameRemapper {
    private static final Logger2 LOG = Logger2.getLogger("Remapper");
    private final Map<String, String> mappingCache = new HashMap<String, String>();
    protected final String originalName;
    protected final String internalName;

    private final ReloadModuleGroup loaderInfo;
    private final String mappedInternalName;
    protected final boolean reportMappings;
    protected final ClassVersions mapper;
    protected final boolean hasMapping;

    public ClassRemapper(String name, ReloadModuleGroup loaderInfo) {
        this(name, loaderInfo, null);
    }

    public ClassRemapper(String name, ReloadModuleGroup loaderInfo, ClassVersions config) {
        super(Opcodes.ASM9);

        this.originalName = name;
        this.internalName = ReloadSupport.stripMarker(name);

        String mappedName = this.internalName;
        this.loaderInfo = loaderInfo;

        boolean forcedMapping = false;
        boolean reportMappings = false;
        // Either marker is removed only from the local copy and turns on reportMappings;
        // originalName and internalName keep the form given.
        if (name.contains("$$C$")) {
            name = name.replace("$$C$", "");
            reportMappings = true;
        }
        if (name.contains("$$F$")) {
            name = name.replace("$$F$", "");
            reportMappings = true;
        }
        // Only a name with neither marker, left unchanged by stripMarker and matching the numbered
        // inner-class pattern, asks the config for a backward name; a different answer becomes the
        // mapped name.
        if (name.equals(mappedName) && ClassUtil.isInnerClassName(mappedName) &&
                config != null) {
            String mappedName2 = config.getBackwardName(mappedName, getLoaderInfo().getClassLoader());

            if (!mappedName.equals(mappedName2)) {
                forcedMapping = true;
                mappedName = mappedName2;
            }
        }

        // With no forced mapping and no config, a name that still differs from the mapped name
        // after removing either marker gets a ClassVersions built from the name.
        if (!forcedMapping && !name.equals(mappedName) &&
                !name.equals(mappedName.replace("$$C$", "")) &&
                !name.equals(mappedName.replace("$$F$", "")) && config == null) {
            config = ClassVersions.createFromName(loaderInfo, name);
        }

        this.mappedInternalName = mappedName;
        this.mapper = config;

        // hasMapping is false both for a forced mapping and when the marker-free name equals the
        // mapped name.
        this.hasMapping = !(forcedMapping || name.equals(mappedName));
        this.reportMappings = reportMappings;
    }


    /**
     * This form consults no config and strips only what stripMarker removes, so hasMapping just
     * tells whether stripMarker changed the name.
     */
    protected ClassRemapper(String name, ReloadModuleGroup loaderInfo, ClassVersions config, boolean reportMappings) {
        super(Opcodes.ASM9);
        this.originalName = name;
        this.internalName = ReloadSupport.stripMarker(name);

        this.mappedInternalName = ReloadSupport.stripMarker(name);
        this.loaderInfo = loaderInfo;
        this.mapper = config;
        this.reportMappings = reportMappings;

        this.hasMapping = !name.equals(this.mappedInternalName);
    }

    public String getOriginalName() {
        return this.originalName;
    }

    @Override
    public String map(String name) {
        if (name == null) return null;

        boolean unstripped = name.contains("$$C$");
        // The cache is read before the '>' test, and marked names are never stored, so they are
        // stripped again on each call.
        String mapped = this.mappingCache.get(name);
        if (mapped != null) return mapped;

        mapped = name;

        // a leading '>' marks a name that must be passed through unmapped
        if (name.charAt(0) == '>') {
            return name.substring(1);
        }
        if (name.equals(this.mappedInternalName)) {
            mapped = this.originalName;

        } else if (NameUtil.isExcludedName(name)) {
            mapped = name;
        } else if (this.mapper != null && ((com.talnolio.reload.ReloadSupport.isIncluded(name) || (unstripped && com.talnolio.reload.ReloadSupport.isIncluded(name.replace("$$C$", ""))))) &&

                (this.hasMapping || this.reportMappings)) {

            // Reached only with a mapper, an included name (also tried without "$$C$"), and
            // hasMapping or reportMappings set; "$$C$" is removed for the lookup and put back
            // afterwards by insertBeforeMarker.
            if (unstripped) {
                mapped = mapped.replace("$$C$", "");
            }
            ReloadModuleGroup nameLib = getLoaderInfo().findModuleGroup(mapped);
            // The mapper works on dotted names, so the name is converted to dots and back.
            mapped = this.mapper.mapName(mapped
                    .replace('/', '.'), nameLib)
                    .replace('.', '/');

            if (unstripped) {
                mapped = com.talnolio.reload.ReloadSupport.insertBeforeMarker(mapped, "$$C$");
            }
        }

        // Unchanged names are cached too, so later calls for them skip every check.
        this.mappingCache.put(name, mapped);
        if (!mapped.equals(name)) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("mapping in {}({}) from {} to {}", this.originalName, this.loaderInfo, name, mapped);
            }
            // Both the source and the mapped name are registered in dotted form with the module
            // group.
            if (this.reportMappings) {
                getLoaderInfo().registerClass(mapped.replace('/', '.'));
                getLoaderInfo().registerClass(name.replace('/', '.'));
            }
        }
        return mapped;
    }

    public ReloadModuleGroup getLoaderInfo() {
        return this.loaderInfo;
    }

    private static final NameRemapper MARKER = new MarkingRemapper(589824);

    private static final NameRemapper UNMARKER = new UnmarkingRemapper(589824);

    public static String markString(String name) {
        return MARKER.map(name);
    }

    public static Object markObject(Object value) {
        return MARKER.mapValue(value);
    }

    public static TypeDescriptor markType(TypeDescriptor type) {
        return (TypeDescriptor) MARKER.mapValue(type);
    }

    public static Handle markMethod(Handle method) {
        return (Handle) MARKER.mapValue(method);
    }

    public static String markDescriptor(String desc) {
        // A leading '(' marks a method descriptor for mapMethodDesc; anything else, null included,
        // goes to mapDesc.
        return desc != null && desc.startsWith("(") ? MARKER.mapMethodDesc(desc) : MARKER.mapDesc(desc);
    }

    public static String unmarkString(String name) {
        return UNMARKER.map(name);
    }

    public static Object unmarkObject(Object value) {
        return UNMARKER.mapValue(value);
    }

    public static TypeDescriptor unmarkType(TypeDescriptor type) {
        return (TypeDescriptor) UNMARKER.mapValue(type);
    }

    public static Handle unmarkMethod(Handle method) {
        return (Handle) UNMARKER.mapValue(method);
    }

    public static String unmarkDescriptor(String desc) {
        return desc != null && desc.startsWith("(") ? UNMARKER.mapMethodDesc(desc) : UNMARKER.mapDesc(desc);
    }
}
