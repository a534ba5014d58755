/*
 * Carries one text entry for FileAppender. It is enabled when forced, or when the level LogLevels
 * gives for its key is at or above its threshold. FileAppender passes enabledFlag on as the
 * encrypt flag, so true sends the line as an encrypted chunk.
 */
package com.talnolio.javarebel;

public class ThresholdGroup extends AppenderGroup {
   final int threshold;
   final String label;
   final String source;
   final String key;
   final boolean enabledFlag;

   ThresholdGroup(LogAppender[] appenders, int threshold, String label, String source, String key, boolean enabledFlag, boolean enabled) {
      super(appenders, enabled);
      this.threshold = threshold;
      this.label = label;
      this.source = source;
      this.key = key;
      this.enabledFlag = enabledFlag;
   }

   @Override
   boolean isEnabled() {
      return super.isEnabled() || LogLevels.levelFor(this.key) >= this.threshold;
   }
}
