/*
 * Read view of a beans.xml: its URL and its enabled alternative stereotypes, alternative classes,
 * decorators and interceptors as string lists.
 */
package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.List;

public interface JrBeansXml {

    /**
     * Shared instance used wherever a beans.xml is absent.
     */
    public static JrBeansXml EMPTY_BEANS_XML = new EmptyJrBeansXml();

    public URL getUrl();

    public List<String> jrGetEnabledAlternativeStereotypes();

    public List<String> jrGetEnabledAlternativeClasses();

    public List<String> jrGetEnabledDecorators();

    public List<String> jrGetEnabledInterceptors();
}
