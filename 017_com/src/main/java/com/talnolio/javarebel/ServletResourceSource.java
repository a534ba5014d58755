/*
 * Serves a live servlet context's resources through the virtual resource interfaces. The
 * constructor records the context's real root path and builds a tree root for "/". After that,
 * existence, URLs, real paths and listings come from the lazily loaded tree, while content is read
 * from the context as a fresh stream on each call. The context is held only weakly, so this source
 * does not keep it alive, and getContext returns null once it is collected. The source is also the
 * lookup behind the VirtualResource objects it returns, and it gives the tree package helpers for
 * its context, entry loading and logging.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;

public class ServletResourceSource implements VirtualResourceSource, VirtualResourceLookup {

  private static final RebelLog log = RebelLog.getInstance("Core-Virtual");
  /**
   * Captured when the source is created and passed to FileUtil for each file check.
   */
  private final AccessControlContext accessContext = AccessController.getContext();

  private final WeakReference contextRef;
  private final String realPath; //real path of the context root

  private ResourceTreeNode tree;

  public ServletResourceSource(RebelServletContext context){
    this.contextRef = new WeakReference(context);
    // If this fails, realPath stays null, so getLocalPath returns null and toString uses the
    // generic label.
    String realPath = null;
    ScopeMonitor.enter();
    try{
      realPath = context.getRealPath("/");
    }catch(Exception e){
      log.error("Failed to get real path for servlet resource '/'", e);
    }finally{
      ScopeMonitor.exit();
    }
    this.realPath = realPath;
    ScopeMonitor.enter();
    try{
      ResourceEntry root = loadEntry("/", true);
      this.tree = new ResourceTreeNode(this, root);
    }finally{
      ScopeMonitor.exit();
    }
  }

  /**
   * Returns null after logging if the URL lookup or metadata read fails. The directory flag is
   * taken from the caller and not checked against the resource.
   */
  private ResourceEntry loadEntry(String path, boolean isDirectory) {
    ResourceEntry entry = null;
    URLConnection urlConn = null;
    try{
      URL url = getContext().getResource(path);
      String aRealPath = null;
      try{
        aRealPath = getContext().getRealPath(path);
      }catch(Exception e){
        log.error(new StringBuffer().append("Failed to get real path for servlet resource '").append(path).append("'").toString(), e);
      }
      try{
        boolean doConnect = true;
        long lastModified = 0;
        long contentLength = 0;
        // A real path that exists on disk supplies time and length and skips the URL connection
        // entirely.
        if(aRealPath != null){
          File file = new File(aRealPath);
          FileUtil.exists(file, accessContext);
          if(FileUtil.exists(file, accessContext)){
            doConnect = false;
            lastModified = FileUtil.lastModified(file, accessContext);
            contentLength = FileUtil.length(file, accessContext);
          }
        }
        // Fallback when no file exists; when neither source applies, both values stay zero, and an
        // unknown connection length arrives as -1.
        if(url != null && doConnect){
          urlConn = url.openConnection();
          lastModified = urlConn.getLastModified();
          contentLength = urlConn.getContentLength();
        }
        entry = new ResourceEntry(url, aRealPath, lastModified, contentLength, isDirectory);
      }finally{
        // Only non-directory connections have their input stream opened and closed here.
        if(!isDirectory && urlConn != null){
          InputStream in = urlConn.getInputStream();
          StreamUtil.closeQuietly(in);
        }
      }
    }catch(Exception e){
      log.error(new StringBuffer().append("Failed to get servlet resource '").append(path).append("'").toString(), e);
    }
    return entry;
  }

  /**
   * Existence comes from the tree, so the trailing-slash rule applies: a directory must be asked
   * for as "dir/".
   */
  public VirtualResource getResource2(String path){
    return hasEntry(path) ? new VirtualResource(path, this) : null;
  }

  public boolean exists(String path){
    return hasEntry(path);
  }

  public URL getUrl(String path){
    ResourceEntry entry = findEntry(path);
    return (entry == null ? null : entry.url);
  }

  private InputStream openIfPresent(String path) {
    ResourceEntry entry = findEntry(path);
    // Entries without a URL count as absent, but content itself is read from the context stream.
    return (entry == null || entry.url == null ? null : openStream(path));
  }

  public byte[] getBytes(String path){
    InputStream in = openIfPresent(path);
    return in == null ? null : RebelFileUtil.readBytesAndClose(in);
  }

  public String getRealPath2(String path){
    ResourceEntry entry = findEntry(path);
    return (entry == null ? null : entry.realPath);
  }

  /**
   * Only builds a path under the context root, with no check that the file exists.
   */
  public String getLocalPath(String path){
    if(realPath == null) return null;
    String localPath = new File(realPath, path).getPath();
    return localPath;
  }

  public RebelSource[] getSources(){
    return null;
  }

  public Set getAllPaths(){
    return tree.allPaths();
  }

  public Set findPaths(String local){
    return tree.listChildren(local);
  }

  private ResourceEntry findEntry(String path) {
    return tree.getEntry(path);
  }

  private boolean hasEntry(String path) {
    return findEntry(path) != null;
  }

  /**
   * Precondition: path must resolve to an entry, as it does for handles made by getResource2; the
   * same holds for getLastModified and isDirectory2.
   */
  public URL resolveUrl(String path) {
    ResourceEntry entry = findEntry(path);
    return entry.url;
  }

  public long getLastModified(String path) {
    ResourceEntry entry = findEntry(path);
    return entry.lastModified;
  }

  public InputStream openStream(String path) {
    ScopeMonitor.enter();
    try{
      RebelServletContext ctx = getContext();
      // Tree paths are relative, so "/" is prepended to form the context path the servlet context
      // expects.
      String ctxPath = new StringBuffer().append("/").append(path).toString();
      InputStream in = ctx.getResourceAsStream(ctxPath);
      return in;
    }finally{
      ScopeMonitor.exit();
    }
  }

  public byte[] readBytes(String path){
    InputStream in = openStream(path);
    byte[] data = RebelFileUtil.readBytesAndClose(in);
    return data;
  }

  public boolean isDirectory2(String path){
    ResourceEntry entry = findEntry(path);
    return entry.directory;
  }

  public String toString() {
    return (this.realPath == null ?
      "Servlet Context" :
      new StringBuffer("Servlet context [").append(this.realPath).append("]").toString());
  }

  private RebelServletContext getContext(){
    return (RebelServletContext)this.contextRef.get();
  }

  /**
   * These static helpers give ResourceTreeNode access to this source's private context, entry
   * loading and logger.
   */
  static RebelServletContext contextOf(ServletResourceSource source){
    return source.getContext();
  }

  static ResourceEntry entryOf(ServletResourceSource source, String path, boolean isDirectory){
    return source.loadEntry(path, isDirectory);
  }

  static RebelLog logger(){
    return log;
  }
}
