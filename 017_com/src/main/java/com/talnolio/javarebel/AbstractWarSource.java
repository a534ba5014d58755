/*
 * Presents a web application as one resource source built from three parts that subclasses supply:
 * a primary directory source, a classes source and a collection of library sources. Existence
 * checks, bytes, URLs, real and local paths, sources and path listings all go straight to the
 * primary source. Local resource lookups search the classes source first and then each library in
 * collection order. Source listings join the classes sources with those of every library. toString
 * also needs the primary source to expose its directory.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public abstract class AbstractWarSource implements ExtendedResourceSource, VirtualResourceSource {

  protected abstract DirRebelSource getPrimary();
  public abstract DirRebelSource getClassesSource();
  /**
   * Elements are cast to ResourceSource for local lookups and to JarSource in getSources2, so each
   * element must be a JarSource for that method to work.
   */
  protected abstract Collection getLibSources();

  public VirtualResource getResource2(String path){
    VirtualResource resource = getPrimary().getResource2(path);
    return resource;
  }

  public boolean exists(String resource){
    return getPrimary().exists(resource);
  }

  public byte[] getBytes(String resource){
    return getPrimary().getBytes(resource);
  }

  public URL getUrl(String resource){
    return getPrimary().getUrl(resource);
  }

  public String getRealPath2(String resource){
    return getPrimary().getRealPath2(resource);
  }

  public String getLocalPath(String resource){
    return getPrimary().getLocalPath(resource);
  }

  public RebelSource[] getSources(){
    return getPrimary().getSources();
  }

  public Set getAllPaths(){
    return getPrimary().getAllPaths();
  }

  public Set findPaths(String dirpath){
    return getPrimary().findPaths(dirpath);
  }

  /**
   * First match wins, so classes shadow libraries and earlier libraries shadow later ones; null
   * means no source has the path.
   */
  public Resource getLocalResource(String localPath){
    Resource r = getClassesSource().getLocalResource(localPath);
    if(r != null) return r;
    for(Iterator iter = getLibSources().iterator(); iter.hasNext();){
      ResourceSource source = (ResourceSource)iter.next();
      r = source.getLocalResource(localPath);
      if(r != null) return r;
    }
    return null;
  }

  public Resource[] getLocalResources(String localPath){
    //NB! must return all matches
    List rs = new ArrayList();
    Resource[] cs = getClassesSource().getLocalResources(localPath);
    if(cs != null) rs.addAll(Arrays.asList(cs));
    for(Iterator iter = getLibSources().iterator(); iter.hasNext();){
      ResourceSource source = (ResourceSource)iter.next();
      Resource[] rc = source.getLocalResources(localPath);
      if(rc != null) rs.addAll(Arrays.asList(rc));
    }
    // Results keep the classes-then-libraries order, and no match at all gives null rather than an
    // empty array.
    return rs.isEmpty() ? null : (Resource[])rs.toArray(new Resource[rs.size()]);
  }

  public RebelSource[] getSources2(){
     List allSources = new ArrayList();
     RebelSource[] classes = getClassesSource().getSources2();
     if( classes != null) allSources.addAll( Arrays.asList( classes));
     for( Iterator libsIt = getLibSources().iterator(); libsIt.hasNext(); ){
       JarSource jar = (JarSource)libsIt.next();
       RebelSource[] sourcesFromJar = jar.getSources2();
       if( sourcesFromJar != null) allSources.addAll(Arrays.asList(sourcesFromJar));
     }
     return allSources.isEmpty() ? null : (RebelSource[])allSources.toArray( new RebelSource[allSources.size()]);
  }

  public String toString(){
    return new StringBuffer().append("WAR [").append(getPrimary().getDir().getPath()).append("]").toString();
  }

}
