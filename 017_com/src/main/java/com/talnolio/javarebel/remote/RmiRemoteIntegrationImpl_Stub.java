/*
 * Forwards each RmiRemoteIntegration call to a remote object over Java RMI, using the RemoteRef
 * held by the RemoteStub superclass to marshal arguments and unmarshal results. A static
 * initializer checks once whether RemoteRef offers the reflective invoke(Remote, Method, Object[],
 * long) form. If it does, the initializer resolves one Method per interface method and sets
 * useNewInvoke. Each method then takes one of two paths: that reflective invoke, or the older
 * sequence of newCall with an index into the operations table, writing arguments, invoke, reading
 * the result and done. Both paths share one exception policy, so callers only ever see runtime
 * exceptions, RemoteException subtypes or UnexpectedException.
 */
package com.talnolio.javarebel.remote;

import com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteInputStream;
import com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteOutputStream;
import com.talnolio.javarebel.live.VersionInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;

/**
 * Implements the remote interface on the client side and holds no per-instance state of its own
 * beyond the ref inherited from RemoteStub, so one instance per remote object is all that is
 * needed.
 */
public final class RmiRemoteIntegrationImpl_Stub
extends RemoteStub
implements RmiRemoteIntegration,
Remote {
    /**
     * Operation descriptors for the older call path; a method's position here is the opnum it
     * passes to newCall, and the entries are in alphabetical order by method name, so getVersions
     * is entry 9 and startUpload is entry 11. Inserting a method anywhere but the end shifts every
     * later index, and each hard-coded opnum below would have to move with it.
     */
    private static final Operation[] operations = new Operation[]{new Operation("void activate(com.talnolio.javarebel.live.VersionInfo)"), new Operation("void cancelUpload(java.lang.String)"), new Operation("com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteInputStream download(com.talnolio.javarebel.live.VersionInfo)"), new Operation("com.talnolio.javarebel.live.VersionInfo finishUpload(java.lang.String)"), new Operation("com.talnolio.javarebel.live.VersionInfo getActiveVersion(java.lang.String)"), new Operation("java.lang.String getApplications()[]"), new Operation("java.util.Map getLicenseData()"), new Operation("java.util.Map getSystemEnvironment()"), new Operation("com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteOutputStream getUploadStream(java.lang.String)"), new Operation("com.talnolio.javarebel.live.VersionInfo getVersions(java.lang.String)[]"), new Operation("void initialize(byte[])"), new Operation("java.lang.String startUpload()")};
    /**
     * Interface hash for the older protocol; each newCall below passes this same literal rather
     * than reading the field, so changing one without the other would desynchronise them.
     */
    private static final long interfaceHash = 9176410293128774516L;
    private static final long serialVersionUID = 2L;
    /**
     * Chosen once in the static initializer: true when RemoteRef has the reflective invoke and
     * every Method below resolved, false if any of those lookups threw NoSuchMethodException.
     */
    private static boolean useNewInvoke;
    /**
     * Reflective handles used only when useNewInvoke is true; they are null if the probe failed,
     * which is why the older path never reads them.
     */
    private static Method $method_activate_0;
    private static Method $method_cancelUpload_1;
    private static Method $method_download_2;
    private static Method $method_finishUpload_3;
    private static Method $method_getActiveVersion_4;
    private static Method $method_getApplications_5;
    private static Method $method_getLicenseData_6;
    private static Method $method_getSystemEnvironment_7;
    private static Method $method_getUploadStream_8;
    private static Method $method_getVersions_9;
    private static Method $method_initialize_10;
    private static Method $method_startUpload_11;
    /**
     * Lazily cached Class objects: each use in the static initializer checks for null and
     * otherwise loads through loadClass and stores the result, so repeated lookups of the same
     * type, such as the interface class used twelve times, load it once.
     */
    static Class class$java$rmi$server$RemoteRef;
    static Class class$java$rmi$Remote;
    static Class class$java$lang$reflect$Method;
    static Class array$Ljava$lang$Object;
    static Class class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration;
    static Class class$com$zeroturnaround$javarebel$live$VersionInfo;
    static Class class$java$lang$String;
    static Class array$B;

    /**
     * Leaves ref unset, so calls made through an instance built this way fail until a reference is
     * supplied, as the superclass does when restoring a serialized stub.
     */
    public RmiRemoteIntegrationImpl_Stub() {
    }

    /**
     * Every call below goes through this ref; it determines the transport and the remote object
     * that receives the call.
     */
    public RmiRemoteIntegrationImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Sends one VersionInfo argument and expects no return value.
     */
    public void activate(VersionInfo versionInfo) throws RemoteException {
        try {
            if (useNewInvoke) {
                // The final long is the per-method hash the reflective invoke takes in place of an
                // operation index; the result is ignored because the method is void.
                this.ref.invoke(this, $method_activate_0, new Object[]{versionInfo}, 230822889207684017L);
            } else {
                // Opnum 0 selects the first entry of operations, the activate descriptor.
                RemoteCall call = this.ref.newCall(this, operations, 0, 9176410293128774516L);
                try {
                    // A null versionInfo is written as a null reference by the object stream
                    // rather than failing here.
                    call.getOutputStream().writeObject(versionInfo);
                }
                catch (IOException ex) {
                    // Serialization failures while writing arguments surface as MarshalException,
                    // a RemoteException, so the catch below rethrows them unchanged.
                    throw new MarshalException("error marshalling arguments", ex);
                }
                // The remote side runs the method during this invoke; done then releases the call,
                // and with no result to read nothing sits between them.
                this.ref.invoke(call);
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            // Runtime exceptions, including any thrown by the remote method and relayed back, pass
            // through untouched.
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            // ref.invoke is declared to throw Exception, so any checked exception that is not a
            // RemoteException is wrapped here to fit the interface's throws clause.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Takes a String identifier and returns nothing; structured like activate but with opnum 1.
     */
    public void cancelUpload(String string) throws RemoteException {
        try {
            if (useNewInvoke) {
                this.ref.invoke(this, $method_cancelUpload_1, new Object[]{string}, -293752165046761441L);
            } else {
                // Index 1 matches the cancelUpload(String) descriptor in operations.
                RemoteCall call = this.ref.newCall(this, operations, 1, 9176410293128774516L);
                try {
                    call.getOutputStream().writeObject(string);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }
                this.ref.invoke(call);
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Class lookup helper for the static initializer; it converts the checked
     * ClassNotFoundException into an Error so it can be used inside expressions.
     */
    static Class loadClass(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException ex) {
            // Being an Error, this escapes the static initializer's NoSuchMethodException handler
            // and aborts class initialization.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Returns a RemoteInputStream for the given VersionInfo, so data is read back through that
     * stream after this call completes rather than arriving in the reply itself.
     */
    public RemoteInputStream download(VersionInfo versionInfo) throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_download_2, new Object[]{versionInfo}, -6256008325195456385L);
                // A reply of the wrong type raises ClassCastException, which the RuntimeException
                // handler passes through unchanged.
                return (RemoteInputStream)object;
            }
            // Opnum 2 selects the download descriptor.
            RemoteCall call = this.ref.newCall(this, operations, 2, 9176410293128774516L);
            try {
                call.getOutputStream().writeObject(versionInfo);
            }
            catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            this.ref.invoke(call);
            try {
                // The reply is read from the call's input stream only after invoke has returned,
                // because invoke is what delivers the remote result.
                RemoteInputStream remoteInputStream = (RemoteInputStream)call.getInputStream().readObject();
                return remoteInputStream;
            }
            catch (IOException ex) {
                // Both read failures, stream errors and unknown classes in the reply, are reported
                // as UnmarshalException so the caller sees one RemoteException type for a bad
                // reply.
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                // Done runs in finally so the call is released whether the result reads cleanly,
                // fails to deserialize or fails the cast.
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Sends the upload identifier and receives the VersionInfo produced for it; opnum 3.
     */
    public VersionInfo finishUpload(String string) throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_finishUpload_3, new Object[]{string}, 8248050853423592120L);
                return (VersionInfo)object;
            }
            RemoteCall call = this.ref.newCall(this, operations, 3, 9176410293128774516L);
            try {
                call.getOutputStream().writeObject(string);
            }
            catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            this.ref.invoke(call);
            try {
                // A null reply deserializes to null and is returned as is, since the cast accepts
                // null.
                VersionInfo versionInfo = (VersionInfo)call.getInputStream().readObject();
                return versionInfo;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Looks up a VersionInfo by a String key using opnum 4; the body matches finishUpload except
     * for the index and hash.
     */
    public VersionInfo getActiveVersion(String string) throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_getActiveVersion_4, new Object[]{string}, 1665489530532498073L);
                return (VersionInfo)object;
            }
            // Index 4 is the getActiveVersion(String) descriptor; a wrong index here would run a
            // different remote method with the same bytes.
            RemoteCall call = this.ref.newCall(this, operations, 4, 9176410293128774516L);
            try {
                call.getOutputStream().writeObject(string);
            }
            catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            this.ref.invoke(call);
            try {
                VersionInfo versionInfo = (VersionInfo)call.getInputStream().readObject();
                return versionInfo;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Takes no arguments and returns a String array; opnum 5.
     */
    public String[] getApplications() throws RemoteException {
        try {
            if (useNewInvoke) {
                // No-argument methods pass null instead of an empty argument array to the
                // reflective invoke.
                Object object = this.ref.invoke(this, $method_getApplications_5, null, 7188580232665662939L);
                return (String[])object;
            }
            // Nothing is written to the output stream because there are no arguments, so invoke
            // follows newCall directly.
            RemoteCall call = this.ref.newCall(this, operations, 5, 9176410293128774516L);
            this.ref.invoke(call);
            try {
                String[] stringArray = (String[])call.getInputStream().readObject();
                return stringArray;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Returns an untyped Map; the cast checks only that the reply is a Map, not the types of its
     * keys or values.
     */
    public Map getLicenseData() throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_getLicenseData_6, null, -3073899428731830096L);
                return (Map)object;
            }
            RemoteCall call = this.ref.newCall(this, operations, 6, 9176410293128774516L);
            this.ref.invoke(call);
            try {
                Map map = (Map)call.getInputStream().readObject();
                return map;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Same shape as getLicenseData with opnum 7 and its own hash; the two differ only in which
     * remote method runs.
     */
    public Map getSystemEnvironment() throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_getSystemEnvironment_7, null, 7648709901172132653L);
                return (Map)object;
            }
            RemoteCall call = this.ref.newCall(this, operations, 7, 9176410293128774516L);
            this.ref.invoke(call);
            try {
                Map map = (Map)call.getInputStream().readObject();
                return map;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Returns a RemoteOutputStream for the given String, through which data is written after this
     * call completes; opnum 8.
     */
    public RemoteOutputStream getUploadStream(String string) throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_getUploadStream_8, new Object[]{string}, 8347179384541653302L);
                return (RemoteOutputStream)object;
            }
            RemoteCall call = this.ref.newCall(this, operations, 8, 9176410293128774516L);
            try {
                call.getOutputStream().writeObject(string);
            }
            catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            this.ref.invoke(call);
            try {
                RemoteOutputStream remoteOutputStream = (RemoteOutputStream)call.getInputStream().readObject();
                return remoteOutputStream;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Worked example of the older path: newCall with opnum 9 picks the tenth operations entry,
     * "VersionInfo getVersions(String)[]", the String is written, invoke runs it, and the reply is
     * read as a VersionInfo array.
     */
    public VersionInfo[] getVersions(String string) throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_getVersions_9, new Object[]{string}, 6627750796017724934L);
                return (VersionInfo[])object;
            }
            RemoteCall call = this.ref.newCall(this, operations, 9, 9176410293128774516L);
            try {
                call.getOutputStream().writeObject(string);
            }
            catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            this.ref.invoke(call);
            try {
                // An empty array and a null reply both pass the cast, so callers must handle
                // either.
                VersionInfo[] versionInfoArray = (VersionInfo[])call.getInputStream().readObject();
                return versionInfoArray;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Sends a byte array and expects no return value; opnum 10.
     */
    public void initialize(byte[] byArray) throws RemoteException {
        try {
            if (useNewInvoke) {
                this.ref.invoke(this, $method_initialize_10, new Object[]{byArray}, -8931339510263623000L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 10, 9176410293128774516L);
                try {
                    // The whole array travels as one serialized object in the call, so its size
                    // sets the size of the request.
                    call.getOutputStream().writeObject(byArray);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling arguments", ex);
                }
                this.ref.invoke(call);
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Takes no arguments and returns the String the remote side produces; opnum 11, the last
     * entry.
     */
    public String startUpload() throws RemoteException {
        try {
            if (useNewInvoke) {
                Object object = this.ref.invoke(this, $method_startUpload_11, null, -87047179691798711L);
                return (String)object;
            }
            // As with getApplications, no arguments are written before invoke.
            RemoteCall call = this.ref.newCall(this, operations, 11, 9176410293128774516L);
            this.ref.invoke(call);
            try {
                String string = (String)call.getInputStream().readObject();
                return string;
            }
            catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            }
            finally {
                this.ref.done(call);
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    static {
        // Probes and resolves in one try: any NoSuchMethodException, whether from the RemoteRef
        // probe or a later interface lookup, drops to the catch and selects the older path.
        try {
            // The four parameter types assembled next match the reflective invoke signature:
            // Remote, Method, Object array and a primitive long.
            Class clazz = RmiRemoteIntegrationImpl_Stub.class$java$rmi$server$RemoteRef != null ? class$java$rmi$server$RemoteRef : (RmiRemoteIntegrationImpl_Stub.class$java$rmi$server$RemoteRef = RmiRemoteIntegrationImpl_Stub.loadClass("java.rmi.server.RemoteRef"));
            Class[] classArray = new Class[4];
            classArray[0] = class$java$rmi$Remote != null ? class$java$rmi$Remote : (RmiRemoteIntegrationImpl_Stub.class$java$rmi$Remote = RmiRemoteIntegrationImpl_Stub.loadClass("java.rmi.Remote"));
            classArray[1] = class$java$lang$reflect$Method != null ? class$java$lang$reflect$Method : (RmiRemoteIntegrationImpl_Stub.class$java$lang$reflect$Method = RmiRemoteIntegrationImpl_Stub.loadClass("java.lang.reflect.Method"));
            classArray[2] = array$Ljava$lang$Object != null ? array$Ljava$lang$Object : (RmiRemoteIntegrationImpl_Stub.array$Ljava$lang$Object = RmiRemoteIntegrationImpl_Stub.loadClass("[Ljava.lang.Object;"));
            // Long.TYPE is the Class for primitive long, needed because the invoke parameter is
            // not a boxed Long.
            classArray[3] = Long.TYPE;
            // The returned Method is discarded; the call matters only for whether it throws.
            clazz.getMethod("invoke", classArray);
            // Set before the interface lookups, so it is true only until one of them fails.
            useNewInvoke = true;
            // Each lookup goes by name and parameter types on the interface class; a signature
            // change in the interface makes getMethod throw and turns the reflective path off.
            $method_activate_0 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("activate", class$com$zeroturnaround$javarebel$live$VersionInfo != null ? class$com$zeroturnaround$javarebel$live$VersionInfo : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$live$VersionInfo = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.live.VersionInfo")));
            $method_cancelUpload_1 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("cancelUpload", class$java$lang$String != null ? class$java$lang$String : (RmiRemoteIntegrationImpl_Stub.class$java$lang$String = RmiRemoteIntegrationImpl_Stub.loadClass("java.lang.String")));
            $method_download_2 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("download", class$com$zeroturnaround$javarebel$live$VersionInfo != null ? class$com$zeroturnaround$javarebel$live$VersionInfo : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$live$VersionInfo = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.live.VersionInfo")));
            $method_finishUpload_3 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("finishUpload", class$java$lang$String != null ? class$java$lang$String : (RmiRemoteIntegrationImpl_Stub.class$java$lang$String = RmiRemoteIntegrationImpl_Stub.loadClass("java.lang.String")));
            $method_getActiveVersion_4 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("getActiveVersion", class$java$lang$String != null ? class$java$lang$String : (RmiRemoteIntegrationImpl_Stub.class$java$lang$String = RmiRemoteIntegrationImpl_Stub.loadClass("java.lang.String")));
            // An empty Class array matches a method with no parameters.
            $method_getApplications_5 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("getApplications", new Class[0]);
            $method_getLicenseData_6 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("getLicenseData", new Class[0]);
            $method_getSystemEnvironment_7 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("getSystemEnvironment", new Class[0]);
            $method_getUploadStream_8 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("getUploadStream", class$java$lang$String != null ? class$java$lang$String : (RmiRemoteIntegrationImpl_Stub.class$java$lang$String = RmiRemoteIntegrationImpl_Stub.loadClass("java.lang.String")));
            $method_getVersions_9 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("getVersions", class$java$lang$String != null ? class$java$lang$String : (RmiRemoteIntegrationImpl_Stub.class$java$lang$String = RmiRemoteIntegrationImpl_Stub.loadClass("java.lang.String")));
            // "[B" is the class name for a byte array, matching initialize's byte[] parameter.
            $method_initialize_10 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("initialize", array$B != null ? array$B : (RmiRemoteIntegrationImpl_Stub.array$B = RmiRemoteIntegrationImpl_Stub.loadClass("[B")));
            $method_startUpload_11 = (class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration != null ? class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration : (RmiRemoteIntegrationImpl_Stub.class$com$zeroturnaround$javarebel$remote$RmiRemoteIntegration = RmiRemoteIntegrationImpl_Stub.loadClass("com.talnolio.javarebel.remote.RmiRemoteIntegration"))).getMethod("startUpload", new Class[0]);
        }
        catch (NoSuchMethodException ex) {
            // Resetting here covers the case where the probe succeeded but a later lookup failed,
            // leaving some Method fields set but unused.
            useNewInvoke = false;
        }
    }
}
