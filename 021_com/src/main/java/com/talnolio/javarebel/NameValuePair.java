package com.talnolio.javarebel;

import java.io.Serializable;

/**
 * A serializable name/value pair.
 */
public class NameValuePair implements Serializable {
    
    /**
     * Default constructor.
     */
    public NameValuePair() {
        // Both fields start null; equals and hashCode accept nulls.
        this(null, null);
    }
    
    /**
     * Constructor for setting the fields.
     * @param name Name.
     * @param value Value.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    /**
     * Name field.
     */
    private String name = null;
    
    /**
     * Value field.
     */
    private String value = null;
    
    /**
     * Sets the name field.
     * @param name Name.
     */
    public final void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns the name field.
     * @return name field.
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Sets the value field.
     * @param v Value.
     */
    public final void setValue(String v) {
        this.value = v;
    }
    
    /**
     * Returns the value field.
     * @return Value field.
     */
    public final String getValue() {
        return value;
    }
    
    /**
     * Returns string representation of the object contents.
     * @return String representation of the object.
     */
    public String toString() {
        // Null fields print as "null", for example name=a, value=null.
        return "name="+name+", "+"value="+value;
    }
    
    /**
     * Indicates if the object is equal to another object.
     * @param object Object to compare this object to.
     * @return True if the two objects are equal.
     */
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (this == object) {
            return true;
        }

        // A subclass instance counts as equal when both fields match, so subclasses that add state
        // must override equals and hashCode together.
        if (object instanceof NameValuePair) {
            NameValuePair nvp = ((NameValuePair)object);

            // Null-safe comparison, so two pairs with both fields null are equal.
            if (HashUtils.equalsNullSafe(name, nvp.name)
                    &&
                (HashUtils.equalsNullSafe(value, nvp.value))) {

                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Calculates and returns the hash code for the object.
     * @return Hash code for the object.
     */
    public int hashCode() {
        // Uses exactly the two fields that equals compares, which keeps the hash consistent with
        // equals. The seed 17 is folded with name first, then value.
        int hash = 17;
        hash = HashUtils.combineHash(hash, name);
        hash = HashUtils.combineHash(hash, value);
        return hash;
    }
    
}
