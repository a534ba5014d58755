/*
 * Asks several licensing sources in a fixed order and returns the first license that is either
 * valid or accepted by its validator. If none qualifies, it falls back to an invalid license,
 * taking the one from the configured preferred source first and otherwise the earliest one
 * collected. When no source returns anything, it throws. A LicensingException thrown by any source
 * is not caught here, so it ends the whole search.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

public class CompositeLicensingSource implements LicensingSource {

    public static final int SOURCE_FILE = 0;
    public static final int SOURCE_SERVER = 1;

    private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

    /**
     * Insertion order decides the query order: extra, then preferred, then server, then file. The
     * preferred source is always one of the last two, so adding it again is ignored. For example,
     * with the file source preferred, the order becomes extra, file, server.
     */
    private final Set<LicensingSource> sources = new LinkedHashSet<LicensingSource>();
    private final LicenseFileSource fileSource = new LicenseFileSource();
    private final LicenseServerSource serverSource = new LicenseServerSource();

    public CompositeLicensingSource(LicensingSource extra) {
        if (extra != null) {
            sources.add(extra);
        }
        sources.add(preferredSource());
        sources.add(serverSource);
        sources.add(fileSource);
    }

    @Override
    public LicenseInfo getLicense() throws LicensingException {
        Map<LicensingSource, LicenseInfo> licenses = new LinkedHashMap<LicensingSource, LicenseInfo>();
        for (LicensingSource source : sources) {
            LicenseInfo info = source.getLicense();
            // A license whose isValid is false but whose validator passes is still accepted at
            // once, and the remaining sources are not queried.
            if (info != null && (info.isValid() || (info.hasValidator() && info.checkValidator()))) {
                // valid license was found - mission complete
                return info;
            } else if (info != null) {
                // Invalid licenses are kept in query order so that selectLicense can fall back to
                // the earliest one.
                licenses.put(source, info);
            } else {
                logger.info(" --> This licensing source didn't find valid licensing");
            }
        }

        return selectLicense(licenses);
    }

    private LicenseInfo selectLicense(Map<LicensingSource, LicenseInfo> licensesInitialized) throws LicensingException {
        // preferred type
        LicenseInfo info = licensesInitialized.get(preferredSource());

        // a license was found from any source
        if (info == null && !licensesInitialized.isEmpty()) {
            // With no preferred entry, this picks the first source in query order that returned a
            // non-null license.
            info = licensesInitialized.values().iterator().next();
        }

        // a license was found
        if (info != null) return info;

        // no licensing was found from any source
        logger.warn("All licenses sources have failed!");
        throw new LicensingException(new LicensingMessage("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND"));
    }

    private LicensingSource preferredSource() {
        // Any configured value other than 0 or 1 falls through to the server source.
        switch (LicensingConfig.getPreferredLicense()) {
            case SOURCE_FILE:
                return fileSource;
            case SOURCE_SERVER:
            default:
                return serverSource;
        }
    }

    public boolean hasServerLicense() {
        return serverSource.isConfigured();
    }

}
