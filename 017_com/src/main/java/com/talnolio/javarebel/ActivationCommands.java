/*
 * Handles the activation commands for one registered application: prepare a version, activate it,
 * finish or undo the activation, or run prepare, activate and finish in one call. Every handler
 * reads "appId" from the task parameters, resolves the application's Activation through
 * ApplicationRegistry, and hands it a fresh ResultMap for the step to fill in.
 * IllegalArgumentException and IllegalStateException from a step become CommandException with the
 * same message, so the caller gets a command error rather than a raw runtime exception. The
 * ResultMap is returned as a Map, and finish, undo and update also add the application's info
 * under "info".
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.CommandException;
import com.talnolio.liverebel.common.remote.commands.Task;

import java.util.Map;

class ActivationCommands {

  /**
   * Prepares new version to be activated.
   *
   * @param task Incoming command
   * @return Map of prepare result
   */
  public static Object prepare(Task task) {
    // Both ids are read before either is checked, and a missing "appId" is reported before a
    // missing "verId"; a value that is not a String fails the cast with ClassCastException instead
    // of a CommandException.
    String applicationId = (String) task.parameters.get("appId");
    String applicationVersionId = (String) task.parameters.get("verId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    if (applicationVersionId == null) {
      throw new CommandException("Application version must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    // An unregistered application and a registered one with no Activation give the same "Unknown
    // application" error.
    Activation a = app != null ? app.getActivation() : null;
    if (a == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for preparing (version '" + applicationVersionId + "').");
    }

    ResultMap result = new ResultMap();
    // Only these two exception types are mapped to CommandException; any other exception from the
    // step propagates as thrown, and the partly filled result is dropped.
    try {
      // The whole parameter map is passed on, so the prepare step can read options beyond "appId"
      // and "verId".
      a.prepare(applicationVersionId, result, task.parameters);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }

    return result.toMap();
  }

  /**
   * Activates new version.
   *
   * @param task Task
   * @return Map of activation status.
   */
  public static Object activate(Task task) {
    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    Activation activation = app != null ? app.getActivation() : null;
    if (activation == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for activating.");
    }

    ResultMap result = new ResultMap();
    try {
      activation.activate(result);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }

    return result.toMap();
  }

  /**
   * Finishes new version activation.
   *
   * @param task Task
   * @return Map of action result.
   */
  public static Object finish(Task task) {
    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    Activation activation = app != null ? app.getActivation() : null;
    if (activation == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for finishing activation.");
    }
    ResultMap result = new ResultMap();
    try {
      activation.finish(result);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    // The info is taken after finish has run, so it describes the application's state once the
    // step is done.
    Map anwser = result.toMap();
    anwser.put("info", ApplicationInfos.of(activation));
    return anwser;
  }

  /**
   * Undos activation.
   *
   * @param task Task
   * @return Map of action result.
   */
  public static Object undo(Task task) {
    String applicationId = (String) task.parameters.get("appId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    Activation activation = app != null ? app.getActivation() : null;
    if (activation == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for undoing activation.");
    }
    ResultMap result = new ResultMap();
    try {
      activation.undo(result);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    Map anwser = result.toMap();
    anwser.put("info", ApplicationInfos.of(activation));
    return anwser;
  }

  /**
   * Combined activation command. Prepares, activates and finishes an update. Will not
   * activate if prepare failed. Will not finish if activation failed.
   *
   * @param task
   * @return Anwser Map
   */
  public static Object update(Task task) {
    String applicationId = (String) task.parameters.get("appId");
    String applicationVersionId = (String) task.parameters.get("verId");
    if (applicationId == null) {
      throw new CommandException("Application id must be provided.");
    }
    if (applicationVersionId == null) {
      throw new CommandException("Application version must be provided.");
    }
    Application app = ApplicationRegistry.findApplication(applicationId);
    Activation activation = app != null ? app.getActivation() : null;
    if (activation == null) {
      throw new CommandException("Unknown application '" + applicationId + "' for updating (version '" + applicationVersionId + "').");
    }

    ResultMap result = new ResultMap();
    try {
      // Short-circuit evaluation sets the order: activate runs only if prepare returned true, and
      // finish only if activate also returned true; if prepare returns false, neither later step
      // runs.
      if (activation.prepare(applicationVersionId, result, task.parameters)
              && activation.activate(result)) {

        activation.finish(result);
      }
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }

    // All steps share one ResultMap, so the answer holds whatever each step that ran wrote into
    // it, even when a step returned false and the chain stopped there.
    Map anwser = result.toMap();
    anwser.put("info", ApplicationInfos.of(activation));
    return anwser;
  }
}
