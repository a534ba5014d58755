/*
 * Expands ${name} placeholders in a string with Java system property values, logging each lookup
 * when logging is on.
 */
package com.talnolio.javarebel;

public class PropertyResolver
{

    /**
     * Text is copied up to each ${, the name runs to the first } after it, and the property value
     * replaces the whole placeholder, so "${user.home}/x" becomes the home directory followed by
     * /x. Placeholders do not nest: "${a${b}}" looks up "a${b". A missing } or an unset property,
     * like any other runtime failure, is rethrown as an IllegalArgumentException whose message is
     * just the input. Null input returns null.
     */
    public static String resolvePlaceholders(String value)
    {
        String PARAM_PREFIX = "${";
        String PARAM_SUFFIX = "}";
        if(value == null)
            return value;
        try
        {
            StringBuffer sb = new StringBuffer();
            int start = 0;
            int prefixIndex;
            while((prefixIndex = value.indexOf(PARAM_PREFIX, start)) != -1)
            {
                sb.append(value.substring(start, prefixIndex));
                int nameStart = prefixIndex + PARAM_PREFIX.length();
                int suffixIndex = value.indexOf(PARAM_SUFFIX, nameStart);
                if(suffixIndex == -1)
                    throw new IllegalArgumentException((new StringBuffer()).append(PARAM_PREFIX).append(" must be followed by ").append(PARAM_SUFFIX).toString());
                String propertyName = value.substring(nameStart, suffixIndex);
                String property = getSystemProperty(propertyName);
                if(property == null)
                    throw new IllegalArgumentException((new StringBuffer()).append("System property '").append(propertyName).append("' not found").toString());
                sb.append(property);
                start = suffixIndex + PARAM_SUFFIX.length();
            }

            sb.append(value.substring(start));
            return sb.toString();
        }
        catch(RuntimeException re)
        {
            throw new IllegalArgumentException(value);
        }
    }

    private static String getSystemProperty(String name)
    {
        String rc = System.getProperty(name);
        if(RebelLogger.isEnabled())
            RebelLogger.log((new StringBuffer()).append("System property '").append(name).append("' resolved to '").append(rc).append("'.").toString());
        return rc;
    }
}
