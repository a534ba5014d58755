package com.talnolio.javarebel.idea.plugin;

public interface JRebelIdeaProperties {

    /**
     * Check if RebelXML synchronization is enabled.
     */
    String FACET_XML_SYNC = "rebel.ide.intellij.facet_xml_sync";

    /**
     * Whether a backup of the base rebel.xml is kept.
     */
    String REBEL_BASE_XML_BACKUP = "rebel.ide.rebel_base_xml_backup";
}
