package com.talnolio.javarebel;

/**
 * refresh() updates the timestamp that getLastModified() reports.
 */
public interface Monitored {
    /**
     * Refresh timestamp.
     */
    void refresh();

    /**
     * Returns last modified time stamp.
     *
     * @return last modified time stamp
     */
    long getLastModified();
}
