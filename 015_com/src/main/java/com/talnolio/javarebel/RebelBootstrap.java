/*
 * Warms up the JVM by loading, and often exercising, a long list of JDK, XML, security,
 * networking, library and agent classes ahead of later use. start2 is the entry point: on the fast
 * path it runs only warmUpCollections; otherwise it runs preInit, which calls warmUpCollections
 * first and then works through everything else. Classes named as strings go through
 * loadClassWithMembers, which loads them through the system class loader without initializing them
 * and swallows every Throwable, so a class missing on a given JVM or vendor is simply skipped.
 * preInit clears three logging system properties near its start and puts back the non-null ones
 * near its end, so the warm-up between them runs with those properties unset.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.JavaRebelBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.FacadeRegistry;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.reflection.BaseFieldAccessor;
import com.talnolio.jrebelbase.reflection.ReflectionHelper;
import com.talnolio.reload.ReloadClasses;
import com.talnolio.reload.ReloadHooks;
import com.talnolio.reload.ReloadRuntime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Selector;
import java.security.MessageDigest;
import java.security.Policy;
import java.security.SecureRandom;
import java.security.Security;
import java.security.URIParameter;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class RebelBootstrap {

    /**
     * JavaAgent.isFastPath() decides between the reduced and the full warm-up. warmUpCollections
     * runs exactly once either way, because preInit calls it itself.
     */
    public static void start2() {
        if (!JavaAgent.isFastPath()) {
            preInit();
        } else {
            warmUpCollections();
        }
    }

    /**
     * Loads the named class without running its static initializer and without touching its
     * members. Any failure is ignored, such as ClassNotFoundException for a class that exists only
     * on some JVMs.
     */
    public static void preloadClass(String name) {
        loadClassWithMembers(name, false, false);
    }

    /**
     * When loadFields or loadMethods is set, the method also calls getDeclaredFields or
     * getDeclaredMethods, which makes the JVM build reflection data for those members. The
     * returned arrays are discarded.
     */
    private static void loadClassWithMembers(String name, boolean loadFields, boolean loadMethods) {
        try {
            // With initialize set to false, the class's static initializers are not run here.
            Class<?> c = Class.forName(name, false, ClassLoader.getSystemClassLoader());
            if (loadFields) {
                c.getDeclaredFields();
            }
            if (loadMethods) {
                c.getDeclaredMethods();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Unlike preloadClass, this passes initialize=true, so static initializers run. Any Throwable
     * they raise, including ExceptionInInitializerError or a linkage error, is swallowed, so
     * callers cannot tell whether initialization succeeded.
     */
    private static void initClass(String name) {
        try {
            Class.forName(name, true, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            // ignore
        }
    }

    // Warms up JDK, library and agent classes by loading and touching them.
    // The method name is looked up reflectively below.
    @PreloadMarker
    @SuppressWarnings({ "rawtypes", "unused" })
    private static void preInit() {
        // Runs the same collection warm-up as the fast path before anything else in this method.
        warmUpCollections();

        // java util
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        Locale.forLanguageTag("en");

        // java security
        Security.getProviders();
        // Builds a jar: URI that points at a policy entry inside the agent's own jar and asks for
        // a JavaPolicy instance from it. If the jar path, the URI syntax or the policy lookup
        // fails, the Throwable is swallowed and the warm-up continues.
        try {
            final URIParameter uri = new URIParameter(new URI("jar:" + RebelUtil.getRebelJarPath().toURI() + "!/com/talnolio/jr.temp.policy"));
            Policy.getInstance("JavaPolicy", uri);
        } catch (Throwable t) {
            // ignore
        }

        preloadClass("java.security.CodeSigner");
        preloadClass("java.security.PermissionsEnumerator");

        try {
            // Only IOException is caught around PermissionProbe, so any other exception it throws
            // propagates out of preInit.
            new PermissionProbe(null).getPermission();
        } catch (IOException ignored) {
        }

        // The lambda runs through SecurityController.doWithoutSecurityManager. It starts a
        // LoadThread named rebel-load-thread and loads Object's public method list. It returns
        // null because the action's value is never used.
        SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Object>) () -> {
            new LoadThread("rebel-load-thread").start();
            Object.class.getMethods();
            return null;
        });

        // System.clearProperty returns the previous value, which is kept so restoreProperty can
        // put it back at the end. Until then, any logging setup triggered by the loading below
        // sees these three properties unset.
        final String logManager = System.clearProperty("java.util.logging.manager");
        final String logConfigClass = System.clearProperty("java.util.logging.config.class");
        final String logConfigFile = System.clearProperty("java.util.logging.config.file");
        // Each getClassLoader call here forces the class behind the literal to be loaded; the
        // returned loader is ignored.
        Package.class.getClassLoader();
        ObjectInputStream.class.getClassLoader();
        DataInputStream.class.getClassLoader();
        DataOutputStream.class.getClassLoader();
        Collator.class.getClassLoader();

        // Creating an iterator, here and below, loads the iterator implementation classes, which
        // merely referencing the collection class would not.
        Collections.emptySet().iterator();

        EventObject.class.getClassLoader();

        AbstractExecutorService.class.getClassLoader();
        ConcurrentLinkedQueue.class.getClassLoader();
        CountDownLatch.class.getClassLoader();
        Semaphore.class.getClassLoader();
        AtomicIntegerArray.class.getClassLoader();
        AtomicBoolean.class.getClassLoader();
        LongAccumulator.class.getClassLoader();
        LockSupport.class.getClassLoader();
        ReentrantReadWriteLock.class.getClassLoader();
        Formatter.class.getClassLoader();
        StringTokenizer.class.getClassLoader();
        URI.class.getClassLoader();
        RandomAccessFile.class.getClassLoader();
        new LinkedList<Object>().listIterator();
        new ConcurrentSkipListSet<Object>().iterator();
        javax.management.openmbean.CompositeType.class.getClassLoader();
        ClosedByInterruptException.class.getClassLoader();
        Character.class.getClassLoader();
        Boolean.class.getClassLoader();
        Byte.class.getClassLoader();
        Short.class.getClassLoader();
        Integer.class.getClassLoader();
        Long.class.getClassLoader();
        Float.class.getClassLoader();
        Double.class.getClassLoader();
        Void.class.getClassLoader();
        Integer.valueOf(1);

        TimerTask.class.getClassLoader();
        Timer.class.getClassLoader();
        // TimerThread is named as a string because it is not public. preloadClass swallows the
        // failure on JVMs where it is absent.
        preloadClass("java.util.TimerThread");

        Enum.class.getEnumConstants();
        PrimitiveType.valueOf("B");
        Field.class.getClassLoader();
        Method.class.getClassLoader();
        Proxy.class.getClassLoader();
        Array.class.getClassLoader();

        // Running a real match and replacement loads the matcher classes as well as Pattern. The
        // compile on the next line only builds a pattern object, which is discarded.
        Pattern.compile("World").matcher("Hello World").replaceAll("Javeleon");
        Pattern.compile("\\$\\{((\\'[^\\\"]*\\')|(\\\"[^\\\"]*\\\")|[^\\}])*\\}");

        try {
            // Reads the annotations on preInit itself, which carries @PreloadMarker. The lookup
            // uses the literal method name, so renaming preInit makes getDeclaredMethod throw
            // NoSuchMethodException, which the empty catch hides.
            RebelBootstrap.class.getDeclaredMethod("preInit").getDeclaredAnnotations();
        } catch (Exception e) {
        }

        // handle XML parsing
        try {
            // The inline document declares a DOCTYPE with an internal DTD, so parsing it also runs
            // the DTD handling and not just element scanning.
            ByteArrayInputStream bais = new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE hello [    <!ELEMENT hello (#PCDATA)>]><hello>world</hello>".getBytes());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bais);
            doc.getDocumentElement().normalize();
            doc.getDocumentElement().getElementsByTagName("hello");
            doc.getDocumentElement().getAttributes().getNamedItem("hello");
            // reset rewinds the ByteArrayInputStream to its mark, which defaults to position 0, so
            // the SAX parser below reads the same bytes again. Without it the SAX parser would get
            // an empty stream and fail, and the catch would swallow that failure.
            bais.reset();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(bais, new DefaultHandler());
        } catch (Throwable t) {
            // ignore
        }
        // preload some of our own classes
        File rebelJar = RebelUtil.getRebelJarPath();
        // Scans every entry of the agent's own jar. Try-with-resources closes the zip stream, and
        // an IOException, for instance when the jar cannot be opened, ends the scan quietly;
        // classes preloaded before the error stay loaded.
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(rebelJar)))) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                // Only .class entries under the two org/zeroturnaround package prefixes are taken;
                // other resources and packages are skipped.
                if (entryName.endsWith(".class") &&
                        (entryName.startsWith("org/zeroturnaround/javarebel/") ||
                                entryName.startsWith("org/zeroturnaround/bundled/"))) {
                    // Strips the 6-character ".class" suffix and turns slashes into dots. For
                    // example, org/zeroturnaround/javarebel/Foo.class becomes
                    // org.zeroturnaround.javarebel.Foo.
                    String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
                    preloadClass(className);
                }
            }
        } catch (IOException e) {
            // ignore
        }
        // From here the agent's own runtime classes are called directly rather than through
        // preloadClass, so an exception from any of these calls is not caught and ends preInit.
        JavaRebelBase.class.getClassLoader();
        ClassMeta.forClass(JavaAgent.class).getReloadInfo();
        VmAccess.isReloaded(JavaAgent.class);
        ReloadRuntime.init();
        ReloadInit.initReload();
        ReloadClasses.preload();

        // These java.lang.invoke internals are named as strings because they are not public. On
        // JVMs that lack any of them, the lookup fails silently.
        preloadClass("java.lang.invoke.InnerClassLambdaMetafactory");
        preloadClass("java.lang.invoke.LambdaFormEditor");
        preloadClass("java.lang.invoke.MethodHandles");
        preloadClass("java.lang.invoke.MethodType");
        preloadClass("java.lang.invoke.MethodTypeForm");
        preloadClass("java.lang.invoke.MethodTypeHelper");

        // The loop combines each of the nine VarHandle class names with both suffixes, giving 18
        // lookups, for example java.lang.invoke.VarHandleInts$FieldInstanceReadWrite.
        for (String suffix : new String[] {"$FieldInstanceReadOnly", "$FieldInstanceReadWrite"}) {
            preloadClass("java.lang.invoke.VarHandleBooleans" + suffix);
            preloadClass("java.lang.invoke.VarHandleBytes" + suffix);
            preloadClass("java.lang.invoke.VarHandleShorts" + suffix);
            preloadClass("java.lang.invoke.VarHandleChars" + suffix);
            preloadClass("java.lang.invoke.VarHandleInts" + suffix);
            preloadClass("java.lang.invoke.VarHandleLongs" + suffix);
            preloadClass("java.lang.invoke.VarHandleFloats" + suffix);
            preloadClass("java.lang.invoke.VarHandleDoubles" + suffix);
            preloadClass("java.lang.invoke.VarHandleReferences" + suffix);
        }
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpObject");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpByte");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpChar");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpDouble");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpFloat");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpInt");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpLong");
        preloadClass("java.lang.invoke.InstanceFieldVarHandle$InstanceFieldVarHandleOperations$OpBoolean");

        preloadClass("java.util.Properties$LineReader");

        preloadClass("java.net.Proxy");
        preloadClass("java.net.InetSocketAddress");
        preloadClass("java.net.InetAddress");
        preloadClass("java.net.InetAddress$Cache");
        preloadClass("java.net.InetAddress$CacheEntry");
        preloadClass("java.net.InetAddress$Cache$Type");

        preloadClass("java.math.SignedMutableBigInteger");
        preloadClass("java.math.BigInteger");
        preloadClass("jdk.proxy.ProxyGenerator");

        preloadClass("sun.misc.ProxyGenerator");
        preloadClass("sun.misc.BASE64Decoder");
        preloadClass("sun.net.ProgressMonitor");
        preloadClass("java.io.FileWriter");
        preloadClass("java.io.StreamTokenizer");

        preloadClass("sun.util.locale.LocaleExtensions");
        preloadClass("java.nio.file.SimpleFileVisitor");
        preloadClass("java.awt.datatransfer.Clipboard");
        preloadClass("java.lang.ClassLoader$1");
        preloadClass("java.util.logging.Logger");
        preloadClass("java.util.JumboEnumSet");

        preloadClass("java.io.ObjectStreamClass$FieldReflector");
        preloadClass("java.util.TaskQueue");
        preloadClass("java.util.BitSet");
        preloadClass("sun.nio.ch.SharedFileLockTable");
        preloadClass("sun.awt.MostRecentKeyValue");
        preloadClass("java.util.concurrent.locks.LockSupport");
        preloadClass("java.util.stream.SliceOps");
        preloadClass("sun.net.www.http.HttpClient");
        preloadClass("sun.net.www.http.KeepAliveStream");
        preloadClass("sun.net.www.protocol.http.HttpURLConnection");
        // Passing true for both flags also builds declared field and method data for these Xerces
        // classes, beyond what preloadClass does.
        loadClassWithMembers("org.apache.xerces.impl.xs.XMLSchemaValidator", true, true);
        preloadClass("org.apache.xerces.impl.dtd.models.CMNode");
        preloadClass("org.apache.xerces.impl.dtd.XMLContentSpec");
        loadClassWithMembers("org.apache.xerces.jaxp.SAXParserImpl", true, true);

        loadClassWithMembers("org.apache.xerces.jaxp.DocumentBuilderImpl", true, true);
        loadClassWithMembers("org.apache.xerces.parsers.AbstractSAXParser", true, true);

        preloadClass("org.apache.xerces.dom.DeferredAttrImpl");

        preloadClass("org.apache.xerces.dom.CoreDocumentImpl");
        preloadClass("org.apache.xerces.dom.AttributeMap");
        preloadClass("org.apache.xerces.impl.XMLEntityManager");
        preloadClass("org.apache.xerces.impl.XMLEntityManager$EncodingInfo");
        preloadClass("org.apache.xerces.impl.XMLEntityManager$ScannedEntity");
        preloadClass("org.apache.xerces.util.ParserConfigurationSettings");

        // Vendor-specific classes like these resolve only on some JVMs; elsewhere the lookup fails
        // and the failure is ignored.
        preloadClass("com.ibm.rmi.io.FastPathForCollocated");

        preloadClass("com.ibm.security.pkcsutil.PKCSDerObject");

        preloadClass("com.ibm.crypto.provider.GenericPrimeField");

        preloadClass("javax.management.MBeanServerBuilder");

        preloadClass("jdk.internal.org.objectweb.asm.FieldWriter");
        preloadClass("jdk.internal.loader.Loader");
        ReflectionHelper.class.getClassLoader();

        BaseFieldAccessor.class.getClassLoader();
        preloadClass("sun.reflect.DelegatingMethodAccessorImpl");
        preloadClass("sun.reflect.annotation.AnnotationInvocationHandler");

        preloadClass("java.net.ServerSocket");
        preloadClass("jdk.internal.org.objectweb.asm.Attribute");
        preloadClass("jdk.internal.org.objectweb.asm.Edge");
        preloadClass("jdk.internal.org.objectweb.asm.Handler");
        HttpURLConnection.class.getClassLoader();
        Socket.class.getClassLoader();
        DatagramSocket.class.getClassLoader();
        IDN.toASCII("");

        preloadClass("java.net.AbstractPlainSocketImpl");

        preloadClass("com.sun.crypto.provider.CipherCore");
        preloadClass("com.sun.crypto.provider.CounterMode");
        preloadClass("com.sun.crypto.provider.GaloisCounterMode");
        preloadClass("com.sun.org.apache.xerces.internal.dom.AttrImpl");
        preloadClass("com.sun.org.apache.xerces.internal.dom.LCount");
        preloadClass("java.text.ParsePosition");
        preloadClass("sun.security.jca.GetInstance$Instance");
        preloadClass("sun.security.jca.ServiceId");
        preloadClass("sun.security.ssl.Alert");
        preloadClass("sun.security.ssl.Authenticator");
        preloadClass("sun.security.ssl.CipherSuite");
        preloadClass("sun.security.ssl.ContentType");
        preloadClass("sun.security.ssl.HandshakeContext");
        preloadClass("sun.security.ssl.InputRecord");
        preloadClass("sun.security.ssl.NamedGroup");
        preloadClass("sun.security.ssl.OutputRecord");
        preloadClass("sun.security.ssl.Plaintext");
        preloadClass("sun.security.ssl.ProtocolVersion");
        preloadClass("sun.security.ssl.RandomCookie");
        preloadClass("sun.security.ssl.SSLCipher");
        preloadClass("sun.security.ssl.SSLContextImpl");
        preloadClass("sun.security.ssl.SSLHandshake");
        preloadClass("sun.security.ssl.SSLSessionImpl");
        preloadClass("sun.security.ssl.SSLSocketImpl");
        preloadClass("sun.security.ssl.SSLTransport");
        preloadClass("sun.security.ssl.TransportContext");
        preloadClass("sun.security.ssl.ClientHandshakeContext");
        preloadClass("sun.security.ssl.ServerHandshakeContext");
        preloadClass("sun.security.ssl.X509Authentication");
        preloadClass("sun.security.ssl.SSLEngineImpl");
        preloadClass("sun.security.ssl.Ciphertext");
        preloadClass("sun.nio.ch.IOVecWrapper");
        preloadClass("sun.security.util.DerInputStream");
        preloadClass("sun.security.util.DerValue");
        preloadClass("sun.security.util.DisabledAlgorithmConstraints");
        preloadClass("sun.security.util.math.intpoly.IntegerPolynomial");
        preloadClass("sun.security.pkcs11.wrapper.CK_ATTRIBUTE");
        preloadClass("sun.security.provider.SHA5");
        preloadClass("sun.security.ec.SunEC");
        preloadClass("sun.security.ec.ECOperations");

        // rebel.preload.classes.extra holds a comma-separated list of class names. Each item is
        // trimmed, and blank items are skipped, for example the middle one in "a, ,b". Each
        // remaining name is printed to standard output and then preloaded like the built-in names.
        final String extraClasses = Settings.get("rebel.preload.classes.extra");
        if (extraClasses != null) {
            for (String className : extraClasses.split(",")) {
                className = className.trim();
                if (!className.isEmpty()) {
                    System.out.println("Preloading extra class: " + className);
                    preloadClass(className);
                }
            }
        }

        preloadClass("jdk.vm.ci.code.TargetDescription");
        preloadClass("jdk.vm.ci.hotspot.HotSpotVMConfig");
        preloadClass("jdk.vm.ci.hotspot.HotSpotVMConfigStore");
        preloadClass("jdk.vm.ci.hotspot.VMField");
        preloadClass("jdk.vm.ci.hotspot.VMFlag");

        // groovy
        preloadClass("org.codehaus.groovy.runtime.callsite.PogoMetaMethodSite");
        preloadClass("org.codehaus.groovy.runtime.callsite.PojoMetaMethodSite");
        preloadClass("org.codehaus.groovy.runtime.callsite.StaticMetaMethodSite");
        preloadClass("org.codehaus.groovy.runtime.callsite.CallSite");
        preloadClass("org.codehaus.groovy.runtime.callsite.CallSiteArray");
        preloadClass("groovy.lang.MetaMethod");
        preloadClass("groovy.lang.MetaClassImpl");

        // Drawing a value makes SecureRandom actually use its implementation rather than only
        // construct it.
        new SecureRandom().nextDouble();

        // Puts back the three logging properties cleared near the start. A property that was unset
        // before stays unset, because restoreProperty skips null values.
        restoreProperty("java.util.logging.manager", logManager);
        restoreProperty("java.util.logging.config.class", logConfigClass);
        restoreProperty("java.util.logging.config.file", logConfigFile);

        try {
            // The ConsoleHandler is created and closed at once, after the logging properties are
            // back in place. Any failure is ignored.
            new ConsoleHandler().close();
        } catch (Throwable t) {
            // ignore
        }

        try {
            // Opening and closing a Selector exercises the platform's NIO selector provider; an
            // IOException is ignored.
            Selector.open().close();
        } catch (IOException e) {
            // ignore
        }
        // Opens the agent class's own .class file as a resource and closes it at once. A null
        // stream, returned when the resource is not found, is skipped.
        final InputStream jis = JavaAgent.class.getResourceAsStream("/" + JavaAgent.class.getName().replace('.', '/') + ".class");
        if (jis != null) {
            try {
                jis.close();
            } catch (IOException e) {
                // ignore
            }
        }
        // Any exception from the lock check is discarded, so failing to create or lock a temp file
        // does not stop the warm-up.
        try {
            checkFileLock();
        } catch (Exception ignored) {
        }

        (new Exception()).printStackTrace(new PrintWriter(new StringWriter()));
        (new Exception()).printStackTrace(new PrintStream(new ByteArrayOutputStream()));

        // A single task runs on a one-thread pool. shutdown lets it finish but accepts no new
        // work, and preInit does not wait for it.
        final ExecutorService es = Executors.newFixedThreadPool(1);
        es.execute(new BackgroundTask());
        es.shutdown();

        ManagementFactory.getGarbageCollectorMXBeans();
    }

    /**
     * Only non-null values are written back, because System.setProperty rejects a null value with
     * NullPointerException. A property that was absent before preInit therefore stays absent.
     */
    private static void restoreProperty(String key, String value) {
        if (value != null) {
            System.setProperty(key, value);
        }
    }

    /**
     * Creates a temp file, takes an exclusive lock on its channel, writes one byte and flushes.
     * Exceptions after the file is created are swallowed, while an exception from createTempFile
     * itself propagates to the caller.
     */
    private static void checkFileLock() throws IOException {
        final File lockFile = File.createTempFile("_jr_", null);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(lockFile);
            stream.getChannel().lock();
            stream.write('(');
            stream.flush();
        } catch (Exception e) {
            // ignore
        } finally {
            // Closing the stream also closes its channel, which releases the lock. The file is
            // then deleted, or marked for deletion at JVM exit if delete returns false, for
            // example where an open file cannot be removed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            if (!lockFile.delete()) {
                lockFile.deleteOnExit();
            }
        }
    }

    /**
     * Exercises common collections, executors and a few JDK and agent classes. This runs on both
     * the fast and the full path.
     */
    private static void warmUpCollections() {
        new HashMap<Object, Object>().entrySet().iterator();
        new IdentityHashMap<Object, Object>().entrySet().iterator();
        new LinkedHashMap<Object, Object>().entrySet().iterator();
        new LinkedHashMap<Object, Object>().keySet().iterator();
        // A put exercises TreeMap's comparison and entry code, which an empty map never reaches.
        // The Integer key compares by natural order.
        new TreeMap<Object, Object>().put(1, 1);
        new TreeMap<Object, Object>().entrySet().iterator();
        new Vector<Object>().elements();
        new ArrayList<Object>().iterator();
        new ArrayList<Object>().subList(0, 0).iterator();
        Arrays.asList(new Object(), new Object()).subList(0, 0);
        // The task is handed to a one-thread scheduled executor, which is then shut down. The
        // method does not wait for the task.
        final ScheduledThreadPoolExecutor ste = new ScheduledThreadPoolExecutor(1);
        ste.execute(new ScheduledTask());
        ste.shutdown();
        // make sure weak hashmaps are preloaded as well
        final Map<Object, Object> wmap = Collections.synchronizedMap(new WeakIdentityHashMap<Object, Object>());
        // The map is used through a synchronizedMap wrapper, so these calls exercise the
        // synchronized view classes as well as the weak identity map.
        wmap.put(1, 1);
        wmap.values().iterator();
        wmap.keySet().iterator();
        wmap.entrySet().iterator();
        Collections.newSetFromMap(Collections.emptyMap());
        // other collections
        Collections.unmodifiableList(new ArrayList<Object>()).iterator();
        // Allocates a single direct byte, which loads the direct buffer classes.
        ByteBuffer.allocateDirect(1);
        CharArrayWriter.class.getClassLoader();
        ClosedByInterruptException.class.getClassLoader();

        MessageDigest.class.getName();
        preloadClass("java.lang.ClassValue");
        preloadClass("sun.instrument.InstrumentationImpl");
        preloadClass("sun.instrument.TransformerManager");
        preloadClass("sun.nio.ch.Util$BufferCache");
        preloadClass("sun.nio.ch.SelectionKeyImpl");
        preloadClass("java.util.concurrent.ThreadLocalRandom");
        preloadClass("sun.misc.VMSupport");

        preloadClass("org.graalvm.compiler.nodes.NamedLocationIdentity");
        preloadClass("org.graalvm.word.LocationIdentity");
        preloadClass("org.graalvm.compiler.hotspot.replacements.HotSpotReplacementsUtil$HotSpotOptimizingLocationIdentity");
        preloadClass("org.graalvm.compiler.hotspot.HotSpotForeignCallLinkageImpl");

        // By operator precedence this reads as isEnabled() || (version > 11 && version < 17). The
        // three socket-option classes are therefore initialized when the flag is on, or on Java 12
        // through 16 whatever the flag. For example, on Java 17 with the flag off nothing here is
        // initialized.
        if (ConstructorFlags.isEnabled() || EnvironmentUtil.getJavaVersion() > 11 && EnvironmentUtil.getJavaVersion() < 17) {
            initClass("sun.net.ext.ExtendedSocketOptions");
            initClass("jdk.net.ExtendedSocketOptions");
            initClass("jdk.net.Sockets");
        }

        NameProbe.probe("Hello$1World");

        ConstantHolder.value.toString();
        ClassIdentityFilter.class.getClassLoader();
        // Unlike the string lookups above, these direct calls are not guarded, so an exception
        // from any of them propagates out of warmUpCollections and so out of start2.
        FacadeRegistry.init();
        ReloadHooks.install();

        ConfigurationFactory.getInstance();
        TransformGuard.isActive();
        ClassNameMapper.map("");
    }
}
