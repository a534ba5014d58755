package org.zeroturnaround.jrebel.ide.common.nps;

/**
 * Told what the user does with the satisfaction (NPS) form.
 */
public interface NPSListener {

  void onShow();

  void onCancel();

  /** @param score the score the user chose */
  void onSelected(int score);
}
