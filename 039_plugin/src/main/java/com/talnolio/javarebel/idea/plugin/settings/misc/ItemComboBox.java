package com.talnolio.javarebel.idea.plugin.settings.misc;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of objects that shows each by the name that {@link #getDisplayName} gives.
 */
public abstract class ItemComboBox<T> extends JComboBox<ItemComboBox.Entry<T>> {

  private static final long serialVersionUID = 1L;

  /** One choice: the object and the name shown for it. */
  public static final class Entry<T> {
    private final T instance;
    private final String name;

    Entry(T instance, String name) {
      this.instance = instance;
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public abstract String getDisplayName(T element);

  /** Replaces the choices with the given objects, in order. */
  public void populate(T[] elements) {
    DefaultComboBoxModel<Entry<T>> model = new DefaultComboBoxModel<Entry<T>>();
    for (T element : elements) {
      model.addElement(new Entry<T>(element, getDisplayName(element)));
    }
    setModel(model);
  }

  public int getLength() {
    return getItemCount();
  }

  /** The selected object, null when nothing is selected. */
  @SuppressWarnings("unchecked")
  public T getSelectedInstance() {
    Object selected = getSelectedItem();
    return selected instanceof Entry ? ((Entry<T>) selected).instance : null;
  }

  /**
   * Selects the choice of the given object, or of the given display name when a string is given.
   * Nothing changes when no choice matches.
   */
  @Override
  public void setSelectedItem(Object item) {
    for (int i = 0; i < getItemCount(); i++) {
      Entry<T> entry = getItemAt(i);
      if (entry == item || entry.instance.equals(item) || (item instanceof String && entry.name.equals(item))) {
        super.setSelectedItem(entry);
        return;
      }
    }
  }
}
