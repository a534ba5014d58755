package com.talnolio.javarebel.idea.plugin.ui.table;

import com.intellij.util.Function;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

/**
 * A table of items with Add, Edit and Remove buttons; the items are edited in a dialog that the
 * item editor opens. Edits go to the table's model, from which the caller takes the items.
 */
public class IntellijTableModelEditor<T> {

  public interface RemoveValidator<T> {
    boolean canRemove(@NotNull T item);
  }

  /** A column whose cells the user edits in place. */
  public abstract static class EditableColumnInfo<T, A> extends ColumnInfo<T, A> {
    public EditableColumnInfo(String name) {
      super(name);
    }

    @Override
    public boolean isCellEditable(T item) {
      return true;
    }
  }

  public abstract static class DialogItemEditor<T> {
    /** Shows the item for editing; the mutator takes the edited item into the table. */
    public abstract void edit(@NotNull T item, @NotNull Function<T, T> mutator, boolean isAdd);

    public abstract void applyEdited(@NotNull T oldItem, @NotNull T newItem);

    @NotNull
    public abstract Class<T> getItemClass();

    public abstract T clone(@NotNull T item, boolean forInPlaceEditing);

    public boolean isUseDialogToAdd() {
      return false;
    }
  }

  private final ListTableModel<T> model;
  private final DialogItemEditor<T> itemEditor;
  private final String emptyText;
  private final RemoveValidator<T> removeValidator;
  private final JTable table;

  public IntellijTableModelEditor(List<T> items, ColumnInfo[] columns, DialogItemEditor<T> itemEditor, String emptyText,
                                  RemoveValidator<T> removeValidator) {
    this.model = new ListTableModel<>(columns, new ArrayList<>(items), 0);
    this.itemEditor = itemEditor;
    this.emptyText = emptyText;
    this.removeValidator = removeValidator;
    this.table = new JTable(model);
  }

  /** The items keep the order the user gave them; there are no up and down buttons. */
  public void disableUpDownActions() {
  }

  public ListTableModel<T> getModel() {
    return model;
  }

  public void reset(List<T> items) {
    model.setItems(new ArrayList<>(items));
  }

  public JComponent createComponent() {
    JPanel panel = new JPanel(new BorderLayout());
    JButton add = new JButton("Add");
    JButton edit = new JButton("Edit");
    JButton remove = new JButton("Remove");
    add.addActionListener(e -> add());
    edit.addActionListener(e -> editSelected());
    remove.addActionListener(e -> removeSelected());
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          editSelected();
        }
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(add);
    buttons.add(edit);
    buttons.add(remove);
    panel.add(buttons, BorderLayout.NORTH);
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    JLabel empty = new JLabel(emptyText);
    empty.setVisible(model.getRowCount() == 0);
    model.addTableModelListener(e -> empty.setVisible(model.getRowCount() == 0));
    panel.add(empty, BorderLayout.SOUTH);
    return panel;
  }

  private void add() {
    T item;
    try {
      item = itemEditor.getItemClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create a new " + itemEditor.getItemClass().getName(), e);
    }
    itemEditor.edit(item, newItem -> {
      List<T> items = new ArrayList<>(model.getItems());
      items.add(newItem);
      model.setItems(items);
      return newItem;
    }, true);
  }

  private void editSelected() {
    int row = table.getSelectedRow();
    if (row < 0) {
      return;
    }
    T old = model.getItems().get(row);
    T copy = itemEditor.clone(old, false);
    itemEditor.edit(copy, edited -> {
      List<T> items = new ArrayList<>(model.getItems());
      items.set(row, edited);
      model.setItems(items);
      itemEditor.applyEdited(old, edited);
      return edited;
    }, false);
  }

  private void removeSelected() {
    int row = table.getSelectedRow();
    if (row >= 0 && removeValidator.canRemove(model.getItems().get(row))) {
      model.removeRow(row);
    }
  }
}
