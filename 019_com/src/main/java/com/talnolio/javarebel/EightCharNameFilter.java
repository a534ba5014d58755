/*
 * Accepts only entry names exactly eight characters long, whatever the directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

final class EightCharNameFilter implements FilenameFilter {

    public boolean accept(File f, String name) {
        return name.length() == 8;
    }

}
