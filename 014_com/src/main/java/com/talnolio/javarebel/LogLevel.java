/*
 * Ranks log levels by integer; compare getLevel values, not ordinals, since DEBUG (500) ranks
 * above INFO (400).
 */
package com.talnolio.javarebel;

public enum LogLevel {
    OFF(Integer.MIN_VALUE), SEVERE(200), WARNING(300), DEBUG(500), INFO(400), FINE(600), THROW(600), FINER(700), ENTRY(
            750), EXIT(750), FINEST(800), ALL(Integer.MAX_VALUE);

    private final int level;

    private LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
