/*
 * Inserts a check at the start of a loader class's getResource and getResourceAsStream. Resource
 * paths under the agent's two packages are looked up elsewhere first, and only a null result falls
 * through to the original body.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Serves the agent's own resources before the patched loader's lookup.
 */
public class ResourceLookupPatcher extends JavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // Whether the class declares definingLoader decides which lookup the inserted code uses;
        // code naming a field the class lacks would not compile.
        boolean hasDefLoaderField;
        try {
            ctClass.getDeclaredField("definingLoader");
            hasDefLoaderField = true;
        } catch (NotFoundException nfe) {
            hasDefLoaderField = false;
        }

        CtMethod getResource = ctClass.getDeclaredMethod("getResource");
        // A null name skips the check. With definingLoader, a null loader falls back to system
        // resources; without the field, the superclass lookup is used. Paths use slashes, as in
        // com/talnolio/reload/X.class.
        String getResourceTemplate = "if ($1 != null && ($1.startsWith(\"com/talnolio/reload/\") || $1.startsWith(\"com/talnolio/javarebel/\"))) {"
                + (hasDefLoaderField
                        ? "  java.net.URL result = definingLoader != null ? definingLoader.getResource(name) : ClassLoader.getSystemResource($1);"
                        : "  java.net.URL result = super.getResource($1);")
                + "  if (result != null)"
                + "    return result;"
                + "}";
        getResource.insertBefore(
                getResourceTemplate
        );

        // Same shape as the getResource check, returning a stream instead of a URL.
        CtMethod getResourceAsStream = ctClass.getDeclaredMethod("getResourceAsStream");
        String getResourceAsStreamTemplate = "if ($1 != null && ($1.startsWith(\"com/talnolio/reload/\") || $1.startsWith(\"com/talnolio/javarebel/\"))) {"
                + (hasDefLoaderField
                        ? "  java.io.InputStream result = definingLoader != null ? definingLoader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream($1);"
                        : "  java.io.InputStream result = super.getResourceAsStream(name);")
                + "  if (result != null)"
                + "    return result;"
                + "}";
        getResourceAsStream.insertBefore(
                getResourceAsStreamTemplate
        );
    }

}
