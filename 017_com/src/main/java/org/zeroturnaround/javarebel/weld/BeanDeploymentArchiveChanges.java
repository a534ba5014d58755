/*
 * Holds the pending changes of one bean deployment archive: new classes, changed classes, and the
 * current and previous beans.xml. A null beans.xml argument is replaced by the shared empty
 * instance, so every comparison has two non-null sides and a missing file compares equal to an
 * empty one. The constructor sets isBeansXmlChanged once by comparing interceptors, decorators,
 * alternative stereotypes and alternative classes. The interceptor and decorator queries recompare
 * on each call and return fresh sets that callers may modify.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class BeanDeploymentArchiveChanges {

    private JrBeanDeploymentArchive beanDeploymentArchive;
    private Set<Class<?>> changedClasses;
    private Set<Class<?>> newClasses;
    private JrBeansXml beansXml;
    private JrBeansXml previousBeanXml;
    private boolean isBeansXmlChanged;

    public BeanDeploymentArchiveChanges(JrBeanDeploymentArchive changedBeanDeploymentArchive, Set<Class<?>> newClasses, Set<Class<?>> changedClasses, JrBeansXml beansXml, JrBeansXml previousBeanXml) {
        this.beanDeploymentArchive = changedBeanDeploymentArchive;
        this.changedClasses = changedClasses;
        this.newClasses = newClasses;
        this.beansXml = beansXml != null ? beansXml : JrBeansXml.EMPTY_BEANS_XML;
        this.previousBeanXml = previousBeanXml != null ? previousBeanXml : JrBeansXml.EMPTY_BEANS_XML;
        // Computed once here, so the flag reflects the two objects as they were at construction.
        this.isBeansXmlChanged = !areEqual(this.beansXml, this.previousBeanXml);
    }

    public boolean isBeansXmlChanged() {
        return isBeansXmlChanged;
    }

    public boolean isEmpty() {
        // A beans.xml difference by itself is enough to make the change set non-empty.
        return changedClasses.isEmpty() && newClasses.isEmpty() && !isBeansXmlChanged;
    }

    public JrBeanDeploymentArchive getBeanDeploymentArchive() {
        return beanDeploymentArchive;
    }

    /**
     * Builds a new HashSet union, so a class present in both sets appears once; the two getters
     * below return the stored sets themselves.
     */
    public Set<Class<?>> getAllClasses() {
        HashSet<Class<?>> all = new HashSet<Class<?>>(changedClasses);
        all.addAll(newClasses);
        return all;
    }

    public Set<Class<?>> getChangedClasses() {
        return changedClasses;
    }

    public Set<Class<?>> getNewClasses() {
        return newClasses;
    }

    @Override
    public String
    toString() {
        return "BeanDeploymentArchiveChanges{" +
                "beanDeploymentArchive=" + beanDeploymentArchive +
                ", changedClasses=" + changedClasses +
                ", newClasses=" + newClasses +
                ", isBeansXMLChanged=" + isBeansXmlChanged +
                '}';
    }

    private static boolean areEqual(JrBeansXml currentBeansXml, JrBeansXml prevBeansXml) {
        // This identity check handles both sides being the shared empty instance.
        if (currentBeansXml == prevBeansXml)
            return true;
        // List equals is order-sensitive, so the same entries in a different order count as a
        // change.
        return currentBeansXml.jrGetEnabledInterceptors().equals(prevBeansXml.jrGetEnabledInterceptors()) &&
                currentBeansXml.jrGetEnabledDecorators().equals(prevBeansXml.jrGetEnabledDecorators()) &&
                currentBeansXml.jrGetEnabledAlternativeStereotypes().equals(prevBeansXml.jrGetEnabledAlternativeStereotypes()) &&
                currentBeansXml.jrGetEnabledAlternativeClasses().equals(prevBeansXml.jrGetEnabledAlternativeClasses());
    }

    public boolean isXMLInterceptorsChanged() {
        return !beansXml.jrGetEnabledInterceptors().equals(previousBeanXml.jrGetEnabledInterceptors());
    }

    public boolean isXMLDecoratorsChanged() {
        return !beansXml.jrGetEnabledDecorators().equals(previousBeanXml.jrGetEnabledDecorators());
    }

    /**
     * Example: previous [A, B] and current [B, C] give removed [A], while getAddedInterceptors
     * gives [C].
     */
    public Set<String> getRemovedInterceptors() {
        Set<String> old = getOldInterceptors();
        old.removeAll(getNewInterceptors());
        return old;
    }

    public Set<String> getAddedInterceptors() {
        Set<String> newInterceptors = getNewInterceptors();
        newInterceptors.removeAll(getOldInterceptors());
        return newInterceptors;
    }

    private Set<String> getNewInterceptors() {
        // A LinkedHashSet copy keeps declaration order, drops duplicates, and lets removeAll work
        // without touching the beans.xml lists.
        Set<String> newInterceptors = new LinkedHashSet<String>();
        newInterceptors.addAll(beansXml.jrGetEnabledInterceptors());
        return newInterceptors;
    }

    private Set<String> getOldInterceptors() {
        Set<String> newInterceptors = new LinkedHashSet<String>();
        newInterceptors.addAll(previousBeanXml.jrGetEnabledInterceptors());
        return newInterceptors;
    }

    /**
     * Applies the same set difference as the interceptor pair, here to decorators.
     */
    public Set<String> getRemovedDecorators() {
        Set<String> old = getOldDecorators();
        old.removeAll(getNewDecorators());
        return old;
    }

    public Set<String> getAddedDecorators() {
        Set<String> newDecorators = getNewDecorators();
        newDecorators.removeAll(getOldDecorators());
        return newDecorators;
    }

    private Set<String> getNewDecorators() {
        Set<String> newDecorators = new LinkedHashSet<String>();
        newDecorators.addAll(beansXml.jrGetEnabledDecorators());
        return newDecorators;
    }

    private Set<String> getOldDecorators() {
        Set<String> newDecorators = new LinkedHashSet<String>();
        newDecorators.addAll(previousBeanXml.jrGetEnabledDecorators());
        return newDecorators;
    }
}
