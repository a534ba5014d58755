package org.zeroturnaround.javarebel.preferences.util;


/**
 * An {@code IntegerPreference} is an integer backed by a persistent storage (via {@link PreferencesAdapter}).
 *
 * This class is not synchronized.
 *
 */
public class IntegerPreference extends PreferencesAdapter<Integer> {

    public IntegerPreference( String propertyKey, Integer defaultValue, PreferenceAdapterFactory preferenceFactory ) {
        super( propertyKey, defaultValue, preferenceFactory );
    }

    String toString( Integer value ) {
        return String.valueOf( value );
    }

    Integer fromString( String stringValue ) {
        return Integer.valueOf( stringValue );
    }

    /**
     * Reads and then writes, and the class is not synchronized, so concurrent increments can lose
     * updates. A missing value counts as zero, so the first increment stores 1.
     */
    public void increment() {
        Integer currentValue = super.getValue();
        if ( currentValue == null ) {
            super.setValue( Integer.valueOf( 1 ) );
        } else {
            super.setValue( Integer.valueOf( currentValue + 1 ) );
        }
	}

}
