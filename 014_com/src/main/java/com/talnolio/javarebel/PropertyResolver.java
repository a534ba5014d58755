/*
 * Replaces every "${key}" in a string with the value PropertyReader returns for that key, and logs
 * each lookup. A missing closing brace, an unknown key or any other runtime failure is rethrown as
 * IllegalArgumentException carrying the whole input, which is what Resources catches when reading
 * paths.
 */
package com.talnolio.javarebel;

public class PropertyResolver {

    private static final CoreLogger LOG = CoreLogger.getInstance("Core");

    static {
        // Calling a static method here makes the JVM initialise RebelConfig whenever this class is
        // initialised.
        RebelConfig.doNothing();
    }

    private static final String PLACEHOLDER_PREFIX = "${";
    private static final String PLACEHOLDER_SUFFIX = "}";

    public static String resolvePlaceholders(String s) {
        if (s == null) return s;
        try {
            StringBuffer buffer = new StringBuffer();
            int pos = 0;
            while(true) {
                // Example: "a${k}b" with k resolving to "v" appends "a", then "v", then the tail
                // "b", giving "avb". Text with no "${" is returned as a copy.
                int idx = s.indexOf(PLACEHOLDER_PREFIX, pos);
                if (idx == -1) break;
                buffer.append(s.substring(pos, idx));

                int idx2 = idx + PLACEHOLDER_PREFIX.length();
                pos = s.indexOf(PLACEHOLDER_SUFFIX, idx2);
                // For "${k" without a closing brace, pos is -1 and the call fails. For "${a${b}}"
                // the first "}" ends the key, giving the key "a${b".
                if (pos == -1) throw new IllegalArgumentException(PLACEHOLDER_PREFIX + " must be followed by " + PLACEHOLDER_SUFFIX);
                String key = s.substring(idx2, pos);

                String prop = resolveProperty(key);
                // A key with no value is an error rather than an empty replacement.
                if (prop == null) throw new IllegalArgumentException("System property '" + key + "' not found");
                buffer.append(prop);

                pos += PLACEHOLDER_SUFFIX.length();
            }

            buffer.append(s.substring(pos));
            return buffer.toString();
        } catch (RuntimeException ex) {
            // The original string becomes the message and the failure becomes the cause.
            throw new IllegalArgumentException(s, ex);
        }
    }

    private static String resolveProperty(String key) {
        String prop = PropertyReader.getProperty(key);
        if (LOG.isInfoEnabled()) LOG.info("System property '" + key + "' resolved to '" + prop + "'.");
        return prop;
    }
}
