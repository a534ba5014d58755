package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import org.jetbrains.annotations.NotNull;

/**
 * The remoting settings kept in the IDE storages: sync-on-build for the instance, deleting
 * unindexed files per module. Both are off until set.
 */
public final class RemoteIdeStorageHelper {

  private RemoteIdeStorageHelper() {
  }

  public static boolean isSyncOnBuild() {
    return IdeInstance.getInstance().storage().getBooleanProperty(IdeStorage.KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS, false).get();
  }

  public static void setSyncOnBuild(boolean syncOnBuild) {
    IdeInstance.getInstance().storage().setString(IdeStorage.KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS, String.valueOf(syncOnBuild));
  }

  public static boolean isDeleteUnindexedFiles(@NotNull IdeModule module) {
    return module.storage().getBooleanProperty(IdeStorage.KEY_DELETE_UNINDEXED_FILES, false).get();
  }

  public static void setDeleteUnindexedFiles(@NotNull IdeModule module, boolean delete) {
    module.storage().setString(IdeStorage.KEY_DELETE_UNINDEXED_FILES, String.valueOf(delete));
  }
}
