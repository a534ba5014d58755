package com.talnolio.javarebel;

/**
 * Conversion policy for state transfer lookups.
 */
/* internal */enum ConvertMode {
  /*
   * Do not convert.
   */
  NOCONVERT (false),
  /*
   * Convert always.
   */
  CONVERT (true),
  /*
   * Convert, used for fields that are not primitive numeric statics.
   */
  NOTPRIMITIVE (true);

  private final boolean convert;

  private ConvertMode(boolean convert) {
    this.convert = convert;
  }

  /**
   * NOCONVERT is the only mode that skips the self-copy at the end of StateTransfer.resolveInList.
   */
  public boolean isConverting() {
    return convert;
  }
}
