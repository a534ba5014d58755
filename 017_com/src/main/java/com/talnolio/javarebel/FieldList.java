package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Holds a list of reflection {@link Field} objects.
 * 
 *
 */
final class FieldList {

    /** The fields. */
    private final List fields;
    
    /** Fields by name (field name as a key, first {@link Field} with that name as a value). */
    private final Map byName = new HashMap();
    
    /**
     * Constructor.
     * @param fields the fields
     */
    public FieldList(List fields) {
        this.fields = fields;
        
        for (Iterator iter = this.fields.iterator();iter.hasNext();) {
            Field f = (Field) iter.next();
            // The first field with a name wins. Later fields with the same name stay only in the
            // list.
            if (!this.byName.containsKey(f.getName())) {
                this.byName.put(f.getName(), f);
            }
        }        
    }
    
    
    /**
     * Method, that returns Field array by list size (every field!).
     * @return Field array
     */
    public Field[] getFieldArray(){
        // Returns a new array on each call, in list order, including fields with repeated names.
        return (Field[]) fields.toArray(new Field[this.fields.size()]);
    }
}
