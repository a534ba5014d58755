/*
 * Supplies a table column showing where JRebel is wired into each server: either the patched
 * startup script or the names of its domains. valueOf relies on WizUtil both for the enabled check
 * and for the list of changed files.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.util.ui.ColumnInfo;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;
import com.talnolio.serversetup.updater.modifiers.ScriptBasedModifier;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ScriptOrDomainsColumnInfo extends ColumnInfo<ServerWithDomains, String> {

  public ScriptOrDomainsColumnInfo() {
    super("Patched script or domains");
  }

  @Nullable
  @Override
  public String valueOf(ServerWithDomains server) {
    String value = "";
    // A server with no JRebel-enabled domain shows an empty cell.
    if (!WizUtil.isJRebelEnabled(server.info)) return value;
    AbstractModifier mod = ModifierFactory.getInstance().make(server.info);
    // A script-based server with a single domain that is not real shows the first changed file's
    // destination path; with no changes it falls through to the empty string.
    if (mod instanceof ScriptBasedModifier && server.domains.size() == 1 && !server.domains.get(0).isRealDomain()) {
      List<ChangedFile> changes = WizUtil.getChanges(server.info, null);
      if (changes.size()>0) return changes.get(0).getDestinationFile().toString();
    } else {
      // Joins the last path element of each domain's location with ", ". For example, /srv/a/dom1
      // and /srv/b/dom2 give "dom1, dom2".
      for (Iterator<Domain> it = server.domains.iterator(); it.hasNext(); ) {
        value += it.next().location.getName();
        if (it.hasNext()) {
          value += ", ";
        }
      }
    }
    return value;
  }
}
