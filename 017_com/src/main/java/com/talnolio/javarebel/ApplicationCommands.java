/*
 * Serves the application-level commands: listing and describing registered applications, dumping
 * one, downloading a stored version or a zip diff between two versions, receiving a new version,
 * removing versions or whole applications, deploying and undeploying, and edit-version mode.
 * Handlers read their ids from the task parameters, look the application up in
 * ApplicationRegistry, and throw CommandException when a parameter is missing or the application
 * is unknown. IllegalArgumentException and IllegalStateException raised by the application are
 * rethrown as CommandException with the same message. Most handlers return ApplicationInfos.of for
 * the application, so the caller gets its state after the change.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

import com.talnolio.liverebel.common.remote.RestConnection;
import com.talnolio.liverebel.common.remote.commands.CommandException;
import com.talnolio.liverebel.common.remote.commands.Task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class ApplicationCommands {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  /**
   * Returns a list with the info of every application known to the registry.
   */
  public static Object getApplications() {
    // The list follows the order in which getIds returns ids; an id with no registered application
    // makes getApplicationInfo throw, which fails the whole listing.
    List<Object> l = new ArrayList<Object>();
    String[] ids = ApplicationRegistry.getIds();
    for (int i = 0; i < ids.length; i++) {
      l.add(getApplicationInfo(ids[i]));
    }
    return l;
  }

  public static Object getApplication(Task task) {
    String applicationId = (String)task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application must be provided.");
    }
    return getApplicationInfo(applicationId);
  }

  /**
   * Shared by getApplication, getApplications and upload; turns a missing application into
   * CommandException instead of returning null.
   */
  private static Object getApplicationInfo(String applicationId) {
    Application a = ApplicationRegistry.findApplication(applicationId);
    if (a == null) {
      throw new CommandException("Unknown application '" + applicationId + "'.");
    }
    Object info = ApplicationInfos.of(a);
    return info;
  }

  public static String dumpApplication(Task task) {
    String applicationId = (String)task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application must be provided.");
    }
    Application a = ApplicationRegistry.findApplication(applicationId);
    if (a == null) {
      throw new CommandException("Unknown application '" + applicationId + "'.");
    }
    try {
      // Only the dumper's IllegalArgumentException and IllegalStateException are mapped to
      // CommandException; the dump string is returned unchanged.
      return ApplicationDumper.dump(a);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
  }

  public static File download(Task task) {
    String applicationId = (String) task.parameters.get("appId");
    String applicationVersionId = (String) task.parameters.get("verId");
    // "diffFrom" is optional: without it, the stored file of "verId" is returned directly; with
    // it, a zip diff from that version to "verId" is built.
    String fortifyDiffFromParam = (String) task.parameters.get("diffFrom");

    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    if (applicationVersionId == null) {
      throw new CommandException("Application version must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for downloading (version '" + applicationVersionId + "').");
    }

    File file = app.getVersionFile(applicationVersionId);
    if (file == null) {
      throw new CommandException("Unknown application '" + applicationId + "' version '" + applicationVersionId + "' for downloading.");
    }

    if (fortifyDiffFromParam == null) {
      return file;

    } else {
      File fortifyDiffFromFile = app.getVersionFile(fortifyDiffFromParam);
      if (fortifyDiffFromFile == null) {
        throw new CommandException("Unknown application '" + applicationId + "' diffFrom version '" + applicationVersionId + "' for downloading.");
      }

      // The diff goes into a new temp file named after the application and version; that file is
      // returned to the caller and is not deleted here.
      File tmp = TempFiles.create(applicationId + "-" + applicationVersionId + "-diff");
      try {
        String tmpPath = tmp.getAbsolutePath();
        OutputStream out = null;
        try {
          out = new FileOutputStream(tmpPath);
          ZipOutputStream zipOut = new ZipOutputStream(out);
          // Argument order matters: the "diffFrom" archive comes first and the requested version
          // second, so the diff leads from diffFrom to verId.
          ZipDiffer.diff(fortifyDiffFromFile, file, zipOut);
          // Closing the ZipOutputStream finishes the archive, writing its central directory,
          // before the file is handed back.
          zipOut.close();
          return tmp;
        } catch (Exception e) {
          // Any failure, including one from ZipDiffer, becomes a CommandException whose message
          // names both versions; the cause is not attached.
          throw new CommandException("Unable to create a diff of archives of " + applicationId + " from "
                  + fortifyDiffFromParam + " to " + applicationVersionId);
        } finally {
          IOUtils.closeQuietly(out);
        }
      } catch (Throwable e1) {
        throw e1;
      }
    }
  }

  /**
   * Processes an application received from the Command Center.
   *
   * @param task       Incoming command describing the new application.
   * @param connection Connection used to fetch the application.
   * @return Received application.
   * @throws java.lang.Exception when anything goes wrong.
   */
  public static Object upload(Task task, RestConnection connection) throws Exception {
    // This handler reads "applicationId", not "appId", and builds the version details from the
    // whole parameter map; "diff" marks that the download is a patch to apply to the application's
    // current version rather than a full archive.
    VersionInfo versionInfo = new VersionInfo(task.parameters);
    boolean fortifyDiff = BooleanParams.asBoolean(task.parameters.get("diff"));
    String applicationId = (String) task.parameters.get("applicationId");

    File tmp = null;
    try {
      tmp = TempFiles.create("upload");
      log.log("Saving response to '" + tmp + "'...");
      BufferedOutputStream out = null;
      try {
        out = new BufferedOutputStream(new FileOutputStream(tmp));
        // The response body is streamed into the temp file, and the stream is closed before the
        // file is read again.
        connection.download(task.getLink("get"), task.getRequestData(), out);

      } finally {
        IOUtils.close(out);
      }
      log.log("Response saved to file '" + tmp + "'.");

      // handle different upload modes
      if (fortifyDiff) {
        // tmp is replaced by the patched archive, so the finally block below deletes that file.
        // The downloaded patch is deleted inside handleDiffUpload, or by this method's finally
        // block if the application is unknown.
        tmp = handleDiffUpload(applicationId, versionInfo, tmp);
      }

      // A null result means the registry did not recognise the archive; the temp file is still
      // deleted by the finally block.
      ParsedApplication parsed = ApplicationRegistry.parse(tmp, versionInfo);
      if (parsed == null) {
        throw new CommandException("Non-LiveRebel application received.");
      }
      String retrievedApplicationId = parsed.getApplicationId();
      String responseApplicationVersion = parsed.getVersionId();
      log.echo("Received " + retrievedApplicationId + " " + responseApplicationVersion + " from the Command Center");

      // Info is looked up by the id parsed from the archive, which may differ from the
      // "applicationId" parameter.
      return getApplicationInfo(retrievedApplicationId);

    } finally {
      FileUtils.deleteQuietly(tmp);
    }
  }

  /**
   * Patches the stored file of the application's current version with the downloaded diff and
   * returns a new temp file holding the result. Example: with version 1.0 current and a diff for
   * 1.1 received, the output is the 1.0 archive with the diff applied. The downloaded diff file is
   * deleted in the finally block whether or not the patch succeeds.
   */
  private static File handleDiffUpload(String applicationId, VersionInfo versionInfo, File responseFile) {
    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app != null) {

      File patchableVersion = app.getVersionFile(app.getCurrentVersionId());

      File patched = TempFiles.create("upload");
      OutputStream out = null;
      try {
        out = new FileOutputStream(patched);
        ZipOutputStream zipOut = new ZipOutputStream(out);

        ZipDiffer.patch(patchableVersion, responseFile, zipOut);
        // Closing finishes the zip before it is returned; the finally block then quietly closes
        // the underlying stream again.
        zipOut.close();

        return patched;
      } catch (Exception e) {
        log.log("Unable to make a zip patch! AppId = " + applicationId + ", versionInfo = " + versionInfo);
        // The failure is logged and rethrown as CommandException; the original cause is not kept.
        throw new CommandException("Unable to make a zip patch! AppId = " + applicationId + ", versionInfo = " + versionInfo );
      } finally {
        IOUtils.closeQuietly(out);
        FileUtils.deleteQuietly(responseFile);
      }

    } else {
      throw new CommandException("Unknown application received.");
    }
  }


  /**
   * Removes specified version from the local store.
   *
   * @param task Incoming command
   * @return Modified application.
   */
  public static Object removeVersion(Task task) {
    String applicationId = (String) task.parameters.get("appId");
    String applicationVersionId = (String) task.parameters.get("verId");

    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    if (applicationVersionId == null) {
      throw new CommandException("Application version must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for removing (version '" + applicationVersionId + "').");
    }
    // The application's info is returned after the removal, so the caller sees its state once the
    // version is gone.
    app.removeVersion(applicationVersionId);
    return ApplicationInfos.of(app);
  }

  /**
   * Deploys application to a specified path
   *
   * @param task
   * @return Modified application
   * @throws Throwable
   */
  public static Object deploy(Task task) throws Throwable {    
    String applicationId = (String) task.parameters.get("appId");
    String applicationVersion = (String) task.parameters.get("verId");    
    // "path" is optional here; a null value is passed to deploy unchanged.
    String mappedPath = (String) task.parameters.get("path");

    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    if (applicationVersion == null) {
      throw new CommandException("Application version must be provided.");
    }

    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app ==  null) {
      throw new CommandException("Unknown application '" + applicationId + "' for deploying.");
    }
    
    try {
      app.deploy(applicationVersion, mappedPath);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return ApplicationInfos.of(app);
  }

  /**
   * Undeploys application
   *
   * @param task
   * @return Modified application.
   * @throws Throwable
   */
  public static Object undeploy(Task task) throws Throwable {
    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }

    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app ==  null) {
      throw new CommandException("Unknown application '" + applicationId + "' for undeploying.");
    }
    
    try {
      // Unlike deploy, this goes through the application's Activation; only its two runtime
      // exception types are converted.
      app.getActivation().undeploy();
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return ApplicationInfos.of(app);
  }

  /**
   * Removes application.
   *
   * @param task
   * @throws Exception
   */
  public static void removeApplication(Task task) throws Exception {
    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for removing.");
    }
    try {
      // Nothing is returned on success; exceptions other than the two mapped types propagate as
      // thrown.
      app.remove();
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
  }

  /**
   * Enables edit version mode.
   *
   * @param task
   * @return Modified application.
   * @throws Exception
   */
  public static Object enableEditVersionMode(Task task) throws Exception {
    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }

    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for starting edit mode.");
    }
    try {
      // Starts edit mode on the application's Activation; finishEditVersionUpdate ends it under a
      // new version id.
      app.getActivation().startEdit();
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return ApplicationInfos.of(app);
  }

  /**
   * Finishes version update (called when working in edit mode).
   *
   * @param task
   * @return Modified application.
   * @throws Exception
   */
  public static Object finishEditVersionUpdate(Task task) throws Exception {

    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    // Both "appId" and "newVersionId" are checked before the registry lookup, so a missing
    // parameter is reported even for an unknown application.
    String newVersionId = (String) task.parameters.get("newVersionId");
    if (newVersionId == null) {
      throw new CommandException("New version id must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    if (app == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for finishing edit mode.");
    }
    try {
      app.getActivation().finishEdit(newVersionId);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return ApplicationInfos.of(app);
  }

  private static final String DIFF = "diff";
  private static final String APPLICATION_ID = "applicationId";
}
