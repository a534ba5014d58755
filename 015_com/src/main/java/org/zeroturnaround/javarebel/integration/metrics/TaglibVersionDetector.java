/*
 * Turns two known integers into a version string, for example major 3 and minor 1 give "3.1". The
 * string then goes through the major-minor-only handling of the superclass.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;

public class TaglibVersionDetector extends MajorMinorOnlyFrameworkVersion{

    public TaglibVersionDetector(final int major, final int minor) {
        super(new FrameworkVersionDetector() {

            @Override
            public String detectVersion() {
                return major + "." + minor;
            }

        });
    }
}
