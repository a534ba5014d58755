package com.talnolio.javarebel;

/**
 * Holds the setting for echoing log messages to the IDE console.
 */
final class IdeConsole {

    private IdeConsole() {}

    /**
     * Read once at class initialisation and true by default; later changes to the property are not
     * seen.
     */
    final static boolean consoleLogEnabled = ConfigProperties.getBoolean("rebel.ide.console_log", true);
}
