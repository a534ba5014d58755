/*
 * Indexes slash-separated paths by their parent so that the direct children of any path can be
 * listed, with the empty path standing for the root. A path's parent is the text before its last
 * slash, ignoring a trailing slash. Intermediate directories are not created: adding "a/b/c"
 * registers it under "a/b" but adds neither "a" nor "a/b" as paths.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates a path tree from the set of paths given at construction time.
 * Otherwise, it can be used to build the path tree stepwise through the
 * {@link #addPath(String)} method.
 */
public class SetPathTree implements PathTree2 {

    /**
     * Holds every registered path plus the empty root path, and is handed out only as a read-only
     * view.
     */
    private final Set<String> allPaths;
    /**
     * Parent keys are stored without a trailing slash. Child values keep their form, including any
     * trailing slash.
     */
    private final Map<String, Set<String>> childrenByParent;

    public SetPathTree() {
        this(null);
    }

    public SetPathTree(Set<String> paths) {
        allPaths = new LinkedHashSet<String>();
        childrenByParent = new HashMap<String, Set<String>>();

        if (paths != null) {
            Iterator<String> pathIt = paths.iterator();

            while (pathIt.hasNext()) {
                addPath(pathIt.next());
            }
        }

        // The root is added after the loop, so in a freshly built tree it comes last in iteration
        // order.
        allPaths.add(PathTree2.EMPTY_PATH);
    }

    @Override
    public Set<String> getAllPaths() {
        return Collections.unmodifiableSet(allPaths);
    }

    @Override
    public Set<String> getSubPaths(String dirPath) {
        // Stripping the trailing slash makes "a/" and "a" find the same children. The empty path
        // lists the root's children, and null finds nothing because no parent is stored under
        // null.
        if ((dirPath != null) && (!PathTree2.EMPTY_PATH.equals(dirPath))) {
            int lastChar = dirPath.length() - 1;
            boolean endsWithSlash = dirPath.charAt(lastChar) == SEPARATOR;

            if (endsWithSlash) {
                dirPath = dirPath.substring(0, lastChar);
            }
        }
        Set<String> subPaths = this.childrenByParent.get(dirPath);

        // A parent with no registered children gets an empty set.
        return (subPaths == null) ? Collections.emptySet() : Collections.unmodifiableSet(subPaths);
    }

    /**
     * The path must be non-null. For example, for "a/b/" the search starts before the trailing
     * slash, finds the slash at index 1 and registers "a/b/" under "a". A path with no slash, such
     * as "x", goes under the root.
     */
    public final void addPath(String path) {
        if (PathTree2.EMPTY_PATH.equals(path)) {
            return;
        }

        int startIdx = path.length() - 1;
        boolean endsWithSlash = path.charAt(startIdx) == SEPARATOR;

        if (endsWithSlash) {
            startIdx--;
        }

        int splitIdx = path.lastIndexOf(PathTree2.SEPARATOR_STRING, startIdx);

        if (splitIdx == -1) {
            register(PathTree2.EMPTY_PATH, path);
        } else {
            register(path.substring(0, splitIdx), path);
        }
    }

    /**
     * The parent must be non-empty. Both branches give the same result: parent "a/" or "a" with
     * child "b" registers "a/b" under "a".
     */
    public void addChild(String parent, String child) {
        int lastChar = parent.length() - 1;
        boolean endsWithSlash = parent.charAt(lastChar) == SEPARATOR;

        if (endsWithSlash) {
            String parentPath = parent.substring(0, lastChar);
            String childPath = parent + child;

            register(parentPath, childPath);
        } else {
            String parentPath = parent;
            String childPath = new StringBuffer(parent).append(SEPARATOR).append(child).toString();

            register(parentPath, childPath);
        }
    }

    /**
     * Also adds the path to allPaths. Both are sets, so registering the same pair twice changes
     * nothing.
     */
    private void register(String parent, String path) {
        this.allPaths.add(path);

        Set<String> subPaths = this.childrenByParent.get(parent);

        if (subPaths == null) {
            subPaths = new LinkedHashSet<String>();

            this.childrenByParent.put(parent, subPaths);
        }

        subPaths.add(path);
    }
}
