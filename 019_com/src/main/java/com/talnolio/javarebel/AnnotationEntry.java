/*
 * Holds one annotation's name, descriptor and value in final fields set once by the constructor.
 */
package com.talnolio.javarebel;

public class AnnotationEntry {
    public final String name;
    public final String desc;
    public final Object value;
    
    public AnnotationEntry(String name, String desc, Object value) {
        this.name = name;
        this.desc = desc;
        this.value = value;
    }
}
