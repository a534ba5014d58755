/*
 * Lets callers pick a server container root or jrebel jar, given a title and starting directory.
 */
package com.talnolio.serversetup.common;

import java.io.File;

public interface FileChooseProvider {
    File doChooseServerContainerRoot(Object root, String title, File defaultDir);
    File doChooseJRebelJarArchive(Object root, String title, File defaultDir);
}
