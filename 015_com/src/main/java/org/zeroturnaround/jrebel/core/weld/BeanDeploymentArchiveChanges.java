/*
 * Holds, for one bean deployment archive, the classes that were reloaded, the classes that are
 * new, and the beans.xml from before and after the reload. Whether beans.xml changed is decided
 * once, in the constructor. It compares the enabled interceptors, decorators, alternative
 * stereotypes and alternative classes. Callers can then ask whether anything changed at all, get a
 * union of the class sets, or get set differences showing which interceptors and decorators were
 * added or removed.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Changes for the BeanDeploymentArchive.
 */
public class BeanDeploymentArchiveChanges {

  /**
   * BDA which classes and beans.xml were changed.
   */
  private JrBeanDeploymentArchive beanDeploymentArchive;

  /**
   * Reloaded classes in the BDA.
   */
  private Set<Class<?>> changedClasses;

  /**
   * New classes found in the BDA.
   */
  private Set<Class<?>> newClasses;

  /**
   * BeansXml after reload
   */
  private JrBeansXml beansXml;

  /**
   * Beans.xml before reload
   */
  private JrBeansXml previousBeanXml;

  /**
   * Is beans.xml changed
   */
  private boolean isBeansXmlChanged;


  /**
   * The argument order puts newClasses before changedClasses; both sets are stored as given, and
   * their getters return those same instances.
   */
  public BeanDeploymentArchiveChanges(JrBeanDeploymentArchive beanDeploymentArchive, Set<Class<?>> newClasses, Set<Class<?>> changedClasses, JrBeansXml beansXml, JrBeansXml previousBeanXml) {
    this.beanDeploymentArchive = beanDeploymentArchive;
    this.changedClasses = changedClasses;
    this.newClasses = newClasses;

    // A missing beans.xml on either side becomes EMPTY_BEANS_XML, so later comparisons never see
    // null; an archive that lost its beans.xml is compared against an empty one.
    this.beansXml = beansXml != null ? beansXml : JrBeansXml.EMPTY_BEANS_XML;
    this.previousBeanXml = previousBeanXml != null ? previousBeanXml : JrBeansXml.EMPTY_BEANS_XML;
    isBeansXmlChanged = !areEqual(this.beansXml, this.previousBeanXml);
  }

  public boolean isBeansXmlChanged() {
    return isBeansXmlChanged;
  }

  /**
   * True only when no class was reloaded or added and none of the four compared beans.xml lists
   * differ.
   */
  public boolean isEmpty() {
    return changedClasses.isEmpty() && newClasses.isEmpty() && !isBeansXmlChanged;
  }

  public JrBeanDeploymentArchive getBeanDeploymentArchive() {
    return beanDeploymentArchive;
  }

  public Set<Class<?>> getAllClasses() {
    // A new set is built on each call, so changing it leaves the stored sets alone; a class
    // present in both sets appears once.
    HashSet<Class<?>> classes = new HashSet<Class<?>>(changedClasses);
    classes.addAll(newClasses);
    return classes;
  }

  public Set<Class<?>> getChangedClasses() {
    return changedClasses;
  }

  public Set<Class<?>> getNewClasses() {
    return newClasses;
  }

  @Override
  public String toString() {
    return "BeanDeploymentArchiveChanges{" +
        "beanDeploymentArchive=" + beanDeploymentArchive.getId() + " (" + MiscUtil.identityToString(beanDeploymentArchive) + ")" +
        ", changedClasses=" + changedClasses +
        ", newClasses=" + newClasses +
        ", isBeansXMLChanged=" + isBeansXmlChanged +
        '}';
  }

  /**
   * Identical objects short-circuit; otherwise all four lists must be equal. A change only in
   * alternatives therefore makes isBeansXmlChanged true while isXMLInterceptorsChanged and
   * isXMLDecoratorsChanged both stay false.
   */
  private static boolean areEqual(JrBeansXml beansXml, JrBeansXml previousBeanXml) {
    //@formatter:off
    return beansXml == previousBeanXml ||
      beansXml.jrGetEnabledInterceptors().equals(previousBeanXml.jrGetEnabledInterceptors()) &&
        beansXml.jrGetEnabledDecorators().equals(previousBeanXml.jrGetEnabledDecorators()) &&
          beansXml.jrGetEnabledAlternativeStereotypes().equals(previousBeanXml.jrGetEnabledAlternativeStereotypes()) &&
            beansXml.jrGetEnabledAlternativeClasses().equals(previousBeanXml.jrGetEnabledAlternativeClasses());
    //@formatter:on
  }

  public boolean isXMLInterceptorsChanged() {
    return !beansXml.jrGetEnabledInterceptors().equals(previousBeanXml.jrGetEnabledInterceptors());
  }

  public boolean isXMLDecoratorsChanged() {
    return !beansXml.jrGetEnabledDecorators().equals(previousBeanXml.jrGetEnabledDecorators());
  }

  public Set<String> getRemovedInterceptors() {
    // The difference is taken on LinkedHashSet copies, which keeps beans.xml order and drops
    // duplicates. For example, old [A, B] and new [B, C] give removed {A} and added {C}, and the
    // beans.xml lists are not altered.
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
    Set<String> newInterceptors = new LinkedHashSet<String>();
    newInterceptors.addAll(beansXml.jrGetEnabledInterceptors());
    return newInterceptors;
  }

  private Set<String> getOldInterceptors() {
    Set<String> oldInterceptors = new LinkedHashSet<String>();
    oldInterceptors.addAll(previousBeanXml.jrGetEnabledInterceptors());
    return oldInterceptors;
  }

  public Set<String> getRemovedDecorators() {
    // This is the same copy-then-remove difference as for interceptors, applied to the enabled
    // decorators.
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
    Set<String> newDecorators = new LinkedHashSet<String>();
    newDecorators.addAll(beansXml.jrGetEnabledDecorators());
    return newDecorators;
  }

  private Set<String> getOldDecorators() {
    Set<String> oldDecorators = new LinkedHashSet<String>();
    oldDecorators.addAll(previousBeanXml.jrGetEnabledDecorators());
    return oldDecorators;
  }
}
