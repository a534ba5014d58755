package com.talnolio.jrebelbase.facade;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Classes without class info met while searching a class hierarchy.
 */
class ClassSearchResult {
    /**
     * Only the last class without class info is kept. Interfaces are kept in discovery order,
     * without duplicates.
     */
    Class<?>     target     = null;
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
}
