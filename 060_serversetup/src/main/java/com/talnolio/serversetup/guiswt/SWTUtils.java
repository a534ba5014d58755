/*
 * Converts AWT colors to SWT colors and loads images from the /images/ resource folder, for use by
 * both dialogs.
 */
package com.talnolio.serversetup.guiswt;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

/**
 * Utility class to avoid some code duplication across main SWT UI
 * 
 */
final class SWTUtils {

    public static Color getColor(Device device, java.awt.Color color) {
        return new Color(device, color.getRed(), color.getGreen(), color.getBlue());
    }

    public static Image getImage(Device device, String name) {
        // The resource path is /images/ plus the name, so door_in.png becomes /images/door_in.png;
        // the finally block closes the stream once the Image has read it.
        InputStream stream = SWTUtils.class.getResourceAsStream("/images/" + name);

        try {
            System.out.println(stream);
            return new Image(device, stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
}
