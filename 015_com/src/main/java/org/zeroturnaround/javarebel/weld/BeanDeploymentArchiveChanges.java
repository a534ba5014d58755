/*
 * Holds one archive's pending changes: new classes, reloaded classes, and the current and previous
 * beans.xml. A null beans.xml becomes EMPTY_BEANS_XML, so no comparison dereferences null.
 * isBeansXmlChanged is fixed at construction, while the interceptor and decorator queries compare
 * on each call. The added and removed helpers work on fresh LinkedHashSet copies, so removeAll
 * never touches the beans.xml lists.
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

  public BeanDeploymentArchiveChanges(JrBeanDeploymentArchive beanDeploymentArchive, Set<Class<?>> newClasses, Set<Class<?>> changedClasses, JrBeansXml beansXml,
                                      JrBeansXml previousBeanXml) {

    this.beanDeploymentArchive = beanDeploymentArchive;
    this.changedClasses = changedClasses;
    this.newClasses = newClasses;
    // If the previous value is null and the new value has no entries, the two compare equal, so
    // nothing counts as changed.
    this.beansXml = beansXml != null ? beansXml : JrBeansXml.EMPTY_BEANS_XML;
    this.previousBeanXml = previousBeanXml != null ? previousBeanXml : JrBeansXml.EMPTY_BEANS_XML;
    isBeansXmlChanged = !areEqual(this.beansXml, this.previousBeanXml);
  }

  public boolean isBeansXmlChanged() {
    return isBeansXmlChanged;
  }

  public boolean isEmpty() {
    // It is true only when no class changed, no class is new, and the beans.xml entries are equal.
    return changedClasses.isEmpty() && newClasses.isEmpty() && !isBeansXmlChanged;
  }

  public JrBeanDeploymentArchive getBeanDeploymentArchive() {
    return beanDeploymentArchive;
  }

  public Set<Class<?>> getAllClasses() {
    // It is a fresh union; changing it leaves the stored sets untouched.
    HashSet<Class<?>> result = new HashSet<>(changedClasses);
    result.addAll(newClasses);
    return result;
  }

  public Set<Class<?>> getChangedClasses() {
    // Returns the same set the constructor received.
    return changedClasses;
  }

  public Set<Class<?>> getNewClasses() {
    return newClasses;
  }

  @Override
  public String toString() {
    return "BeanDeploymentArchiveChanges{" +
        "beanDeploymentArchive=" + beanDeploymentArchive +
        ", changedClasses=" + changedClasses +
        ", newClasses=" + newClasses +
        ", isBeansXMLChanged=" + isBeansXmlChanged +
        '}';
  }

  private static boolean areEqual(JrBeansXml beansXml, JrBeansXml previousBeanXml) {
    // Compares four lists with List.equals, so order matters: [A, B] against [B, A] counts as
    // changed. The added and removed sets for that pair are both empty.
    return beansXml == previousBeanXml ||
        (beansXml.jrGetEnabledInterceptors().equals(previousBeanXml.jrGetEnabledInterceptors())
        && beansXml.jrGetEnabledDecorators().equals(previousBeanXml.jrGetEnabledDecorators())
        && beansXml.jrGetEnabledAlternativeStereotypes().equals(previousBeanXml.jrGetEnabledAlternativeStereotypes())
        && beansXml.jrGetEnabledAlternativeClasses().equals(previousBeanXml.jrGetEnabledAlternativeClasses()));
  }

  public boolean isXMLInterceptorsChanged() {
    return !beansXml.jrGetEnabledInterceptors().equals(previousBeanXml.jrGetEnabledInterceptors());
  }

  public boolean isXMLDecoratorsChanged() {
    return !beansXml.jrGetEnabledDecorators().equals(previousBeanXml.jrGetEnabledDecorators());
  }

  /**
   * For example, old [A, B] and new [B, C] give removed {A} and added {C}.
   */
  public Set<String> getRemovedInterceptors() {
    Set<String> oldInterceptors = getOldInterceptors();
    oldInterceptors.removeAll(getNewInterceptors());
    return oldInterceptors;
  }

  public Set<String> getAddedInterceptors() {
    Set<String> newInterceptors = getNewInterceptors();
    newInterceptors.removeAll(getOldInterceptors());
    return newInterceptors;
  }

  private Set<String> getNewInterceptors() {
    // The copy keeps beans.xml order and collapses duplicates. Being fresh, it can be mutated by
    // the callers.
    Set<String> interceptors = new LinkedHashSet<>();
    interceptors.addAll(beansXml.jrGetEnabledInterceptors());
    return interceptors;
  }

  private Set<String> getOldInterceptors() {
    Set<String> interceptors = new LinkedHashSet<>();
    interceptors.addAll(previousBeanXml.jrGetEnabledInterceptors());
    return interceptors;
  }

  public Set<String> getRemovedDecorators() {
    Set<String> oldDecorators = getOldDecorators();
    oldDecorators.removeAll(getNewDecorators());
    return oldDecorators;
  }

  public Set<String> getAddedDecorators() {
    Set<String> newDecorators = getNewDecorators();
    newDecorators.removeAll(getOldDecorators());
    return newDecorators;
  }

  private Set<String> getNewDecorators() {
    Set<String> decorators = new LinkedHashSet<>();
    decorators.addAll(beansXml.jrGetEnabledDecorators());
    return decorators;
  }

  private Set<String> getOldDecorators() {
    Set<String> decorators = new LinkedHashSet<>();
    decorators.addAll(previousBeanXml.jrGetEnabledDecorators());
    return decorators;
  }
}
