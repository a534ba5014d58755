/*
 * Holds class bytes in memory as a resource whose modification stamp is a version counter and
 * whose URL serves those same bytes. The name, prefixed with "jrbytecode:", doubles as the URL
 * spec. updateBytes swaps the array and bumps the version, so lastModified changes on every
 * update.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.Resource;

public class BytecodeResource implements Resource
{
  final String name;
  private byte[] bytes;
  /**
   * Starts at 1 and rises by one per updateBytes, so lastModified is a change count, not a time.
   */
  private int version = 1;

  public BytecodeResource(String path, byte[] initialBytes)
  {
    name = "jrbytecode:" + path;
    bytes = initialBytes;
  }

  public synchronized void updateBytes(byte[] newBytes)
  {
    bytes = newBytes;
    version++;
  }

  public synchronized byte[] getBytes()
  {
    return bytes;
  }

  public synchronized long lastModified()
  {
    return version;
  }

  public String toString()
  {
    return name;
  }

  public URL toURL()
  {
    try
    {
      // The URL is built under doPrivileged because supplying a custom stream handler needs
      // permission when a security manager is active.
      return (URL)AccessController.doPrivileged(new ToUrlAction(this));
    }
    catch (PrivilegedActionException e)
    {
      throw RebelJarUtil.logAndRethrow(e.getException());
    }
  }

}
