/*
 * Holds what is known about one reloaded class: its dotted name, the URL it came from and the
 * resulting Class object. The slash-separated name is kept private so that setting it also
 * refreshes the public dotted name, while create fills only the dotted name and the URL.
 */
package com.talnolio.javarebel;

import java.net.URL;

public class ClassReloadInfo {

    public String className;
    public URL reloadedFromUrl;
    public Class reloadedClass;
    private String slashClassName;

    @Override
    public String toString() {
        // reloadedFromUrl must be set before this is called, because its toString is invoked
        // directly.
        return String.format("ClassReloadDto[slashClassName='%s'; reloadedFromUrl='%s'; class='%s']", getSlashClassName(), reloadedFromUrl.toString(), reloadedClass);
    }

    public String getSlashClassName() {
        return slashClassName;
    }

    public void setSlashClassName(String slashClassName) {
        this.slashClassName = slashClassName;
        // Example: "a/b/C" becomes "a.b.C", and null stays null.
        this.className = toDotClassName(slashClassName);
    }

    public static ClassReloadInfo create(String className, URL reloadedFromUrl) {
        ClassReloadInfo rv = new ClassReloadInfo();
        rv.className = className;
        rv.reloadedFromUrl = reloadedFromUrl;
        return rv;
    }

    private static String toDotClassName(String slashClassName) {
        if (slashClassName == null) {
            return null;
        }
        return slashClassName.replace("/", ".");
    }

}
