/*
 * Compares two version listings and writes or applies a zip diff. analyze sorts paths into added,
 * modified and deleted maps. makeDiff copies the added and modified resources out of the given
 * file into a ZipOutputStream, adds META-INF/lr-deleted.list naming the deleted paths when there
 * are any, and then writes META-INF/lrdiff.list naming the paths it handled. patch reads those
 * lists from a diff archive, copies the listed entries out of it, and then copies every entry of
 * the source archive that neither list names.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.javarebel.cB;
import com.talnolio.javarebel.vm;
import com.talnolio.javarebel.vn;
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
  private static final vm log = vn.a(ZipSimpleDiffUtil.class);

  /**
   * Left out, like the two list entries below, of what patch copies from a diff archive.
   */
  private static final String META_INF_CHECKSUMS = "META-INF/lr-diff-checksums.properties";
  private static final String META_INF_DELETED_RESOURCES_LIST = "META-INF/lr-deleted.list";
  private static final String META_INF_FILE_LIST = "META-INF/lrdiff.list";

  /**
   * Paths only in fromListing become deleted, paths only in toListing become added, and paths
   * found in both are compared. Two files with different CRCs go to modified, holding the
   * toListing resource; a path that changes between file and directory is put in both deleted and
   * added. E.g. from {a/ dir, a/x crc 1, c crc 3} to {a/ dir, a/x crc 2, b crc 5} gives modified
   * a/x, deleted c and added b.
   */
  public static VersionListingDiff analyze(VersionListing fromListing, VersionListing toListing) {
    Map<String, VersionListingResource> addedResources = new HashMap<String, VersionListingResource>();
    Map<String, VersionListingResource> deletedResources = new HashMap<String, VersionListingResource>();
    Map<String, VersionListingResource> modifiedResources = new HashMap<String, VersionListingResource>();

    for (Map.Entry<String, VersionListingResource> entry : fromListing.getResources().entrySet()) {
      String fromResourcePath = entry.getKey();
      VersionListingResource fromResource = entry.getValue();
      if (toListing.getResources().containsKey(fromResourcePath)) {
        VersionListingResource toResource = toListing.getResources().get(fromResourcePath);
        if (toResource.isDirectory() && fromResource.isDirectory()) {
          continue; // ignore other properties of directories, they are the same
        } else if (!toResource.isDirectory() && !fromResource.isDirectory()) {
          // Compared with Long.equals, so equal CRC values match even when they are different
          // boxed instances.
          if (toResource.getCrc().equals(fromResource.getCrc())) {
            // ignore, no change
          } else {
            modifiedResources.put(fromResourcePath, toResource);
          }
        } else if (toResource.isDirectory() && !fromResource.isDirectory()) {
          deletedResources.put(fromResourcePath, fromResource);
          addedResources.put(fromResourcePath, toResource);
        } else if (!toResource.isDirectory() && fromResource.isDirectory()) {
          deletedResources.put(fromResourcePath, fromResource);
          addedResources.put(fromResourcePath, toResource);
        }
      } else {
        deletedResources.put(fromResourcePath, entry.getValue());
      }
    }

    // This pass only adds new paths; paths present in both listings were already handled above.
    for (Map.Entry<String, VersionListingResource> entry : toListing.getResources().entrySet()) {
      String toResourcePath = entry.getKey();
      VersionListingResource toResource = entry.getValue();
      if (fromListing.getResources().containsKey(toResourcePath)) {
        // ignore
      } else {
        addedResources.put(toResourcePath, toResource);
      }
    }

    return new VersionListingDiff(addedResources, modifiedResources, deletedResources);
  }

  /**
   * Finds where liverebel.xml sits in fromFile and replaces that path in the diff with
   * toLiverebelXml, so this overload always writes the new descriptor as inline content.
   */
  public static void makeDiff(final File fromFile, LiveRebelXml toLiverebelXml, VersionListing fromListing, VersionListing toListing, ZipOutputStream toOutputStream)
      throws IOException {
    String liveRebelXmlName = OverrideLiveRebelXmlUtil.getLiveRebelXMLLocationByType(fromFile);

    VersionListingDiff diff = ZipSimpleDiffUtil.analyze(fromListing, toListing);
    diff.replaceLiveRebelXml(liveRebelXmlName, toLiverebelXml);

    makeDiff(fromFile, diff, toOutputStream);
  }

  public static void makeDiff(final File fromFile, VersionListing fromListing, VersionListing toListing, ZipOutputStream toOutputStream)
      throws IOException {
    VersionListingDiff diff = ZipSimpleDiffUtil.analyze(fromListing, toListing);
    makeDiff(fromFile, diff, toOutputStream);
  }

  /**
   * Order of writing: added resources, then modified ones, then the deleted list, then the file
   * list collected in diffListing. Each path is printed to diffListingWriter as it is copied. An
   * IOException is logged and rethrown wrapped in a RuntimeException, so the only checked
   * exception comes from setting up the UTF-8 writer.
   */
  public static void makeDiff(final File fromFile, final VersionListingDiff diff, ZipOutputStream toOutputStream) throws UnsupportedEncodingException {
    final ByteArrayOutputStream diffListing = new ByteArrayOutputStream();
    PrintWriter diffListingWriter = new PrintWriter(new OutputStreamWriter(diffListing, "UTF-8"));
    try {
      copyResourcesToArchive(fromFile, diff.getAddedEntries().values(), toOutputStream, diffListingWriter);
      copyResourcesToArchive(fromFile, diff.getModifiedEntries().values(), toOutputStream, diffListingWriter);

      if (!diff.getDeletedEntries().isEmpty()) {
        // there is some resources to be marked as deleted
        // we copy list of deleted resources to a specially named
        // resource META-INF/lr-deleted.list in the archive so
        // while making patch we know about resources to be deleted
        // and then delete them

        final StringWriter listWriter = new StringWriter();
        final PrintWriter listPrintWriter = new PrintWriter(listWriter);
        // Paths are written one per line, in the map's iteration order, as UTF-8 text.
        for (Map.Entry<String, VersionListingResource> deletedResourceName : diff.getDeletedEntries().entrySet()) {
          listPrintWriter.println(deletedResourceName.getKey());
        }

        ByteSource bytesSource = new ByteSource(META_INF_DELETED_RESOURCES_LIST, listWriter.toString().getBytes("UTF-8"));
        createEntry(bytesSource, ZipSimpleDiffUtil.META_INF_DELETED_RESOURCES_LIST, toOutputStream);
        diffListingWriter.println(ZipSimpleDiffUtil.META_INF_DELETED_RESOURCES_LIST);
      }
      cB.a(diffListingWriter);
      // adding file list
      createEntry(new ByteSource(META_INF_FILE_LIST, diffListing.toByteArray()), META_INF_FILE_LIST, toOutputStream);
      diffListingWriter.println(META_INF_DELETED_RESOURCES_LIST);
    } catch (IOException e) {
      log.d("Unable to create zip diff for {}", fromFile.getName(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * The output stream is passed to cB.a in finally, whether patching succeeds or fails.
   */
  public static void patch(File fromArchive, File patchArchive, File toArchive) throws IOException {
    ZipOutputStream toOutputStream = null;
    try {
      toOutputStream = new ZipOutputStream(new FileOutputStream(toArchive));
      patch(fromArchive, patchArchive, toOutputStream);
    } finally {
      cB.a(toOutputStream);
    }
  }

  private static void copyBytesToArchive(byte[] fileBytes, String targetName, ZipOutputStream outputStream) throws IOException {
    InputStream is = null;
    try {
      is = new ByteArrayInputStream(fileBytes);
      createEntryFromInputStream(is, targetName, outputStream);
    } finally {
      cB.a(is);
    }
  }

  private static void copyFileToArchive(File file, String targetName, ZipOutputStream outputStream) throws IOException {
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file));
      createEntryFromInputStream(is, targetName, outputStream);
    } finally {
      cB.a(is);
    }
  }

  /**
   * Opens the source archive once for all resources, and inline content takes priority over the
   * archive entry. Every path is listed, even when createEntry finds no such entry and writes
   * nothing.
   */
  private static void copyResourcesFromArchiveToArchive(File fromArchive, Collection<VersionListingResource> versionListingResources,
      ZipOutputStream toOutputStream, PrintWriter listPrintWriter) throws IOException {
    ZipFile archive = null;
    try {
      archive = new ZipFile(fromArchive);
      for (VersionListingResource resouce : versionListingResources) {
        String resourcePath = resouce.getPath();
        if (resouce.getContent() == null) {
          createEntry(archive, resourcePath, toOutputStream);
        } else {
          copyBytesToArchive(resouce.getContent(), resourcePath, toOutputStream);
        }
        listPrintWriter.println(resourcePath);
      }
    } finally {
      if (archive != null) {
        archive.close();
      }
    }
  }

  /**
   * Works like the archive variant but reads files under rootDirectory, resolving each listing
   * path against it; inline content still takes priority.
   */
  private static void copyResourcesFromDirectoryToArchive(File rootDirectory, Collection<VersionListingResource> versionListingResources,
      ZipOutputStream toOutputStream, PrintWriter listPrintWriter) throws IOException {
    for (VersionListingResource resource : versionListingResources) {
      String resourcePath = resource.getPath();
      if (resource.getContent() == null) {
        File resourceFile = new File(rootDirectory, resourcePath);
        copyFileToArchive(resourceFile, resourcePath, toOutputStream);
      } else {
        copyBytesToArchive(resource.getContent(), resourcePath, toOutputStream);
      }
      listPrintWriter.println(resourcePath);
    }
  }

  private static void copyResourcesToArchive(File file, Collection<VersionListingResource> versionListingResources, ZipOutputStream toOutputStream,
      PrintWriter listPrintWriter) throws IOException {
    if (file.isDirectory()) {
      copyResourcesFromDirectoryToArchive(file, versionListingResources, toOutputStream, listPrintWriter);
    } else {
      copyResourcesFromArchiveToArchive(file, versionListingResources, toOutputStream, listPrintWriter);
    }
  }

  private static void createEntry(ZipEntrySource entry, String targetName, ZipOutputStream outputStream) throws IOException {
    createEntryFromInputStream(entry.getInputStream(), targetName, outputStream);
  }

  /**
   * A path that is missing from the archive is skipped without error; only the entry name is
   * carried over, not the source entry's time or compression method.
   */
  private static void createEntry(ZipFile archive, String resourcePath, ZipOutputStream toOutputStream) throws IOException {
    ZipEntry entry = archive.getEntry(resourcePath);
    if (entry != null) {
      toOutputStream.putNextEntry(new ZipEntry(resourcePath));
      cB.a(archive.getInputStream(entry), toOutputStream);
      toOutputStream.closeEntry();
    }
  }

  /**
   * Each call opens a new entry, so targetName must be unique within the stream, or
   * ZipOutputStream throws a ZipException for the duplicate entry.
   */
  private static void createEntryFromInputStream(InputStream is, String targetName, ZipOutputStream outputStream) throws IOException {
    outputStream.putNextEntry(new ZipEntry(targetName));
    cB.a(is, outputStream);
    outputStream.closeEntry();
  }

  /**
   * The patch must contain META-INF/lrdiff.list, while the deleted list is optional and treated as
   * empty when missing. Listed entries are copied from the patch, leaving out the three service
   * entries, and then the callback copies each source entry that neither list names. As a result,
   * deleted paths disappear and patched paths are not written twice.
   */
  private static void patch(final File fromArchive, final File patchArchive, final ZipOutputStream toOutputStream) throws IOException {
    log.b("Patching zip with a diff: " + fromArchive + " -> " + patchArchive);
    ZipFile fromFileArchive = null;
    ZipFile patchFileArchive = null;
    try {
      fromFileArchive = new ZipFile(fromArchive);
      patchFileArchive = new ZipFile(patchArchive);

      ZipEntry fileListEntry = patchFileArchive.getEntry(META_INF_FILE_LIST);
      if (fileListEntry == null) {
        throw new IllegalArgumentException("File " + patchArchive + "is not a simple diff file, doesn't contain " + META_INF_FILE_LIST + " entry.");
      } else {
        final List<String> deletedResources;
        ZipEntry deletedResourcesListEntry = patchFileArchive.getEntry(META_INF_DELETED_RESOURCES_LIST);
        if (deletedResourcesListEntry != null) {
          deletedResources = cB.a_5(patchFileArchive.getInputStream(deletedResourcesListEntry), "UTF-8");
        } else {
          deletedResources = new ArrayList<String>();
        }
        List<String> addedOrModifiedResources = cB.a_5(patchFileArchive.getInputStream(fileListEntry), "UTF-8");
        for (String entryZipEntryName : addedOrModifiedResources) {
          String path = (String) entryZipEntryName;
          // copy all directories and files besides VersionListing service files to the target archive
          if (!META_INF_FILE_LIST.equalsIgnoreCase(path) &&
              !META_INF_CHECKSUMS.equalsIgnoreCase(path) &&
              !META_INF_DELETED_RESOURCES_LIST.equalsIgnoreCase(path)) {
            createEntry(patchFileArchive, path, toOutputStream);
          }
        }

        // compare original resources and added/modified resources
        // copy all those original resources that are not mentioned as added or
        // modified in identifying information
        ZipUtil.iterate(fromArchive, new CopySourceResourcesToOutputArchiveCallback(
            fromFileArchive, deletedResources, addedOrModifiedResources, toOutputStream));

        // Flushes buffered data only; finishing and closing the zip stream is left to the caller.
        toOutputStream.flush();
      }
    } catch (IOException e) {
      log.d("Unable to apply patch to a zip: " + fromArchive.getName() + ", patch is " + patchArchive.getName(), e);
      // Logged with both archive names, then rethrown unchanged.
      throw e;
    } finally {
      ZipUtil.closeQuietly(fromFileArchive);
      ZipUtil.closeQuietly(patchFileArchive);
    }
  }

  /**
   * Used by patch on each source entry, copying it only when neither list contains its exact name.
   * Both lists are searched linearly for every entry.
   */
  public static final class CopySourceResourcesToOutputArchiveCallback implements ZipInfoCallback {
    private final List<String> addedOrModifiedResources;
    private final List<String> deletedResources;
    private final ZipFile source;
    private final ZipOutputStream toOutputStream;

    public CopySourceResourcesToOutputArchiveCallback(ZipFile source, List<String> deletedResources, List<String> addedOrModifiedResources,
        ZipOutputStream toOutputStream) {
      this.source = source;
      this.deletedResources = deletedResources;
      this.addedOrModifiedResources = addedOrModifiedResources;
      this.toOutputStream = toOutputStream;
    }

    @Override
    public void process(ZipEntry entry) throws IOException {
      String name = entry.getName();
      // Matching here is exact and case-sensitive, while the service-entry check in patch ignores
      // case.
      if (!this.addedOrModifiedResources.contains(name) && !this.deletedResources.contains(name)) {
        createEntry(source, name, toOutputStream);
      }
    }
  }
}
