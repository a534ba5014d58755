package org.zeroturnaround.jrebel.jackson2.afterburner;

/**
 * This interface is implemented by generator classes in AfterBurner module. Implementation is
 * added via {@link AfterBurnerCBPHelper}.
 * <ul>
 * <li>{@code com.fasterxml.jackson.module.afterburner.ser.PropertyAccessorCollector}</li>
 * <li>{@code com.fasterxml.jackson.module.afterburner.deser.PropertyMutatorCollector}</li>
 * <li>{@code com.fasterxml.jackson.module.afterburner.deser.CreatorOptimizer}</li>
 * </ul>
 */

public interface JrAfterBurnerGenerator {
  /**
   * Setter used by {@code DeserializerModifierCBP} to update base class changed.
   */
  public void setBaseClassChanged(boolean changed);


  /**
   * Queried by the code injected into the generators.
   */
  public boolean hasBaseClassChanged();
}
