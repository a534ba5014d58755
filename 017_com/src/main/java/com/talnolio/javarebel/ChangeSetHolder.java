package com.talnolio.javarebel;

import java.io.File;

/**
 * Holds the file changes of one version change: prepare unpacks the new version into the prepare
 * directory and plans it against the working directory (ChangePreparer, the last plugin, does the
 * planning), activate sets the backups up, commit applies the changes, finish drops the backups.
 */
public class ChangeSetHolder implements ExtendedPlugin {

  private final File workingDir;
  private final File preparingDir;
  private final File backupDir;
  private FileChangeSet changes;

  public ChangeSetHolder(File workingDir, File preparingDir, File backupDir) {
    this.workingDir = workingDir;
    this.preparingDir = preparingDir;
    this.backupDir = backupDir;
  }

  static FileChangeSet getChanges(ChangeSetHolder holder) {
    return holder.changes;
  }

  public int getOrder() {
    return 0;
  }

  public void prepare(PluginContext ctx) {
    Application app = ctx.getApplication().getApplication();
    FileOps.prepareDirectory(preparingDir);
    FileOps.prepareDirectory(backupDir);
    SourceUtils.createSource(app.getVersionDir(ctx.getName()), app.getType()).packFrom(preparingDir);
    changes = new FileChangeSet(preparingDir, workingDir, backupDir);
    ((PluginContextImpl) ctx).setChangeSet(changes);
  }

  public void activate(PluginContext ctx) throws Exception {
    changes.commit();
  }

  public void commit(PluginContext ctx) throws Exception {
    changes.apply();
  }

  public void finish(PluginContext ctx) throws Exception {
    changes.finish();
  }

  public void revertFinish(PluginContext ctx) {
  }

  public void revertCommit(PluginContext ctx) throws Exception {
    changes.undo();
  }

  public void revertActivate(PluginContext ctx) {
  }

  public void release(PluginContext ctx) {
    changes = null;
  }

  public void beforeReload(PluginContext ctx) {
  }

  public void onReloadBegin(PluginContext ctx) {
  }

  public void onReloadEnd(PluginContext ctx) {
  }

  public void onReloadFailed(PluginContext ctx) {
  }

  public void afterReload(PluginContext ctx) {
  }

  public void beforeDeploy(PluginContext ctx) {
  }

  public void afterDeploy(PluginContext ctx) {
  }
}
