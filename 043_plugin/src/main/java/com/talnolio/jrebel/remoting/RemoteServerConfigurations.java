package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Pair;

/**
 * The remote servers of the IDE instance and, per module, which of them the module synchronizes
 * to. Instance servers live in the instance storage, the module choices in the module storage.
 */
public class RemoteServerConfigurations {

  /** Which servers a module synchronizes to. */
  public enum ServerSelection {
    /** Remoting is off for the module. */
    OFF,
    /** All sync-enabled instance servers. */
    INSTANCE,
    /** The instance servers chosen for the module. */
    EXPLICIT_INSTANCE,
    /** A server of the module's own. */
    MODULE
  }

  private static final String KEY_INSTANCE_SERVER_COUNT = "com.talnolio.jrebel.remoting.InstanceServers.count";
  private static final String KEY_INSTANCE_SERVER = "com.talnolio.jrebel.remoting.InstanceServers.";
  private static final String KEY_SERVER_SELECTION = "com.talnolio.jrebel.remoting.ServerSelection";
  private static final String KEY_MODULE_SERVER = "com.talnolio.jrebel.remoting.ModuleServer";
  private static final String KEY_EXPLICIT_SERVERS = "com.talnolio.jrebel.remoting.ExplicitServers";

  private static final RemoteServerConfigurations INSTANCE = new RemoteServerConfigurations();

  private List<RemoteServerConfiguration> instanceServers;

  private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

  public static RemoteServerConfigurations getInstance() {
    return INSTANCE;
  }

  // ---- instance servers

  @NotNull
  public synchronized List<RemoteServerConfiguration> getInstanceServers() {
    if (instanceServers == null) {
      instanceServers = loadInstanceServers();
    }
    return new ArrayList<RemoteServerConfiguration>(instanceServers);
  }

