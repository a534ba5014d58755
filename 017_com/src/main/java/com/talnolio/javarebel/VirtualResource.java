/*
 * Handle for a path inside a VirtualResourceLookup that stores only the path and owner, so every
 * call asks the owner again and reflects the owner's current state.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class VirtualResource implements Resource{

  private final String path;
  private final VirtualResourceLookup owner;

  public VirtualResource(String path, VirtualResourceLookup owner){
    this.path = path;
    this.owner = owner;
  }

  public byte[] getBytes() throws ResourceRemovedException{
    byte[] data = owner.readBytes(path);
    return data;
  }

  public InputStream openStream() throws ResourceRemovedException{
    InputStream in = owner.openStream(path);
    return in;
  }

  public long lastModified(){
    return owner.getLastModified(path);
  }

  public URL toURL(){
    return owner.resolveUrl(path);
  }

  public boolean isDirectory(){
    return owner.isDirectory2(path);
  }

  public String toString(){
    return "Virtual Resource [" + path + ", " + owner + "]";
  }

}
