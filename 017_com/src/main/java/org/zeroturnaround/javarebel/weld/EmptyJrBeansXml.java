/*
 * Null-object beans.xml with no URL that enables no alternatives, decorators or interceptors. It
 * backs JrBeansXml.EMPTY_BEANS_XML, which stands in when no beans.xml is supplied.
 */
package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.Collections;
import java.util.List;

final class EmptyJrBeansXml implements JrBeansXml {

    @Override
    public URL getUrl() {
        return null;
    }

    @Override
    public List<String> jrGetEnabledAlternativeStereotypes() {
        // Collections.emptyList is immutable, so callers must copy it before adding entries.
        return Collections.emptyList();
    }

    @Override
    public List<String> jrGetEnabledAlternativeClasses() {
        return Collections.emptyList();
    }

    @Override
    public List<String> jrGetEnabledDecorators() {
        return Collections.emptyList();
    }

    @Override
    public List<String> jrGetEnabledInterceptors() {
        return Collections.emptyList();
    }
}
