/*
 * Table column, with an empty header, of checkboxes that show and toggle whether JRebel is enabled
 * for each stored server. valueOf reads the state through WizUtil.isJRebelEnabled. When a checkbox
 * changes, setValue applies or undoes the server's script changes inside a write action. The
 * renderer draws a null value as checked.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.util.ui.ColumnInfo;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;
import com.talnolio.serversetup.updater.modifiers.ScriptBasedModifier;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nullable;

public class EnabledColumnInfo extends ColumnInfo<ServerWithDomains, Boolean> {

    public EnabledColumnInfo() {
        super("");
    }

    @Override
    public boolean isCellEditable(ServerWithDomains serverWithDomains) {
        return true;
    }

    @Override
    public void setValue(ServerWithDomains serverWithDomains, final Boolean set) {
        // Does nothing when the requested state already holds, so clicking again does not patch
        // twice.
        if (WizUtil.isJRebelEnabled(serverWithDomains.info) == set){
            return;
        }
        final SimpleUpdater updater = new SimpleUpdater();
        // The changes are computed the same way for both directions; the null second argument is
        // passed to WizUtil.getChanges unchanged.
        List<ChangedFile> changes = WizUtil.getChanges(serverWithDomains.info, null);

        // Enabling uses the changes as computed; disabling first rewrites them through
        // getFixedChangedFilesForUndo before undoChanges runs.
        final List<ChangedFile> finalChanges = set ? changes : getFixedChangedFilesForUndo(changes, serverWithDomains.info);

        Runnable patch;
        if (set) {
            patch = new Runnable() {
                public void run() {
                    // Backups are refreshed before the changes are written, in the same order
                    // ConfirmStep uses.
                    updater.removeBackups(finalChanges);
                    updater.addBackups(finalChanges);
                    updater.applyChanges(finalChanges);
                }
            };
        } else {
            patch = new Runnable() {
                public void run() {
                    updater.undoChanges(finalChanges);
                }
            };
        }
        ApplicationManager.getApplication().runWriteAction(patch);


    }

    /**
     * For script-based modifiers, an entry whose source and destination are the same File object
     * is replaced by a copy with a null source that keeps the destination, text and executable
     * flag. Every other entry passes through unchanged, and list order is kept.
     */
    private List<ChangedFile> getFixedChangedFilesForUndo(List<ChangedFile> changes, ContainerInfo info) {
        List<ChangedFile> result = new ArrayList<ChangedFile>();
        AbstractModifier modifier = ModifierFactory.getInstance().make(info);
        for (ChangedFile change : changes) {
            if (change.getSourceFile() == change.getDestinationFile() && modifier instanceof ScriptBasedModifier) {
                result.add(new ChangedFile(null, change.getDestinationFile(), change.getTextAsString(), change.isExecutable()));
            } else {
                result.add(change);
            }
        }
        return result;
    }

    @Override
    public TableCellEditor getEditor(ServerWithDomains serverWithDomains) {
        // A new editor is returned on each call; isCellEditable makes every row editable.
        return new BooleanTableCellEditor();
    }

    @Override
    public TableCellRenderer getRenderer(ServerWithDomains serverWithDomains) {
        return new BooleanTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable jTable, Object o, boolean b, boolean b1, int row, int column) {
                Object val = o;
                if (o == null) {
                    // A null value is drawn as a checked box.
                    val = true;
                }
                return super.getTableCellRendererComponent(jTable, val, b, b1, row, column);
            }
        };
    }

    @Nullable
    @Override
    public Boolean valueOf(ServerWithDomains serverWithDomains) {
        return WizUtil.isJRebelEnabled(serverWithDomains.info);
    }

    @Override
    public Class getColumnClass() {
    return Boolean.class;
  }
}
