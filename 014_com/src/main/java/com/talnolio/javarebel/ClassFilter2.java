package com.talnolio.javarebel;

/**
 * Class filters take slash-separated internal names; isExcluded is a separate check from matching.
 */
public interface ClassFilter2 {
  /**
     * @param className the internal class name to check
     *                   (eg. <code>java/lang/String</code> or <code>javax/servlet/http/HttpServlet</code>)
     */
    boolean matchesName(String className);

    /** @return <code>true</code> if the specified <code>Class</code> matches the criteria */
    boolean matchesClass(Class<?> clazz);

    /** exclude certain types */
    boolean isExcluded(String className);
}
