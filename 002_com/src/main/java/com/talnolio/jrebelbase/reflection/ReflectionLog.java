package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.JRebelLogger;

public class ReflectionLog {

    /**
     * One logger named "Reflection", shared by this package.
     */
    public static final JRebelLogger log = JRebelLogger.getLogger("Reflection");
}
