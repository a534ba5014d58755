/*
 * Makes a file executable for its owner and probes the open-file limit using external processes.
 * setExecutable tries File.canExecute and File.setExecutable through reflection, and falls back to
 * running chmod u+x on non-Windows systems only when those methods are missing.
 * getFileHandlersLimit runs "ulimit -n" through bash at most once, only on systems that are
 * neither Windows nor Mac and only when logging is on, and logs what it prints.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ExecUtil {
  /**
   * Set after the first ulimit probe so later calls skip it.
   */
  private static boolean onceDone = false; 
  /**
   * Cached File class, resolved through an empty File array's component type.
   */
  static Class fileClass;

  public static void setExecutable(File file)
  {
    try
    {
      Class cls = fileClass;
      if(cls == null) cls = fileClass = (new File[0]).getClass().getComponentType();
      // Looked up reflectively so the code still runs on runtimes whose File lacks these methods.
      Method canExecuteMethod = cls.getDeclaredMethod("canExecute", new Class[0]);
      canExecuteMethod.setAccessible(true);
      Boolean canExecute = (Boolean)canExecuteMethod.invoke(file, new Object[0]);
      LoggerFactory.getInstance().log("Can execute on '" + file.getAbsolutePath() + "' is " + canExecute);
      // setExecutable is attempted only when the file is not already executable, and the result is
      // checked again for the log.
      if(!canExecute.booleanValue())
      {
        Class cls1 = fileClass;
        if(cls1 == null) cls1 = fileClass = (new File[0]).getClass().getComponentType();
        Method setExecutableMethod = cls1.getDeclaredMethod("setExecutable", new Class[] {
          Boolean.TYPE
        });
        setExecutableMethod.setAccessible(true);
        setExecutableMethod.invoke(file, new Object[] {
          Boolean.TRUE
        });
        Boolean canExecuteNow = (Boolean)canExecuteMethod.invoke(file, new Object[0]);
        LoggerFactory.getInstance().log("Can now execute " + canExecuteNow);
      }
    }
    catch(NoSuchMethodException e)
    {
      // Reached only when a reflective method is missing; other failures go to the outer catch and
      // are just logged.
      LoggerFactory.getInstance().log("Can't set executable for " + file);
      if(!EnvironmentUtil.isWindows())
      {
        try
        {
          String path = file.getCanonicalPath();
          String s = "chmod u+x " + path;
          LoggerFactory.getInstance().log("exec: " + s);
          // Arguments are passed as an array, so a path with spaces stays one argument.
          Process process = Runtime.getRuntime().exec(new String[] {"chmod", "u+x", path});
          InputStream errStream = process.getErrorStream();
          InputStreamReader errReader = new InputStreamReader(errStream);
          BufferedReader errBReader = new BufferedReader(errReader);
          String line = null;
          // Error output is drained before waitFor; standard output is read only after the process
          // has ended.
          while ((line = errBReader.readLine()) != null)  {
            LoggerFactory.getInstance().log("Error: " + line);
          }
          int exitValue = process.waitFor();
          LoggerFactory.getInstance().log("Result: " + exitValue);
          
          InputStream inputStream = process.getInputStream();
          InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
          BufferedReader outputBufferedReader = new BufferedReader(inputStreamReader);
          String output;
          while ((output = outputBufferedReader.readLine()) != null)  {
              LoggerFactory.getInstance().log("Message: " + output);
          }
          close(errStream);
          close(errReader);
          close(errBReader);
          close(inputStream);
          close(inputStreamReader);
          close(outputBufferedReader);
          try
          {
            process.destroy();
          }
          catch(Exception ignored) { }
        }
        catch(Throwable t)
        {
          LoggerFactory.getInstance().log("Problem with chmod: " + t.getMessage());
        }
      }
    }
    catch(Throwable t)
    {
      LoggerFactory.getInstance().log("Problem with executable for " + file + " " + t.getMessage());
    }
  }

  public static int getFileHandlersLimit()
  {
    // The returned value is always this maximum; the probe below only logs what ulimit prints.
    int limit = 0x7fffffff;
    if(EnvironmentUtil.isWindows())
        return limit;
    if(EnvironmentUtil.isMac())
        return limit;
    // The probe runs once per JVM and only when the logger would record its output.
    if (onceDone || !LoggerFactory.getInstance().isEnabled())
        return limit;
    onceDone = true;
    try
    {
      String command[] = {
        "/bin/bash", "-c", "ulimit -n"
      };
      LoggerFactory.getInstance().log("exec: " + command[0] + " " + command[1] + " " + command[2]);
      Process process = Runtime.getRuntime().exec(command);
      InputStream errStream = process.getErrorStream();
      InputStreamReader errReader = new InputStreamReader(errStream);
      BufferedReader errBReader = new BufferedReader(errReader);
      String line = null;
      while ((line = errBReader.readLine()) != null)  {
        LoggerFactory.getInstance().log("Error: " + line);
      }
      int exitValue = process.waitFor();
      LoggerFactory.getInstance().log("Result: " + exitValue);
      
      InputStream inputStream = process.getInputStream();
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      BufferedReader outputBufferedReader = new BufferedReader(inputStreamReader);
      String output;
      while ((output = outputBufferedReader.readLine()) != null)  {
          LoggerFactory.getInstance().log("Message: " + output);
      }
      close(errStream);
      close(errReader);
      close(errBReader);
      close(inputStream);
      close(inputStreamReader);
      close(outputBufferedReader);
      try
      {
        process.destroy();
      }
      catch(Exception ignored) { }
    }
    catch(Throwable t)
    {
      LoggerFactory.getInstance().log("Problem with ulimit: " + t.getMessage());
    }
    return limit;
  }
  
  /**
   * Close failures are ignored; these helpers only release the streams after the process has
   * ended.
   */
  private static void close(InputStream is)
  {
    try
    {
      is.close();
    }
    catch(Exception ignored) { }
  }

  private static void close(Reader r)
  {
    try
    {
      r.close();
    }
    catch(Exception ignored) { }
  }

}
