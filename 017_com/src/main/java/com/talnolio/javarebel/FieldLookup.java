package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Map;

/** Field lookup by name.
 * 
 *
 */
final class FieldLookup {
    
    /** Hash with fields.
     * <p>
     * Field name as a key and {@link Field} object as a value.
     */
    private final Map fieldsByName;
    
    /** Constructor. */
    public FieldLookup(Map fieldsByName) {
        // The map is kept as given, not copied, so later changes to it show through getField.
        this.fieldsByName = fieldsByName;    
    }

    /**
     * Method to lookup fields by name.
     * @param name the requested field's name.
     */
    public Field getField(String name){
        // Returns null for an unknown name.
        return (Field) fieldsByName.get(name);
    }
}
