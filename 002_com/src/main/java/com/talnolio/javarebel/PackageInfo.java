/*
 * Returns the package's implementation title, or the jar manifest's Implementation-Title when the
 * package has none.
 */
package com.talnolio.javarebel;

public class PackageInfo {

    public static String getImplementationTitle() {
        String title = PackageInfo.class.getPackage().getImplementationTitle();
        if (title == null) {
            title = ManifestReader.getManifestValue("Implementation-Title");
        }
        return title;
    }
}
