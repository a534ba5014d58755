/*
 * Passes a class through to its delegate and, along the way, fingerprints the anonymous classes
 * that belong to it. Synthetic access$ methods of the visited class are wrapped in
 * MethodTraceRecorder, which shares one SignatureHashTable with the hashing pass. At visitEnd,
 * each builder member whose name ends in '$' plus digits and starts with the visited class name is
 * loaded as bytes through the context class loader. Those bytes go through ClassHashAdapter, whose
 * results are written onto that member's ClassDependency. Because visitEnd follows all visitMethod
 * calls, the accessor traces are already recorded before any inner class is hashed.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class AnonymousClassRewriter
    extends ClassAdapter
    implements Opcodes
{
    private static final Logger logger = LoggerFactory.getLogger("Core-Anonymous");
    private final ClassDescriptorBuilder builder;

    /**
     * One table shared by the accessor recorders and by every ClassHashAdapter created in
     * hashInnerClass, so traces of this class's access$ methods are visible while its anonymous
     * classes are hashed.
     */
    private final SignatureHashTable hashRegistry = new SignatureHashTable();

    private final ClassLoader loader;

    public AnonymousClassRewriter(ClassVisitor delegate, ClassDescriptorBuilder builder, LoaderContext ctx) {
        super(delegate);
        this.builder = builder;
        this.loader = ctx.getClassLoader();
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor p = super.visitMethod(access, name, desc, signature, exceptions);
        if (name.startsWith("access$") && (access & ACC_SYNTHETIC) != 0)
            return new MethodTraceRecorder(p, hashRegistry, builder.className, name, null);
        else
            return p;
    }

    /**
     * Matches names of anonymous classes.
     */
    private static final Pattern anonymousPattern = Pattern.compile(".*\\$(\\d+)");

    /**
     * The cheap '$' check skips the regex for top-level names. Only names ending in '$' plus
     * digits match: "a.Outer$1" and "a.Outer$Inner$2" are true, while "a.Outer$Inner" and
     * "a.Outer$1$Inner" are false.
     */
    public static boolean isAnonymousClassName(String type) {
        if (type.indexOf('$') == -1) {
            return false;
        } else {
            return anonymousPattern.matcher(type).matches();
        }
    }

    public void visitEnd() {
        PerfTimer watch = PerfTimer.createStopWatch("hashInnerClasses");
        try {
            for (Iterator i = builder.membersByIndex.values().iterator(); i.hasNext();) {
                ClassDependency inner = (ClassDependency) i.next();
                // The prefix test keeps only anonymous classes whose names start with this class's
                // name; deeper nested ones are filtered again in hashInnerClass by their recorded
                // outer class.
                if (isAnonymousClassName(inner.name) && inner.name.startsWith(builder.className)) {
                    hashInnerClass(inner);
                }
            }
        } finally {
            // createStopWatch may return null, hence the check; stopping in finally closes the
            // timing even if hashing throws, and the delegate's visitEnd runs only after all inner
            // classes are done.
            if (watch != null) watch.stop();
        }
        super.visitEnd();
    }

    /**
     * Computes the hash of an inner class.
     */
    private void hashInnerClass(ClassDependency inner) {
        // The dotted name becomes a resource path, e.g. "a.Outer$1" becomes "a/Outer$1.class",
        // looked up through the loader taken from the LoaderContext.
        URL url = loader.getResource(inner.name.replace('.', '/') + ".class");
        if (url == null) {
            logger.warn("URL for '{}' not found from: {}", inner.name, RebelJarUtil.identityToString(loader));
        }
        else {
            try {
                Resource resource = ResourceArrays.asResource(url);
                byte[] original = readBytes(resource);
                if (original == null) {
                    logger.warn("Bytes for '{}' not found from: {}", inner.name, RebelJarUtil.identityToString(loader));
                }
                else {
                    ClassReader cr = new ClassReader(original);
                    ClassHashAdapter hash = new ClassHashAdapter(hashRegistry, original);
                    // Debug information and stack map frames are skipped, so they never enter the
                    // hash.
                    cr.accept(hash, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    // only follow direct children
                    if (hash.getOuterName() == null || builder.className.equals(hash.getOuterName())) {
                        hash.writeHash(inner);
                    }
                }
            }
            catch (Exception ex) {
                // Failures are logged rather than rethrown, so one unreadable inner class does not
                // stop the loop in visitEnd.
                logger.error("Processing " + inner.name + " failed with: " + ex.getMessage(), ex);
            }
        }
    }

    private byte[] readBytes(final Resource resource) {
        // With no security manager the bytes are read directly; otherwise the read runs inside
        // ResourceBytesAction through SecurityController.
        if (System.getSecurityManager() == null) {
            return resource.getBytes();
        }
        else {
            return (byte[]) SecurityController.doWithoutSecurityManager(new ResourceBytesAction(this, resource));
        }
    }
}
