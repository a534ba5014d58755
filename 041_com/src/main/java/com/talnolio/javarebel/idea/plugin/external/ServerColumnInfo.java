/*
 * Supplies the "Server" table column, whose cell text is each server's info rendered with
 * toString.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.util.ui.ColumnInfo;
import com.talnolio.serversetup.ide.store.ServerWithDomains;

import org.jetbrains.annotations.Nullable;

public class ServerColumnInfo extends ColumnInfo<ServerWithDomains, String> {
  public ServerColumnInfo() {
    super("Server");
  }

  @Nullable
  @Override
  public String valueOf(ServerWithDomains server) {
    return server.info.toString();
  }
}
