/*
 * Identity of a field made of its declaring class, the index StringCache gives for its name, and
 * its type; hashCode and equals use all three, so same-named fields in different classes or of
 * different types stay distinct keys.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * Field key.
 */
final class FieldKey {
    
    /** Declaring class. */
    private final Class declaringClass;
    
    /** Index is the value of integer for this string. */
    private final int index;
    
    /** Field type. */
    private final Class type;

    public FieldKey(Field field) {
        this.declaringClass = field.getDeclaringClass();
        final Integer fidx = StringCache.getIndex(field.getName());
        // A name with no cached index gets -1, so such fields of one class and type share a key
        // whatever their names.
        this.index  = (fidx != null) ? fidx.intValue() : -1;
        this.type  = field.getType();
    }
    
   public int hashCode() {
       final int prime = 31;
       int result = 0;
       // The index, the declaring class and the type are folded in that order with multiplier 31,
       // and a null class or type counts as 0.
       result = prime * result + index;
       result = prime * result + ((declaringClass == null) ? 0 : declaringClass.hashCode());
       result = prime * result + ((type == null) ? 0 : type.hashCode());
       return result;
   }
    
   public boolean equals(Object obj) {
       if(this == obj) return true;
       if(obj == null || getClass() != obj.getClass()) return false;
       FieldKey other = (FieldKey) obj;
       if(index != other.index) return false;
       if(declaringClass == null){
           if(other.declaringClass != null) return false;
       }else if(!declaringClass.equals(other.declaringClass) && (declaringClass != other.declaringClass)) return false;
       if(type == null){
           if(other.type != null) return false;
       }else if(!type.equals(other.type) && (type != other.type)) return false;
       return true;
   }
}
