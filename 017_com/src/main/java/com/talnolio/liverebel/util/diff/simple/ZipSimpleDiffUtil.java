/*
 * Builds and applies a simple zip diff between two versions of an application, where the old
 * version may be a zip archive or a directory. analyze sorts the paths of two VersionListing maps
 * into added, modified and deleted. makeDiff writes the added and modified content into the output
 * zip, then the deleted list and finally a list of every entry it wrote, both under META-INF.
 * patch reverses this by copying the listed entries out of the diff, then letting the callback
 * copy each original entry that is neither listed nor deleted. patch refuses a diff that lacks the
 * file list entry.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.dj;
import com.talnolio.liverebel.util.LiveRebelXml;
import com.talnolio.liverebel.util.OverrideLiveRebelXmlUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipInfoCallback;
import org.zeroturnaround.zip.ZipUtil;

public class ZipSimpleDiffUtil {

  private static final Logger log = LoggerFactory.getLogger(ZipSimpleDiffUtil.class);

  /**
   * Holds one path per line for every entry makeDiff wrote, this list's own name excepted; patch
   * requires this entry to exist.
   */
  private static final String META_INF_FILE_LIST = "META-INF/lrdiff.list";
  /**
   * Holds one deleted path per line; it is written only when at least one path was deleted.
   */
  private static final String META_INF_DELETED_RESOURCES_LIST = "META-INF/lr-deleted.list";
  /**
   * This name is never written here; patch only uses it to skip that entry when copying listed
   * entries.
   */
  private static final String META_INF_CHECKSUMS = "META-INF/lr-diff-checksums.properties";

  /**
   * Walks the first listing to find removed and changed paths, then the second listing for new
   * ones. A file in both listings with a different CRC goes to modified with the second version's
   * resource, and a directory in both is ignored. A path that is a file on one side and a
   * directory on the other goes to deleted (old resource) and to added (new resource). Example:
   * old {a.txt crc 1, lib dir} and new {a.txt crc 2, lib file} give modified {a.txt}, deleted
   * {lib} and added {lib}.
   */
  public static VersionListingDiff analyze(VersionListing resources1, VersionListing resources2) {
    Map added = new HashMap();
    Map modified = new HashMap();
    Map deleted = new HashMap();

    //figure out deleted and modified

    for (Iterator i = resources1.getResources().entrySet().iterator(); i.hasNext();) {
      Map.Entry entry1 = (Map.Entry) i.next();
      String entryPath = (String) entry1.getKey();
      VersionListingResource vlR1 = (VersionListingResource) entry1.getValue();
      if (resources2.getResources().containsKey(entryPath)) {
        VersionListingResource vlR2 = (VersionListingResource) resources2.getResources().get(entryPath);
        if (vlR2.isDirectory() && vlR1.isDirectory()) {
          //directory in both versions: nothing to record
        } else if (!vlR2.isDirectory() && !vlR1.isDirectory()) {
          // Only the CRC is compared, so a file whose CRC is the same on both sides counts as
          // unchanged.
          if (!vlR2.getCrc().equals(vlR1.getCrc())) {
            modified.put(entryPath, vlR2);
          }
        } else if (vlR2.isDirectory() && !vlR1.isDirectory()) {
          //folder in zip instead of file
          deleted.put(entryPath, vlR1);
          added.put(entryPath, vlR2);
        } else if (!vlR2.isDirectory() && vlR1.isDirectory()) {
          //file in zip instead of a folder
          deleted.put(entryPath, vlR1);
          added.put(entryPath, vlR2);
        }
      } else {
        deleted.put(entryPath, entry1.getValue());
      }
    }

    //figure out additions

    for (Iterator i = resources2.getResources().entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      String entryPath = (String) entry.getKey();
      VersionListingResource vlR2 = (VersionListingResource) entry.getValue();
      // Only paths missing from the first listing are added here; paths whose type changed were
      // already put in added by the first loop.
      if (!resources1.getResources().containsKey(entryPath)) {
        added.put(entryPath, vlR2);
      }
    }

    return new VersionListingDiff(added, modified, deleted);
  }

  /**
   * Finds where the LiveRebel XML sits in the old version and passes that location with
   * diffKeepConfig to the diff through replaceLiveRebelXml, before anything is written.
   */
  public static void makeDiff(File oldVersion, LiveRebelXml diffKeepConfig, VersionListing oldVersionListing, VersionListing newVersionListing, ZipOutputStream out) throws IOException {
    final String liveRebelXMLLocation = OverrideLiveRebelXmlUtil.getLiveRebelXMLLocationByType(oldVersion);
    VersionListingDiff diff = analyze(oldVersionListing, newVersionListing);
    diff.replaceLiveRebelXml(liveRebelXMLLocation, diffKeepConfig);
    makeDiff(oldVersion, diff, out);
  }

  public static void makeDiff(File oldVersion, VersionListing oldVersionListing, VersionListing newVersionListing, ZipOutputStream out) throws IOException {
    VersionListingDiff diff = analyze(oldVersionListing, newVersionListing);
    makeDiff(oldVersion, diff, out);
  }

  /**
   * Added entries are written before modified ones, and every written path is also printed to pw,
   * which buffers UTF-8 text in fileLog. A type-changed path is written as an added entry and also
   * listed as deleted; patch copies listed entries first and then skips deleted names, so the new
   * content wins. Any IOException is logged and rethrown as a RuntimeException.
   */
  public static void makeDiff(File oldVersion, VersionListingDiff diff, ZipOutputStream out) throws UnsupportedEncodingException {
    ByteArrayOutputStream fileLog = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(fileLog, "UTF-8"));
    try {
      copyResourcesToArchive(oldVersion, diff.getAddedEntries().values(), out, pw);
      copyResourcesToArchive(oldVersion, diff.getModifiedEntries().values(), out, pw);
      if (!diff.getDeletedEntries().isEmpty()) { //we dont want to create empty files
        StringWriter sw = new StringWriter();
        PrintWriter sbuf = new PrintWriter(sw);
        for (Iterator i = diff.getDeletedEntries().entrySet().iterator(); i.hasNext();) {
          Map.Entry entry = (Map.Entry) i.next();
          String entryPath = (String) entry.getKey();
          sbuf.println(entryPath);
        }
        // Each deleted path sits on its own line, encoded as UTF-8.
        ByteSource deleted = new ByteSource(META_INF_DELETED_RESOURCES_LIST, sw.toString().getBytes("UTF-8"));
        createEntry(deleted, META_INF_DELETED_RESOURCES_LIST, out);
        // The deleted list's name goes into the file list as well; patch filters that name out
        // when it copies listed entries.
        pw.println(META_INF_DELETED_RESOURCES_LIST);
      }

      dj.a(pw);
      // The file list is written after every other entry, so fileLog already names all of them.
      createEntry(new ByteSource(META_INF_FILE_LIST, fileLog.toByteArray()), META_INF_FILE_LIST, out);
      pw.println(META_INF_DELETED_RESOURCES_LIST);
    } catch (IOException e) {
      log.warn("Unable to create zip diff for {}", oldVersion.getName(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens out as a new zip stream and delegates to the private patch. The finally block runs even
   * when patching throws.
   */
  public static void patch(File original, File diff, File out) throws IOException {
    ZipOutputStream output = null;
    try {
      output = new ZipOutputStream(new FileOutputStream(out));
      patch(original, diff, output);
    } finally {
      dj.a(output);
    }
  }

  private static void copyBytesToArchive(byte[] data, String path, ZipOutputStream to) throws IOException {
    ByteArrayInputStream ins = null;
    try {
      ins = new ByteArrayInputStream(data);
      createEntryFromInputStream(ins, path, to);
    } finally {
      dj.a(ins);
    }
  }

  private static void copyFileToArchive(File file, String path, ZipOutputStream to) throws IOException {
    BufferedInputStream ins = null;
    try {
      ins = new BufferedInputStream(new FileInputStream(file));
      createEntryFromInputStream(ins, path, to);
    } finally {
      dj.a(ins);
    }
  }

  /**
   * Opens the old version as a ZipFile once for the whole collection. A resource carrying
   * in-memory content is written from those bytes instead of the zip. A path absent from the zip
   * produces no entry, but it is still printed to pw.
   */
  private static void copyResourcesFromArchiveToArchive(File oldVersion, Collection resources, ZipOutputStream to, PrintWriter pw) throws IOException {

    ZipFile from = null;

    try {
      from = new ZipFile(oldVersion);
      for (Iterator i = resources.iterator(); i.hasNext();) {
        VersionListingResource versionListingResource = ((VersionListingResource) i.next());
        String entryPath = versionListingResource.getPath();
        if (versionListingResource.getContent() == null) {
          createEntry(from, entryPath, to);
        } else {
          copyBytesToArchive(versionListingResource.getContent(), entryPath, to);
        }
        pw.println(entryPath);
      }
    } finally {
      if (from != null) {
        from.close();
      }
    }
  }

  /**
   * Each path is resolved relative to the old version directory. A missing file makes
   * FileInputStream throw FileNotFoundException, which makeDiff turns into a RuntimeException.
   */
  private static void copyResourcesFromDirectoryToArchive(File oldVersion, Collection resources, ZipOutputStream to, PrintWriter pw) throws IOException {

    for (Iterator i = resources.iterator(); i.hasNext();) {
      VersionListingResource versionListingResource = ((VersionListingResource) i.next());
      String entryPath = versionListingResource.getPath();
      if (versionListingResource.getContent() == null) {
        copyFileToArchive(new File(oldVersion, entryPath), entryPath, to);
      } else {
        copyBytesToArchive(versionListingResource.getContent(), entryPath, to);
      }
      pw.println(entryPath);
    }
  }

  /**
   * Anything that is not a directory, including a path that does not exist, is treated as a zip
   * archive.
   */
  private static void copyResourcesToArchive(File oldVersion, Collection resources, ZipOutputStream to, PrintWriter pw) throws IOException {
    if (oldVersion.isDirectory()) {
      copyResourcesFromDirectoryToArchive(oldVersion, resources, to, pw);
    } else {
      copyResourcesFromArchiveToArchive(oldVersion, resources, to, pw);
    }
  }

  private static void createEntry(ZipEntrySource zs, String name, ZipOutputStream to) throws IOException {
    createEntryFromInputStream(zs.getInputStream(), name, to);
  }

  /**
   * Only the name carries over to the new entry, not the source entry's time, size or comment. A
   * path with no entry in the source writes nothing.
   */
  private static void createEntry(ZipFile from, String path, ZipOutputStream to) throws IOException {
    ZipEntry entry = from.getEntry(path);
    if (entry != null) {
      to.putNextEntry(new ZipEntry(path));
      dj.a(from.getInputStream(entry), to);
      to.closeEntry();
    }
  }

  /**
   * ZipOutputStream throws ZipException on a second entry with an already used name, so each name
   * may reach an output only once.
   */
  private static void createEntryFromInputStream(InputStream in, String name, ZipOutputStream to) throws IOException {
    to.putNextEntry(new ZipEntry(name));
    dj.a(in, to);
    to.closeEntry();
  }

  /**
   * The file list is mandatory and the deleted list is optional; without it the deleted list is
   * empty. Listed entries are copied from the diff first. Then every original entry is offered to
   * the callback, which drops names that were listed or deleted, so no name is written twice.
   */
  private static void patch(File original, File diff, ZipOutputStream out) throws IOException {
    log.debug("Patching zip with a diff: " + original + " -> " + diff);

    ZipFile org = null;
    ZipFile pat = null;
    try {
      org = new ZipFile(original);
      pat = new ZipFile(diff);
      ZipEntry filesListEntry = pat.getEntry(META_INF_FILE_LIST);
      if (filesListEntry == null) {
        throw new IllegalArgumentException("File " + diff + "is not a simple diff file, doesn't contain " + META_INF_FILE_LIST + " entry.");
      }
      ZipEntry deletedResourcesListEntry = pat.getEntry(META_INF_DELETED_RESOURCES_LIST);
      List deletedPaths;
      if (deletedResourcesListEntry != null) {
        deletedPaths = dj.a_5(pat.getInputStream(deletedResourcesListEntry), "UTF-8");
      } else {
        deletedPaths = new ArrayList();
      }

      //read previously collected list of added files and copy those into a new zip file

      List addedFiles = dj.a_5(pat.getInputStream(filesListEntry), "UTF-8");
      for (Iterator i = addedFiles.iterator(); i.hasNext();) {
        String entryName = (String) i.next();
        // The three META-INF names are skipped, ignoring case, so the patched output carries none
        // of the diff's bookkeeping entries.
        if (!META_INF_FILE_LIST.equalsIgnoreCase(entryName) && !META_INF_CHECKSUMS.equalsIgnoreCase(entryName) && !META_INF_DELETED_RESOURCES_LIST.equalsIgnoreCase(entryName)) {
          createEntry(pat, entryName, out);
        }
      }

      //set up a callback to copy the remaining resources from the original file to the new file
      // and run it

      CopySourceResourcesToOutputArchiveCallback callback = new CopySourceResourcesToOutputArchiveCallback(org, deletedPaths, addedFiles, out);
      // ZipUtil.iterate calls process once for each entry of the original file, and the callback
      // reads the content through org, the same file opened as a ZipFile.
      ZipUtil.iterate(original, callback);
      out.flush();
    } catch (IOException e) {
      log.warn("Unable to apply patch to a zip: " + original.getName() + ", patch is " + diff.getName(), e);
      // The exception is logged and rethrown unchanged; the finally block closes both ZipFiles.
      throw e;
    } finally {
      ZipUtil.closeQuietly(org);
      ZipUtil.closeQuietly(pat);
    }
  }

  /**
   * Copies an original entry only when its name is in neither list. Example: with original {a, b,
   * c}, added [a] and deleted [b], only c is copied here. Each check is a List.contains scan.
   */
  public static final class CopySourceResourcesToOutputArchiveCallback implements ZipInfoCallback {
    private final List addedOrModifiedResources;
    private final List deletedResources;
    private final ZipFile source;
    private final ZipOutputStream toOutputStream;

    public CopySourceResourcesToOutputArchiveCallback(ZipFile source, List deletedResources, List addedOrModifiedResources, ZipOutputStream toOutputStream) {
      this.source = source;
      this.deletedResources = deletedResources;
      this.addedOrModifiedResources = addedOrModifiedResources;
      this.toOutputStream = toOutputStream;
    }

    public void process(ZipEntry zipInfo) throws IOException {
      String path = zipInfo.getName();
      if (!addedOrModifiedResources.contains(path) && !deletedResources.contains(path)) {
        ZipEntry entry = source.getEntry(path);
        if (entry != null) {
          toOutputStream.putNextEntry(new ZipEntry(path));
          dj.a(source.getInputStream(entry), toOutputStream);
          toOutputStream.closeEntry();
        }
      }
    }
  }
}
