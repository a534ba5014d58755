/*
 * Keeps the plugin's icon resources in one enum, where each constant maps a resource path to an
 * Icon. IconLoader loads each icon relative to RebelImage when the constant is constructed, and
 * that happens for every constant once the enum class is initialized. An AWT Image is made from
 * the Icon only when getImage is first called for that constant, and it is then kept. clearCache
 * passes straight through to IconLoader's own cache.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import com.intellij.openapi.util.IconLoader;

import java.awt.Image;

import javax.swing.Icon;

/**
 * Wrapper for all plugin icons. Used to be able to keep all plugin icons in one place.
 */
public enum RebelImage {

    /**
     * Each path starts with "/", so it names a resource from the classpath root and not a path
     * relative to this package.
     */
    ZT_13X13("/icons/zt_13x13.png"),
    ZT_16X16("/icons/zt_16x16.png"),
    ZT_32X32("/icons/zt_32x32.png"),
    ZT_64X64("/icons/zt_64x64.png"),
    DEBUG_13X13("/icons/debug_13x13.png"),
    DEBUG_16X16("/icons/debug_16x16.png"),
    RUN_13X13("/icons/run_13x13.png"),
    RUN_16X16("/icons/run_16x16.png"),
    RUN_OR_DEBUG_13X13("/icons/run-or-debug_13x13.png"),
    RUN_OR_DEBUG_16X16("/icons/run-or-debug_16x16.png"),
    JREBEL_16X16("/icons/jrebel.png"),
    JREBEL_WHITE_30X30("/icons/jrebel_white_30x30.png"),
    CLOUD_16X16("/icons/cloud_16x16.png"),
    CLOUD_SYNC_MODULE("/icons/sync-module.svg"),
    ROCKET_16X16("/icons/rocket_16x16.png"),
    ROCKET_40X40("/icons/rocket_40x40.png"),
    BUG_40X40("/icons/bug_40x40.png"),
    LAUNCHER_MENU("/icons/menu_launcher.png"),
    JR_LOGO("/icons/jr_logo.png"),
    XR_LOGO("/icons/xrebel_logo.png"),
    EDIT_PENCIL("/icons/edit.png"),
    LOADER("/icons/loader.gif"),
    CLOSE_NPS_POPUP("/icons/close_view_eclipse.png"),
    IJ_NATIVE_REFRESH("/actions/refresh.png"),
    INFO_18X18("/icons/info_18x18.png"),
    BULB("/icons/bulb.svg"),
    TICKET("/icons/ticket.svg"),
    JREBEL_LOGO_XL("/icons/jrebel_logo_xl.svg"),
    BUILDING("/icons/building.svg"),
    USER("/icons/user.svg"),
    GUIDE_CHECK("/icons/guide/check.png"),
    GUIDE_CLOSE("/icons/guide/close.png"),
    GUIDE_DOWN("/icons/guide/down.png"),
    GUIDE_DUKE_THUMBUP("/icons/guide/illustration-duke-thumbup.png"),
    GUIDE_LOCK("/icons/guide/lock.png"),
    GUIDE_ROCKET("/icons/guide/rocket_32x32.png"),
    GUIDE_UP("/icons/guide/up.png"),
    GUIDE_ERROR("/icons/guide/error.png"),
    GUIDE_HEADER("/icons/guide/header.png"),
    GUIDE_TOOL_WINDOW("/icons/guide/guide_tool_window.svg"),
    JRCONSOLE_ERROR("/icons/console/jr-icon-error-universal.svg"),
    JRCONSOLE_WARN("/icons/console/jr-icon-attention-universal.svg"),
    JRCONSOLE_INFO("/icons/console/jr-icon-success-universal.svg"),
    JRCONSOLE_NORMAL("/icons/console/jr-icon-default.svg"),
    BROKER_MODULE_BLUE("/icons/broker/module-blue.svg"),
    BROKER_MODULE_GRAY("/icons/broker/module-gray.svg"),
    BROKER_MODULE_GREEN("/icons/broker/module-green.svg"),
    BROKER_MODULE_RED("/icons/broker/module-red.svg"),
    BROKER_MODULE_YELLOW("/icons/broker/module-yellow.svg"),
    BROKER_JVM("/icons/broker/jvm.svg"),
    BROKER_JVM_GRAY("/icons/broker/jvm-gray.svg"),
    BROKER_ZONE("/icons/broker/zone.svg"),
    BROKER_ZONE_GRAY("/icons/broker/zone-gray.svg"),
    BROKER_BROKER_GREEN("/icons/broker/broker-green.svg"),
    BROKER_BROKER_RED("/icons/broker/broker-red.svg"),
    BROKER_MENU_CONNECT("/icons/broker/menu-connect.svg"),
    BROKER_MENU_DEBUG("/icons/broker/menu-debug.svg"),
    BROKER_MENU_DELETE("/icons/broker/menu-delete.svg"),
    BROKER_MENU_DISCONNECT("/icons/broker/menu-disconnect.svg"),
    BROKER_MENU_REFRESH("/icons/broker/menu-refresh.svg"),
    BROKER_MENU_SYNC("/icons/broker/menu-sync.svg"),
    BROKER_MENU_SYNC_MODULE("/icons/broker/menu-.svg");

    /**
     * Set once in the constructor and never replaced, so every call to getIcon returns the same
     * Icon object.
     */
    private final Icon icon;
    /**
     * Stays null until the first call to getImage, and is only read or written inside that
     * synchronized method.
     */
    private Image image;


    /**
     * Paths are not checked here; how a missing resource is handled depends on IconLoader.
     */
    RebelImage(String imagePath) {
        this.icon = IconLoader.getIcon(imagePath, RebelImage.class);
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * The method locks on the enum constant, so two threads making the first call together convert
     * the icon only once, and later calls get the stored Image.
     */
    public synchronized Image getImage() {
        if (image == null) {
            image = IconLoader.toImage(icon);
        }

        return image;
    }

    /**
     * Only IconLoader's cache is cleared; the icon and image fields already held by each constant
     * keep their values.
     */
    public static void clearCache() {
        IconLoader.clearCache();
    }
}
