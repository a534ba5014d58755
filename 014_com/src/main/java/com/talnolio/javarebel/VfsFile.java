/*
 * Wraps an org.jboss.vfs.VirtualFile instance and calls its methods by reflection, so this code
 * needs no compile-time dependency on that class. Method handles come from VfsFileMethods, which
 * caches them per class. Every call goes through invokeWithArgs, which turns any reflection or
 * target failure into a RuntimeException. Parent and child virtual files are returned wrapped in
 * new VfsFile objects.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Java reflection wrapper for org.jboss.vfs.VirtualFile class.
 *
 */
public class VfsFile {

    private Object vfsObject;
    private VfsFileMethods methods;

    public VfsFile(Object vfsInstance) {
        // Exact class-name match, so subclasses of VirtualFile are rejected as well.
        if (!vfsInstance.getClass().getName().equals("org.jboss.vfs.VirtualFile")) {
            throw new IllegalArgumentException("Object is an instance of an unsupported class: " + vfsInstance.getClass());
        }
        this.vfsObject = vfsInstance;
        this.methods = VfsFileMethods.forClass(vfsInstance.getClass());
    }
    
    public VfsFile getParent() {
        Object parent = invoke(methods.getParentMethod);
        return parent == null ? null : new VfsFile(parent);
    }
    
    public boolean isFile() {
        // Compares with Boolean.TRUE so only a true result counts; a null result would throw
        // NullPointerException.
        return invoke(methods.isFileMethod).equals(Boolean.TRUE);
    }
    
    public boolean isDirectory() {
        return invoke(methods.isDirectoryMethod).equals(Boolean.TRUE);
    }

    public URL toURL() {
        return (URL) invoke(methods.toUrlMethod);
    }

    @SuppressWarnings("unchecked")
    public List<VfsFile> getChildren() {
        List<Object> children = (List<Object>) invoke(methods.getChildrenMethod);
        List<VfsFile> res = new ArrayList<VfsFile>();
        for (Object child : children) {
            res.add(new VfsFile(child));
        }
        return res;
    }

    public String getRelativePath(VfsFile parent) {
        // Passes the parent's wrapped object, because the reflected method takes a VirtualFile
        // argument.
        return (String) invokeWithArgs(methods.getPathNameRelativeToMethod, new Object[] {parent.vfsObject});
    }

    public String getName() {
        return (String) invoke(methods.getNameMethod);
    }
    
    public InputStream openStream() {
        return (InputStream) invoke(methods.openStreamMethod);
    }

    public File getPhysicalFile() {
        return (File) invoke(methods.getPhysicalFileMethod);
    }
    
    private Object invoke(Method method) {
        return invokeWithArgs(method, new Object[0]);
    }

    private Object invokeWithArgs(Method method, Object[] args) {
        try {
            return method.invoke(vfsObject, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
}
