/*
 * Matches slash-separated paths against Ant-style patterns. In a pattern, '?' matches one
 * character, '*' matches any run of characters within a segment, and '**' matches any number of
 * whole segments. doMatch splits both strings into segments and matches fixed segments from the
 * front up to the first '**'. It then matches from the back down to the last '**', and finally
 * places each run of fixed segments between '**' markers at its leftmost match in the remaining
 * path. matchSegment applies the same front, back, then leftmost-middle scheme to the characters
 * of a single segment.
 */
package com.talnolio.javarebel;

public class AntPathMatcher implements PathMatcher {

    /**
     * Segments are split with commons-lang3 StringUtils.split, which treats a run of separators as
     * one and drops empty segments, so "a//b" yields the same segments as "a/b".
     */
    private String separator = "/";

    public boolean hasWildcards(String path) {
        return path.indexOf('*') != -1 || path.indexOf('?') != -1;
    }

    public boolean matches(String pattern, String path) {
        return doMatch(pattern, path, true);
    }

    public boolean matchesStart(String pattern, String path) {
        return doMatch(pattern, path, false);
    }

    protected boolean doMatch(String pattern, String path, boolean fullMatch) {

        // Ensure either both of the strings start with '/' or not.
        if (path.startsWith(separator) != pattern.startsWith(separator)) {
            return false;
        }

        String[] pattDirs = org.apache.commons.lang3.StringUtils.split(pattern, separator);
        String[] pathDirs = org.apache.commons.lang3.StringUtils.split(path, separator);
        int pattIdxStart = 0;
        int pattIdxEnd = pattDirs.length - 1;
        int pathIdxStart = 0;
        int pathIdxEnd = pathDirs.length - 1;

        // Match all elements up to the first **
        while (pattIdxStart <= pattIdxEnd && pathIdxStart <= pathIdxEnd) {
            String pattDir = pattDirs[pattIdxStart];
            if ("**".equals(pattDir)) {
                break;
            }
            if (!matchSegment(pattDir, pathDirs[pathIdxStart])) {
                return false;
            }
            pattIdxStart++;
            pathIdxStart++;
        }

        if (pathIdxStart > pathIdxEnd) {
            // Path is exhausted, only match if rest of pattern is * or **'s
            if (pattIdxStart > pattIdxEnd) {
                // Both sides are used up, so only the trailing separator decides: "a/b/" does not
                // match pattern "a/b".
                return pattern.endsWith(separator) ? path.endsWith(separator) : !path.endsWith(separator);
            }
            if (!fullMatch) {
                return true;
            }
            if (pattIdxStart == pattIdxEnd && pattDirs[pattIdxStart].equals("*") && path.endsWith(separator)) {
                return true;
            }
            for (int i = pattIdxStart; i <= pattIdxEnd; i++) {
                if (!pattDirs[i].equals("**")) {
                    return false;
                }
            }
            return true;
        } else if (pattIdxStart > pattIdxEnd) {
            // String not exhausted, but pattern is. Failure.
            return false;
        } else if (!fullMatch && "**".equals(pattDirs[pattIdxStart])) {
            // Path start definitely matches due to "**" part in pattern.
            return true;
        }

        // up to last '**'
        while (pattIdxStart <= pattIdxEnd && pathIdxStart <= pathIdxEnd) {
            // Works from the end, so fixed segments after the last '**' are consumed and only the
            // middle between the two cursors is left.
            String pattDir = pattDirs[pattIdxEnd];
            if (pattDir.equals("**")) {
                break;
            }
            if (!matchSegment(pattDir, pathDirs[pathIdxEnd])) {
                return false;
            }
            pattIdxEnd--;
            pathIdxEnd--;
        }
        if (pathIdxStart > pathIdxEnd) {
            // String is exhausted
            for (int i = pattIdxStart; i <= pattIdxEnd; i++) {
                if (!pattDirs[i].equals("**")) {
                    return false;
                }
            }
            return true;
        }

        while (pattIdxStart != pattIdxEnd && pathIdxStart <= pathIdxEnd) {
            int patIdxTmp = -1;
            for (int i = pattIdxStart + 1; i <= pattIdxEnd; i++) {
                if (pattDirs[i].equals("**")) {
                    patIdxTmp = i;
                    break;
                }
            }
            if (patIdxTmp == pattIdxStart + 1) {
                // '**/**' situation, so skip one
                pattIdxStart++;
                continue;
            }
            // Find the pattern between pattIdxStart & patIdxTmp in str between
            // pathIdxStart & strIdxEnd
            int patLength = (patIdxTmp - pattIdxStart - 1);
            int strLength = (pathIdxEnd - pathIdxStart + 1);
            int foundIdx = -1;

            // Tries every start offset where patLength segments still fit; if none fits, foundIdx
            // stays -1 and the whole match fails.
            strLoop: for (int i = 0; i <= strLength - patLength; i++) {
                for (int j = 0; j < patLength; j++) {
                    String subPat = pattDirs[pattIdxStart + j + 1];
                    String subStr = pathDirs[pathIdxStart + i + j];
                    if (!matchSegment(subPat, subStr)) {
                        continue strLoop;
                    }
                }
                foundIdx = pathIdxStart + i;
                break;
            }

            if (foundIdx == -1) {
                return false;
            }

            pattIdxStart = patIdxTmp;
            pathIdxStart = foundIdx + patLength;
        }

        // Any pattern left over must be '**' only, because '**' can match zero segments.
        for (int i = pattIdxStart; i <= pattIdxEnd; i++) {
            if (!pattDirs[i].equals("**")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches one pattern segment p against one path segment s. ti and si move forward from the
     * start, while pl and sl are inclusive end indexes that move backward.
     */
    private boolean matchSegment(String p, String s) {
        char[] pc = p.toCharArray();
        char[] sc = s.toCharArray();
        int ti = 0;
        int si = 0;
        int pl = pc.length - 1;
        int sl = sc.length - 1;

        boolean containsAsterisk = false;
        for (int i = 0; i < pc.length; i++) {
            if (pc[i] == '*') {
                containsAsterisk = true;
                break;
            }
        }

        // Without '*', the lengths must be equal and '?' stands for any one character, so "a?c"
        // matches "abc" but not "ac".
        if (!containsAsterisk) {
            if (pl != sl) {
                return false;
            }
            for (int i = 0; i <= pl; i++) {
                char ch = pc[i];
                if (ch != '?' && ch != sc[i]) {
                    return false;
                }
            }
            return true;
        }

        // A pattern that contains '*' and has length one is just "*", which matches any segment,
        // even an empty one.
        if (pl == 0)
            return true;

        char ch;
        // Matches the prefix before the first '*'; since a '*' exists, ti cannot run past the
        // pattern.
        while ((ch = pc[ti]) != '*' && si <= sl) {
            if (ch != '?' && ch != sc[si]) {
                return false;
            }
            ti++;
            si++;
        }

        // The segment was used up by the prefix, so only stars may remain: "ab*" matches "ab".
        if (si > sl) {
            for (int i = ti; i <= pl; i++) {
                if (pc[i] != '*') {
                    return false;
                }
            }
            return true;
        }

        // Matches the suffix after the last '*', comparing backward from both ends.
        while ((ch = pc[pl]) != '*' && si <= sl) {
            if (ch != '?' && ch != sc[sl]) {
                return false;
            }
            pl--;
            sl--;
        }
        if (si > sl) {
            for (int i = ti; i <= pl; i++) {
                if (pc[i] != '*') {
                    return false;
                }
            }
            return true;
        }

        // Trace for "a*b*c" against "aXbYc": prefix and suffix leave pattern "*b*" and text "XbY".
        // "b" is found at offset 1, ti moves to the last '*', and the loop ends.
        while (ti != pl && si <= sl) {
            int ti2 = -1;
            for (int i = ti + 1; i <= pl; i++) {
                if (pc[i] == '*') {
                    ti2 = i;
                    break;
                }
            }
            // Adjacent stars inside a segment are collapsed into one.
            if (ti2 == ti + 1) {
                ti++;
                continue;
            }

            int patLength = (ti2 - ti - 1);
            int strLength = (sl - si + 1);
            int i = -1;

            strLoop: for (int i2 = 0; i2 <= strLength - patLength; i2++) {
                for (int j = 0; j < patLength; j++) {
                    ch = pc[ti + j + 1];
                    if (ch != '?') {
                        if (ch != sc[si + i2 + j]) {
                            continue strLoop;
                        }
                    }
                }
                i = si + i2;
                break;
            }

            if (i == -1) {
                return false;
            }

            ti = ti2;
            si = i + patLength;
        }

        for (int i = ti; i <= pl; i++) {
            if (pc[i] != '*') {
                return false;
            }
        }

        return true;
    }

}
