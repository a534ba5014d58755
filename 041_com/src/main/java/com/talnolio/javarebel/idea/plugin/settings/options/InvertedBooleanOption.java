/*
 * Boolean view that reads and writes the negation of another boolean option, so an underlying true
 * shows as false.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

public class InvertedBooleanOption extends ComputedOption<Boolean, Boolean> {

  public InvertedBooleanOption(IOption<Boolean> underlying) {
    super(underlying);
  }

  public Boolean apply(Boolean value) {
    return !value;
  }

  public Boolean unapply(Boolean value) {
    return !value;
  }

}