  @NotNull
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration server : getInstanceServers()) {
      if (server.isSyncEnabled()) {
        result.add(server);
      }
    }
    return result;
  }

  public boolean hasInstanceServers() {
    return !getInstanceServers().isEmpty();
  }

  public synchronized void replaceInstanceServers(@NotNull List<RemoteServerConfiguration> servers) {
    instanceServers = new ArrayList<RemoteServerConfiguration>(servers);
    saveInstanceServers();
    for (Runnable listener : listeners) {
      listener.run();
    }
  }

  /** Runs the listener after each change of the instance servers. */
  public void addListener(@NotNull Runnable listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull Runnable listener) {
    listeners.remove(listener);
  }

  /** Adds a server to the instance servers. */
  public synchronized void added(@NotNull RemoteServerConfiguration server) {
    List<RemoteServerConfiguration> servers = getInstanceServers();
    servers.add(server);
    replaceInstanceServers(servers);
  }

  private static IdeStorage instanceStorage() {
    return IdeInstance.getInstance().storage();
  }

  private static List<RemoteServerConfiguration> loadInstanceServers() {
    IdeStorage storage = instanceStorage();
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    String count = storage.getString(KEY_INSTANCE_SERVER_COUNT);
    int n = count == null ? 0 : Integer.parseInt(count);
    for (int i = 0; i < n; i++) {
      String text = storage.getString(KEY_INSTANCE_SERVER + i);
      if (text != null) {
        result.add(RemoteServerConfiguration.fromStorageString(text));
      }
    }
    return result;
  }

  private void saveInstanceServers() {
    IdeStorage storage = instanceStorage();
    String oldCount = storage.getString(KEY_INSTANCE_SERVER_COUNT);
    int old = oldCount == null ? 0 : Integer.parseInt(oldCount);
    for (int i = 0; i < instanceServers.size(); i++) {
      storage.setString(KEY_INSTANCE_SERVER + i, instanceServers.get(i).toStorageString());
    }
    for (int i = instanceServers.size(); i < old; i++) {
      storage.setString(KEY_INSTANCE_SERVER + i, null);
    }
    storage.setString(KEY_INSTANCE_SERVER_COUNT, String.valueOf(instanceServers.size()));
  }

  // ---- per module

  /** The module's selection; a module that has none has remoting off until it is enabled. */
  @NotNull
  public ServerSelection getServerSelection(@NotNull IdeModule module) {
    String value = module.storage().getString(KEY_SERVER_SELECTION);
    return value == null ? ServerSelection.OFF : ServerSelection.valueOf(value);
  }

  public void setServerSelection(@NotNull IdeModule module, @NotNull ServerSelection selection) {
    module.storage().setString(KEY_SERVER_SELECTION, selection.name());
  }

  /** Turning remoting on gives a module that had it off the instance servers; turning it off sets OFF. */
  public void setServerSelectionEnabled(@NotNull IdeModule module, boolean enabled) {
    if (!enabled) {
      setServerSelection(module, ServerSelection.OFF);
    } else if (getServerSelection(module) == ServerSelection.OFF) {
      setServerSelection(module, ServerSelection.INSTANCE);
    }
  }

  @Nullable
  public RemoteServerConfiguration getModuleSpecificRemoteServer(@NotNull IdeModule module) {
    String text = module.storage().getString(KEY_MODULE_SERVER);
    return text == null ? null : RemoteServerConfiguration.fromStorageString(text);
  }

  public void setModuleSpecificRemoteServer(@NotNull IdeModule module, @NotNull RemoteServerConfiguration server) {
    module.storage().setString(KEY_MODULE_SERVER, server.toStorageString());
  }

  public void deleteModuleSpecificRemoteServer(@NotNull IdeModule module) {
    module.storage().setString(KEY_MODULE_SERVER, null);
  }

  /** Keeps the URLs of the chosen instance servers for the module. */
  public void setExplicitInstanceServers(@NotNull IdeModule module, @NotNull List<RemoteServerConfiguration> servers) {
    StringBuilder sb = new StringBuilder();
    for (RemoteServerConfiguration server : servers) {
      if (server.getUrl() != null) {
        sb.append(server.getUrl()).append('\n');
      }
    }
    module.storage().setString(KEY_EXPLICIT_SERVERS, sb.toString());
  }

  private List<String> getExplicitServerUrls(@NotNull IdeModule module) {
    String text = module.storage().getString(KEY_EXPLICIT_SERVERS);
    if (text == null || text.trim().isEmpty()) {
      return Collections.emptyList();
    }
    return Arrays.asList(text.trim().split("\n"));
  }

  private List<RemoteServerConfiguration> getExplicitInstanceServers(@NotNull IdeModule module) {
    List<String> urls = getExplicitServerUrls(module);
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration server : getInstanceServers()) {
      if (server.getUrl() != null && urls.contains(server.getUrl().toString())) {
        result.add(server);
      }
    }
    return result;
  }

  /** Every sync-enabled instance server, paired with whether the module has chosen it. */
  @NotNull
  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(@NotNull IdeModule module) {
    List<String> urls = getExplicitServerUrls(module);
    List<Pair<RemoteServerConfiguration, Boolean>> result = new ArrayList<Pair<RemoteServerConfiguration, Boolean>>();
    for (RemoteServerConfiguration server : getSyncEnabledInstanceServers()) {
      boolean chosen = server.getUrl() != null && urls.contains(server.getUrl().toString());
      result.add(Pair.of(server, chosen));
    }
    return result;
  }

  /** The servers the module synchronizes to under its selection. */
  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(@NotNull IdeModule module) {
    switch (getServerSelection(module)) {
      case INSTANCE:
        return getSyncEnabledInstanceServers();
      case EXPLICIT_INSTANCE: {
        List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
        for (RemoteServerConfiguration server : getExplicitInstanceServers(module)) {
          if (server.isSyncEnabled()) {
            result.add(server);
          }
        }
        return result;
      }
      case MODULE: {
        RemoteServerConfiguration server = getModuleSpecificRemoteServer(module);
        return server == null ? Collections.<RemoteServerConfiguration>emptyList() : Collections.singletonList(server);
      }
      default:
        return Collections.emptyList();
    }
  }

  /** True when the module syncs to chosen instance servers and none of them is left. */
  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    return getServerSelection(module) == ServerSelection.EXPLICIT_INSTANCE && getExplicitInstanceServers(module).isEmpty();
  }

  public void disableRemotingBecauseExplicitServersDeleted(@NotNull IdeModule module) {
    setServerSelection(module, ServerSelection.OFF);
    module.storage().setString(KEY_EXPLICIT_SERVERS, null);
  }
}
