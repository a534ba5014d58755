/*
 * Plans and carries out the changes that turn a target directory into a copy of a source
 * directory, keeping originals in a backup directory so the work can be rolled back. prepare lists
 * both trees and records one ChangeEntry per path under one of six shared ChangeAction objects.
 * Each action's onPlanned fills createdPaths, updatedPaths or touchedTimestamps, which isUpdated,
 * getChangedPaths and the cleanup read later. commit clears leftover source entries and builds
 * backup folders, apply runs each kind of action in a fixed order and undoes on failure, and
 * finish deletes the source and backup trees. The action classes reach this object's private state
 * through the package-level static accessors at the end.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ResourceEventListener;

public class FileChangeSet implements ChangeSet2 {

  /**
   * This value is read once when the class loads, so enabling trace later does not affect these
   * guards; the directory and isUpdated queries ask the logger on each call instead.
   */
  private static final boolean traceEnabled = LoggerFactory.getInstance().isTraceEnabled();

  private final File sourceDir;

  private final File targetDir;

  /**
   * Originals of deleted and replaced files are moved here under the same relative path, and undo
   * moves them back from here.
   */
  private final File backupDir;

  /** Set to current time before performing an action */
  private long startTime;

  /**
   * May stay null; apply and undo fire events only when it is set.
   */
  private ResourceEventListener listener;

  /**
   * Maps each ChangeAction to its list of ChangeEntry objects in recording order. It must be
   * declared before the action fields below, because each ChangeAction constructor puts its empty
   * list here while those initializers run.
   */
  private final Map pendingActions = new HashMap();

  /**
   * Incremented once per recorded entry, so it counts planned changes of all six kinds, touches
   * included.
   */
  private int changeCount;

  /**
   * Each action object is one shared instance that serves as its key in pendingActions and handles
   * every path of its kind.
   */
  private final ChangeAction makeDirAction = new MakeDirAction(this);

  private final ChangeAction deleteDirAction = new DeleteDirAction(this);

  private final ChangeAction addFileAction = new AddFileAction(this);

  private final ChangeAction replaceFileAction = new ReplaceFileAction(this);

  private final ChangeAction deleteFileAction = new DeleteFileAction(this);

  private final ChangeAction touchFileAction = new TouchFileAction(this);

  /**
   * Maps each touched path to the target file's modified time before the touch. It is recorded at
   * planning so undo can restore it, and its keys also count as changed paths.
   */
  private final Map touchedTimestamps = new HashMap();

  /**
   * Relative paths listed from sourceDir by prepare. The field is null before prepare and after
   * finish: the directory queries reject null, and the cleanup methods treat it as already done.
   */
  private Set sourceEntries;

  /**
   * Paths that receive new content from sourceDir, added by the add and replace actions;
   * getChangedPaths reports them and removeBackups deletes what is left of them under sourceDir.
   */
  private final PathTree createdPaths = new PathTree();

  /** Paths whose original files are moved to the backup directory. */
  private final PathTree updatedPaths = new PathTree();


  /**
   * @param sourceDir Directory holding the new files
   * @param targetDir Directory the changes are applied to
   * @param backupDir Where the original files will be backed up
   */
  public FileChangeSet(File sourceDir, File targetDir, File backupDir) {
    this.sourceDir = sourceDir;
    this.targetDir = targetDir;
    this.backupDir = backupDir;
  }

  /**
   * Plans the changes between the source and target directories
   */
  public void prepare() {
    // Entries ending in "/" are what the directory queries below treat as directories.
    sourceEntries = FileHelper.listPaths(sourceDir, AcceptAllFilter.ACCEPT_ALL);

    Set targetEntries = FileHelper.listPaths(targetDir, AcceptAllFilter.ACCEPT_ALL);
    // Only paths present in the target but not in the source remain, and each is planned for
    // deletion. Example: target {a.txt, old/} and source {a.txt} leave {old/}, which is recorded
    // as a deleteDir because it is a directory.
    targetEntries.removeAll(sourceEntries);
    for (Iterator iter = targetEntries.iterator(); iter.hasNext();) {
      String path = (String) iter.next();
      if (new File(targetDir, path).isDirectory()) {
        record(deleteDirAction, path);
      } else {
        record(deleteFileAction, path);
      }
    }

    // Every source path is compared against the target, including paths that turn out to be
    // unchanged.
    for (Iterator iter = sourceEntries.iterator(); iter.hasNext();) {
      String path = (String) iter.next();
      File source = new File(sourceDir, path);
      File target = new File(targetDir, path);
      planChange(path, source, target);
    }
  }

  private void planChange(String path, File source, File target) {
    // A source directory needs work only when the target has no directory there; an existing
    // directory is left alone.
    if (source.isDirectory()) {
      if (!target.isDirectory()) {
        record(makeDirAction, path);
      }
    } else {
      // Both a missing target and a directory in the file's place lead to an add.
      if (!target.exists()) {
        record(addFileAction, path);
      } else if (target.isDirectory()) {
        record(addFileAction, path);
      } else {
        // Source and target are files
        if (filesEqual(source, target)) {
          // Equal files are recorded as touches only when RebelEnvironment.isTouchUnchanged() is
          // true. Otherwise they get no entry and do not raise changeCount.
          if (RebelEnvironment.isTouchUnchanged()) {
            record(touchFileAction, path);
          } else {
            if (traceEnabled) {
              LoggerFactory.getInstance().trace("Unchanged: " + path);
            }
          }
        } else {
          // A manifest that differs is never replaced and gets no entry.
          if (PathMatcher.isManifest(path)) {
            LoggerFactory.getInstance().trace("Ignored: " + path);
          } else {
            record(replaceFileAction, path);
          }
        }
      }
    }
  }

  /**
   * Deletes the source entries that are not moved into the target, then builds the folders under
   * backupDir that DeleteFileAction and ReplaceFileAction move originals into. It does nothing to
   * the source when sourceEntries is null.
   */
  public void commit() throws IOException {
    deleteStaleSource();
    createBackupDirs();
  }

  public void apply() throws IOException {
    // This shared time becomes the modified time of renamed-in and touched files; undo resets it,
    // so files that undo restores get the undo time instead.
    startTime = System.currentTimeMillis();

    // Apply changes
    boolean success = false;
    try {
      // The order matters. Files are removed before directories, so each directory is empty when
      // it is deleted. Directories are deleted in reverse recording order, so one recorded after
      // its parent goes first. New directories exist before files are added into them.
      runAll(deleteFileAction);
      runReversed(deleteDirAction);
      runAll(makeDirAction);
      runAll(addFileAction);
      runAll(replaceFileAction);
      runAll(touchFileAction);
      success = true;
    } finally {
      // If any step throws, undo reverses the entries already applied and the original exception
      // still propagates; if undo throws as well, its exception replaces the original one.
      if (!success) {
        undo();
      }
    }

    // Fire events
    if (listener != null) {
      fireAll(addFileAction);
      fireAll(replaceFileAction);
      fireAll(deleteFileAction);
    }
  }

  /**
   * Undo changes, if possible, in case of errors
   */
  public void undo() throws IOException {
    startTime = System.currentTimeMillis();

    // Undo changes
    undoAll(addFileAction);
    undoReversed(makeDirAction);
    undoAll(deleteDirAction);
    undoAll(deleteFileAction);
    undoAll(replaceFileAction);
    undoAll(touchFileAction);

    // Undo events
    if (listener != null) {
      undoFire(addFileAction);
      undoFire(replaceFileAction);
      undoFire(deleteFileAction);
    }
  }

  /**
   * Discard backup and temporary files, if any
   */
  public void finish() throws IOException {
    // Source remnants are removed before backups. Each step ends by deleting its root directory,
    // which throws IOException if anything is still in it.
    removeBackups();
    removeBackups2();
    // Cleared after removeBackups, whose null check would otherwise skip the source cleanup; from
    // now on the directory queries throw IllegalStateException.
    sourceEntries = null;
    pendingActions.clear();
    touchedTimestamps.clear();
  }

  public void setListener(ResourceEventListener listener) {
    this.listener = listener;
  }

  public int getChangeCount() {
    return changeCount;
  }

  /**
   * Returns the list that the action registered in its constructor; the list is filled by record
   * in planning order.
   */
  private List getActions(ChangeAction kind) {
    return (List) pendingActions.get(kind);
  }

  /**
   * Adds the entry, lets the action note the path as created, updated or touched, and increments
   * the count.
   */
  private void record(ChangeAction actionType, String path) {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace(actionType + ": " + path);
    }
    List actions = getActions(actionType);
    actions.add(new ChangeEntry(actionType, path));
    actionType.onPlanned(path);
    changeCount++;
  }

  private void runAll(ChangeAction actionType) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Running " + actionType);
    }
    List actions = getActions(actionType);
    for (Iterator iter = actions.iterator(); iter.hasNext();) {
      ChangeEntry entry = (ChangeEntry) iter.next();
      entry.apply();
    }
  }

  /**
   * Walks the list from last to first; apply uses this order for directory deletion.
   */
  private void runReversed(ChangeAction actionType) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Running " + actionType + " reversed");
    }
    List actions = getActions(actionType);
    ListIterator iter = actions.listIterator(actions.size());
    while (iter.hasPrevious()) {
      ChangeEntry entry = (ChangeEntry) iter.previous();
      entry.apply();
    }
  }

  private void undoAll(ChangeAction kind) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Undoing " + kind);
    }
    List actions = getActions(kind);
    for (Iterator iter = actions.iterator(); iter.hasNext();) {
      ChangeEntry entry = (ChangeEntry) iter.next();
      entry.undo();
    }
  }

  /**
   * Walks the list in reverse, so a directory created after its parent is removed before that
   * parent.
   */
  private void undoReversed(ChangeAction kind) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Undoing " + kind + " reversed");
    }
    List actions = getActions(kind);
    ListIterator iter = actions.listIterator(actions.size());
    while (iter.hasPrevious()) {
      ChangeEntry entry = (ChangeEntry) iter.previous();
      entry.undo();
    }
  }

  /**
   * ChangeEntry.fire only acts on applied entries.
   */
  private void fireAll(ChangeAction kind) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Firing " + kind);
    }
    List actions = getActions(kind);
    for (Iterator iter = actions.iterator(); iter.hasNext();) {
      ChangeEntry entry = (ChangeEntry) iter.next();
      entry.fire();
    }
  }

  private void undoFire(ChangeAction kind) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Undoing fire " + kind);
    }
    List actions = getActions(kind);
    for (Iterator iter = actions.iterator(); iter.hasNext();) {
      ChangeEntry entry = (ChangeEntry) iter.next();
      entry.undoFire();
    }
  }

  /**
   * Logs each planned change at normal level; touched files are not listed.
   */
  public void logAll() {
    logActions(deleteFileAction);
    logActions(deleteDirAction);
    logActions(makeDirAction);
    logActions(addFileAction);
    logActions(replaceFileAction);
  }

  private void logActions(ChangeAction kind) {
    List actions = getActions(kind);
    for (Iterator iter = actions.iterator(); iter.hasNext();) {
      ChangeEntry entry = (ChangeEntry) iter.next();
      LoggerFactory.getInstance().log(kind + ": " + ChangeEntry.getPath(entry));
    }
  }

  private Set getTouchedPaths() {
    return touchedTimestamps.keySet();
  }

  private boolean isTouched(String path) {
    return touchedTimestamps.containsKey(path);
  }

  private void markCreated(String path) {
    createdPaths.addPath(path);
  }

  /**
   * Deletes from sourceDir, in reverse listing order, every source entry that was not recorded as
   * created, such as directories and unchanged files. Example: entries [lib/, lib/a.jar, b.txt]
   * with lib/a.jar created leave [lib/, b.txt], so b.txt is deleted before lib/, and lib/ can go
   * only once lib/a.jar has left sourceDir. Any entry that cannot be deleted aborts the cleanup
   * with IOException.
   */
  private void deleteStaleSource() throws IOException {
    if (sourceEntries == null) {
      // Already cleared
      return;
    }
    // LinkedHashSet keeps the listing order that the reverse walk depends on.
    Set staleSourceEntries = new LinkedHashSet(sourceEntries);
    staleSourceEntries.removeAll(createdPaths.getPaths());
    List paths = new ArrayList(staleSourceEntries);

    ListIterator iter = paths.listIterator(paths.size());
    while (iter.hasPrevious()) {
      String path = (String) iter.previous();
      deleteOrFail(new File(sourceDir, path));
    }
  }

  /**
   * Quietly deletes any created paths still under sourceDir, since a file that was copied rather
   * than renamed stays there. Then it deletes sourceDir itself, which must be empty by that point.
   */
  private void removeBackups() throws IOException {
    if (sourceEntries == null) {
      // Already cleared
      return;
    }
    List paths = new ArrayList(createdPaths.getPaths());
    ListIterator iter = paths.listIterator(paths.size());
    while (iter.hasPrevious()) {
      String path = (String) iter.previous();
      deleteQuietly(new File(sourceDir, path));
    }
    deleteOrFail(sourceDir);
  }

  /**
   * The folder is turned into a path relative to targetDir; the target root itself gives "" and is
   * handled separately.
   */
  public Set getAllDirectories(File folder) {
    String path = toRelativePath(folder);
    if ("".equals(path)) {
      return getAllRootDirectories();
    } else {
      return getDirectoriesUnder(path);
    }
  }

  /**
   * Returns every directory entry from the source listing at any depth, not only top-level ones,
   * each with its trailing "/".
   */
  private Set getAllRootDirectories() {
    if (sourceEntries == null) {
      throw new IllegalStateException("Not prepared.");
    }
    Set roots = new LinkedHashSet();
    for (Iterator it = sourceEntries.iterator(); it.hasNext();) {
      String p = (String) it.next();
      if (p.endsWith("/")) {
        roots.add(p);
      }
    }
    if (LoggerFactory.getInstance().isTraceEnabled()) {
      LoggerFactory.getInstance().trace("getAllDirectories '' -> " + roots);
    }
    return roots;
  }

  /**
   * Example: for folder "WEB-INF" with entries WEB-INF/, WEB-INF/lib/ and WEB-INF/lib/x.jar, the
   * prefix becomes "WEB-INF/", the matches ending in "/" give "" and "lib/", and removing ""
   * leaves {"lib/"}. Directories at any depth below the folder are included.
   */
  private Set getDirectoriesUnder(String folder) {
    if (sourceEntries == null) {
      throw new IllegalStateException("Not prepared.");
    }

    if (!folder.endsWith("/")) {
      folder = folder + "/";
    }
    int folderLength = folder.length();

    Set folders = new LinkedHashSet();
    for (Iterator it = sourceEntries.iterator(); it.hasNext();) {
      String path = (String) it.next();
      if (path.startsWith(folder)) {
        if (path.endsWith("/")) {
          String p = path.substring(folderLength);
          folders.add(p);
        }
      }
    }
    // Remove self
    folders.remove("");
    if (LoggerFactory.getInstance().isTraceEnabled()) {
      LoggerFactory.getInstance().trace("getAllDirectories '" + folder + "' -> " + folders);
    }
    return folders;
  }

  /**
   * A path counts as updated when it received new content, had its original backed up (deleted or
   * replaced files), or was touched. The comparison uses the path relative to targetDir with "/"
   * separators.
   */
  public boolean isUpdated(File file) {
    String path = toRelativePath(file);
    boolean updated = createdPaths.containsPath(path) || updatedPaths.containsPath(path) || isTouched(path);
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("isUpdated '" + path + "' -> " + updated);
    }
    return updated;
  }

  /**
   * Created paths come first, then touched ones, each joined onto targetDir; deleted paths are not
   * included.
   */
  public Collection getChangedPaths() {
    List changedPaths = new ArrayList();

    Collection paths = createdPaths.getPaths();
    Collection list = toAbsolutePaths(paths);
    changedPaths.addAll(list);

    paths = getTouchedPaths();
    list = toAbsolutePaths(paths);
    changedPaths.addAll(list);

    return changedPaths;
  }

  private Collection toAbsolutePaths(Collection paths) {
    Collection absolute = new ArrayList();
    String root = targetDir.getPath();
    for (Iterator it = paths.iterator(); it.hasNext();) {
      String path = (String) it.next();
      File file = new File(root, path);
      absolute.add(file.getPath());
    }
    return absolute;
  }

  /**
   * Strips the targetDir prefix as a plain string, converts separators to "/" and drops one
   * leading "/". Example: targetDir /app/web and file /app/web/WEB-INF/x.jsp give "WEB-INF/x.jsp";
   * a path that does not start with the root throws IllegalArgumentException.
   */
  private String toRelativePath(File file) {
    if (file == null) {
      throw new IllegalArgumentException("File must be provided.");
    }
    String root = targetDir.getPath();
    String filePath = file.getPath();
    if (!filePath.startsWith(root)) {
      throw new IllegalArgumentException("Path '" + filePath + "' does not start with root '" + root + ".");
    }
    String resourcePath = filePath.substring(root.length());
    resourcePath = resourcePath.replace(File.separatorChar, '/');
    if (resourcePath.startsWith("/")) {
      resourcePath = resourcePath.substring(1);
    }
    return resourcePath;
  }

  private void markUpdated(String path) {
    updatedPaths.addPath(path);
  }

  /**
   * Creates nothing when no file was deleted or replaced. Otherwise it creates backupDir and then
   * each path from getLeafPaths under it, and each of these creations fails if the parent is
   * missing or the directory already exists.
   */
  private void createBackupDirs() throws IOException {
    if (updatedPaths.isEmpty()) {
      return;
    }
    makeDirectory(backupDir);

    List leafPaths = updatedPaths.getLeafPaths();
    for (Iterator it = leafPaths.iterator(); it.hasNext();) {
      String path = (String) it.next();
      makeDirectory(new File(backupDir, path));
    }

  }

  /**
   * Quietly deletes every updated path under backupDir in reverse order, then deletes backupDir
   * itself, which throws if anything is left.
   */
  private void removeBackups2() throws IOException {
    if (updatedPaths.isEmpty()) {
      return;
    }
    List paths = updatedPaths.getPaths();
    for (ListIterator li = paths.listIterator(paths.size()); li.hasPrevious();) {
      String path = (String) li.previous();
      deleteQuietly(new File(backupDir, path));
    }
    deleteOrFail(backupDir);
  }

  /**
   * @param source Artifact
   * @param target Final resource in web app directory
   * @return True if the files are considered unchanged
   */
  private static boolean filesEqual(File source, File target) {
    // The extension check ignores case; archives are compared entry by entry, other files by
    // contents.
    if (target.getName().toLowerCase().endsWith(".jar")) {
      return RebelFileUtil.archivesEqual(source, target);
    } else {
      return RebelFileUtil.contentsEqual(source, target);
    }
  }

  /**
   * mkdir rather than mkdirs: the parent must already exist, and a directory that already exists
   * counts as a failure.
   */
  private static void makeDirectory(File dir) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Making directory: " + dir);
    }
    if (!dir.mkdir()) {
      throw new IOException("Could not create directory: " + dir);
    }
  }

  private static void deleteOrFail(File dir) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Deleting: " + dir);
    }
    // File.delete removes files and only empty directories, so this serves both; a false result
    // becomes an IOException.
    boolean success = dir.delete();
    if (!success) {
      throw new IOException("Unable to delete: " + dir);
    }
  }

  private static void deleteQuietly(File file) {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Deleting quietly: " + file);
    }
    // The result is ignored, so a missing or undeletable path is skipped silently.
    file.delete();
  }

  private static void moveOrCopy(File source, File target) {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Moving or copying: " + source + " to " + target);
    }
    // Rename is tried first; when it fails, for example across file systems, the file is copied
    // and the source stays where it was.
    if (!source.renameTo(target)) {
      RebelFileUtil.copyFile(source, target);
    }
  }

  private static void moveOrCopyPreservingTime(File source, File target, long time) throws IOException {
    if (traceEnabled) {
      LoggerFactory.getInstance().trace("Moving or copying: " + source + " to " + target);
    }
    // The modified time is set only on the rename branch.
    if (source.renameTo(target)) {
      setModifiedTime(target, time);
    } else {
      RebelFileUtil.copyFile(source, target);
    }
  }

  private static void setModifiedTime(File file, long time) throws IOException {
    boolean success = file.setLastModified(time);
    if (!success) {
      throw new IOException("Unable to set the last modification time for " + file);
    }
  }

  /**
   * These package-level static accessors let the action classes reach private state; they add no
   * checks of their own.
   */
  static Map getPendingActions(FileChangeSet changeSet) {
    return changeSet.pendingActions;
  }

  static File getTargetDir(FileChangeSet changeSet) {
    return changeSet.targetDir;
  }

  static void createDirectory(File dir) throws IOException {
    makeDirectory(dir);
  }

  static void deleteDirectory(File file) throws IOException {
    deleteOrFail(file);
  }

  static void markCreated(FileChangeSet changeSet, String path) {
    changeSet.markCreated(path);
  }

  static File getSourceDir(FileChangeSet changeSet) {
    return changeSet.sourceDir;
  }

  static void moveOrCopyFile(File source, File target) {
    moveOrCopy(source, target);
  }

  static ResourceEventListener getListener(FileChangeSet changeSet) {
    return changeSet.listener;
  }

  static void markUpdated(FileChangeSet changeSet, String path) {
    changeSet.markUpdated(path);
  }

  static File getBackupDir(FileChangeSet changeSet) {
    return changeSet.backupDir;
  }

  static long getStartTime(FileChangeSet changeSet) {
    return changeSet.startTime;
  }

  static void moveOrCopyWithTime(File source, File target, long time) throws IOException {
    moveOrCopyPreservingTime(source, target, time);
  }

  static Map getTouchedTimestamps(FileChangeSet changeSet) {
    return changeSet.touchedTimestamps;
  }

  static void restoreModifiedTime(File file, long time) throws IOException {
    setModifiedTime(file, time);
  }

}
