/*
 * Map entry whose setValue also stores the new value in the BackingMap under the same key, so
 * changes made through the entry reach the map. Null values are refused with NullPointerException
 * before either copy changes.
 */
package com.talnolio.javarebel;

final class WriteThroughMapEntry extends MapEntry {

    private final BackingMap map;

    WriteThroughMapEntry( BackingMap map, Object key, Object value ) {
        super( key, value );
        this.map = map;
    }

    @Override
    public Object setValue( Object value ) {
        if ( value == null ) {
            throw new NullPointerException();
        }
        Object old = super.setValue( value );
        map.put( getKey(), value );
        return old;
    }
    
}
