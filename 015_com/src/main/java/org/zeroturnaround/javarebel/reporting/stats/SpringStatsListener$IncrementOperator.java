/*
 * Preferences update that adds a fixed amount to a stored integer string, starting from the amount
 * itself when nothing is stored yet.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.preferences.PreferencesTransaction$UnaryOperator;

class SpringStatsListener$IncrementOperator implements PreferencesTransaction$UnaryOperator<String> {

  private final int value;

  public SpringStatsListener$IncrementOperator(int value) {
    this.value = value;
  }

  @Override
  public String apply(String previousValue) {
    if (previousValue == null) {
      return String.valueOf(value);
    }
    // Stored "5" with value 3 gives "8"; a non-numeric stored string throws NumberFormatException.
    return String.valueOf(Integer.parseInt(previousValue) + value);
  }
}
