/*
 * Base for class metadata that can report a ResolvedClass for the class's current version.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.reload.MarkerContext;

public abstract class VersionedMeta extends ClassMeta {

    VersionedMeta(Class<?> type, MarkerContext info) {
        super(type, info);
    }

    public abstract ResolvedClass getResolved();
}
