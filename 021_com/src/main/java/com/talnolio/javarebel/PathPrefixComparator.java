package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Orders contexts so that a context whose path starts with another's path
 * comes first; unrelated paths compare as equal.
 */
public final class PathPrefixComparator implements Comparator {

    /**
     * null counts as the root. The trailing slash keeps "/app" from being treated as a prefix of
     * "/application".
     */
    private static String pathOf(Context context) {
        String path = context.getPath();
        if (path == null) {
            path = "/";
        }

        if (!(path.endsWith("/"))) {
            path = path + "/";
        }

        return path;
    }

    public final int compare(Object o1, Object o2) {
        Context context1 = (Context) o1;
        Context context2 = (Context) o2;
        String path1 = pathOf(context1);
        String path2 = pathOf(context2);
        if (path1.equals(path2)) {
            return 0;
        } else if (path1.startsWith(path2)) {
            // The longer, more specific path sorts first, so "/a/b/" comes before "/a/".
            return -1;
        } else if (path2.startsWith(path1)) {
            return 1;
        } else {
            return 0;
        }
    }
}
