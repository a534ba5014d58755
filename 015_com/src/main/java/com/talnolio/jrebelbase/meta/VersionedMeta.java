package com.talnolio.jrebelbase.meta;

import com.talnolio.reload.ClassInfo;

/**
 * Class meta that can report its resolved class, the version in use after reloads.
 */
public abstract class VersionedMeta extends ClassMeta {

    VersionedMeta(Class<?> type, ClassInfo info) {
        super(type, info);
    }

    public abstract ResolvedClass getResolved();
}
