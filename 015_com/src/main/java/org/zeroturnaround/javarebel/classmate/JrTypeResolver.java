/*
 * Declares one jrDisableReload method taking nothing and returning nothing.
 */
package org.zeroturnaround.javarebel.classmate;

public interface JrTypeResolver {

    void jrDisableReload();
}
