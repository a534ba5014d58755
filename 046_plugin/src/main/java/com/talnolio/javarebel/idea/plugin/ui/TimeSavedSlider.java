/*
 * Swing slider for picking a duration, whose positions are TurnaroundTimeSliderOption scale values
 * rather than seconds. It runs from scale value 1 to the scale value of 30 minutes (1800 seconds),
 * with labels at fixed times. Each conversion goes through secondsToScale and scaleToSeconds, so
 * callers and the listener only ever see seconds.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import org.zeroturnaround.common.options.TurnaroundTimeSliderOption;

public final class TimeSavedSlider extends JSlider {

   /**
    * A scale value, not seconds; it is also the initial position.
    */
   private static final int SLIDER_MIN = 1;

   /**
    * Scale position of 1800 seconds, which is the last labelled time.
    */
   private static final int SLIDER_MAX = TurnaroundTimeSliderOption.secondsToScale((int) TimeUnit.MINUTES.toSeconds(30));

   public TimeSavedSlider(@Nonnull ChangeListener changeListener) {
      super(SLIDER_MIN, SLIDER_MAX, SLIDER_MIN);
      setLabelTable(new Hashtable<>(getSliderValuesMap()));
      // Tick spacing is counted in scale units.
      setMajorTickSpacing(30);
      setMinorTickSpacing(2);
      setPaintTicks(true);
      setPaintLabels(true);
      // JSlider also fires while the knob is dragged, so the listener can receive many
      // intermediate values.
      addChangeListener(e -> changeListener.onValueChanged(fromScaleValue(getValue())));
   }

   public void setSeconds(int seconds) {
      setValue(toScaleValue(seconds));
   }

   public int getSeconds() {
      return fromScaleValue(getValue());
   }

   private Map<Integer, JLabel> getSliderValuesMap() {
      // Label times in seconds: 1, 30, 60, 120, 180, 300, 900 and 1800.
      final long[] times = {
         1,
         30,
         TimeUnit.MINUTES.toSeconds(1),
         TimeUnit.MINUTES.toSeconds(2),
         TimeUnit.MINUTES.toSeconds(3),
         TimeUnit.MINUTES.toSeconds(5),
         TimeUnit.MINUTES.toSeconds(15),
         TimeUnit.MINUTES.toSeconds(30)
      };
      // Keys are scale positions, so two times mapping to the same position keep only the later
      // label.
      Map<Integer, JLabel> map = new HashMap<>();
      for (long longTime : times) {
         // Narrowing is harmless because the largest entry is 1800.
         int time = (int) longTime;
         map.put(toScaleValue(time), new JLabel(TurnaroundTimeSliderOption.asText(time)));
      }
      return map;
   }

   private int toScaleValue(int seconds) {
      return TurnaroundTimeSliderOption.secondsToScale(seconds);
   }

   private int fromScaleValue(int scaleValue) {
      return TurnaroundTimeSliderOption.scaleToSeconds(scaleValue);
   }

   public interface ChangeListener {
      void onValueChanged(int seconds);
   }
}
