/*
 * Declares three open overloads: no arguments, a root folder with jrebel jar and GUI Java home, or
 * those plus a FileChooseProvider.
 */
package com.talnolio.serversetup;

import com.talnolio.serversetup.common.FileChooseProvider;

import java.io.File;

public interface ShowableServerSetupGUI {
    void open();
    void open(File root, File jrebelJar, File guiJavaHome);
    void open(FileChooseProvider provider, File root, File jrebelJar, File guiJavaHome);    
}
