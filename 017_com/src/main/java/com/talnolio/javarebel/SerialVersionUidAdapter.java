package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Computes a serialVersionUID and adds it as a field when the class does not declare one.
 */
public class SerialVersionUidAdapter
    extends ClassAdapter
{
    /**
     * Becomes false for enums, and also once a serialVersionUID field is seen.
     */
    protected boolean computeSvuid;

    protected boolean hasSerialVersionUid;

    protected int accessFlags;

    protected String className;

    protected String[] interfaces;

    protected Collection fieldInfos = new ArrayList();

    protected boolean hasClinit;

    protected Collection constructors = new ArrayList();

    protected Collection methods = new ArrayList();

    public SerialVersionUidAdapter(ClassVisitor cv) {
        super(cv);
    }

    public void visit(int version, int access, String name, String signature, String superName,
                      String[] interfaces)
    {
        // 0x4000 is the enum flag.
        computeSvuid = (access & Opcodes.ACC_ENUM) == 0;
        // We do not compute the serialVersionUID for enums
        if (computeSvuid) {
            this.className = name;
            this.accessFlags = access;
            this.interfaces = interfaces;
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                   final String[] exceptions)
    {
        if (computeSvuid) {
            if ("<clinit>".equals(name)) {
                hasClinit = true;
            }

            /*
             * Subset of method access flags that is part of the hash.
             */
            int mods = access & 0xd3f;

            // Private methods are not part of the hash
            if ((access & Opcodes.ACC_PRIVATE) == 0) {
                // Constructors and other methods are hashed as separate sorted groups, while
                // <clinit> is recorded only through hasClinit.
                if ("<init>".equals(name)) {
                    constructors.add(new MemberSignature(name, mods, desc));
                } else if (!"<clinit>".equals(name)) {
                    methods.add(new MemberSignature(name, mods, desc));
                }
            }
        }
        // Methods pass through unchanged whether or not they are hashed.
        return super.cv.visitMethod(access, name, desc, signature, exceptions);
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object constant)
    {
        if (computeSvuid) {
            // Once serialVersionUID is seen, collection stops, because no UID will be computed.
            if ("serialVersionUID".equals(name)) {
                computeSvuid = false;
                hasSerialVersionUid = true;
            }
            /*
             * Subset of field access flags that is part of the hash.
             */
            int mods = access & 0xdf;

            // Private static and private transient fields are left out.
            if ((access & Opcodes.ACC_PRIVATE) == 0 || (access & 0x88) == 0)
                fieldInfos.add(new MemberSignature(name, mods, desc));
        }
        return super.visitField(access, name, desc, signature, constant);
    }

    public void
        visitInnerClass(final String name, final String outerName, final String innerName, final int access)
    {
        // An inner-class entry replaces accessFlags only when it describes this class itself. For
        // className "a/B$C" with outerName "a/B" and innerName "C": 5 == 3 + 1 + 1, and charAt(3)
        // is '$'.
        if (outerName != null && innerName != null && className != null) {
            // prevent NPE
            int lenClassName = className.length();
            int lenInnerName = innerName.length();
            int lenOuterName = outerName.length();

            // The class name has to be the outer name, a '$' character and the inner name.
            boolean innerOuterName = (lenClassName == lenOuterName + 1 + lenInnerName);
            innerOuterName = innerOuterName && className.startsWith(outerName);
            innerOuterName = innerOuterName && className.endsWith(innerName);
            innerOuterName = innerOuterName && className.charAt(lenOuterName) == '$';
            if (innerOuterName) {
                this.accessFlags = access;
            }
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    public void visitEnd() {
        // compute SVUID and add it to the class
        if (computeSvuid && !hasSerialVersionUid) {
            try {
                // The UID is stored boxed in a field flagged 4120 (static final synthetic).
                Object value = Long.valueOf(computeSvuid());
                cv.visitField(4120, "serialVersionUID", "J",
                                                 null, value);
            }
            catch (Throwable e) {
                // Any failure, including an IOException from hashing, is rethrown unchecked with
                // the class name.
                throw new RuntimeException("Error while computing SVUID for " + className, e);
            }
        }
        super.visitEnd();
    }

    /**
     * Returns the serial version UID of this class.
     * 
     * @return the serial version UID of this class, as defined in the Java Object Serialization Spec.
     * @throws IOException if an error occurs.
     */
    protected long computeSvuid()
        throws IOException
    {
        long svuid = 0;

        DataOutputStream dos = null;

        try {
            // hash data
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // class name
            dos.writeUTF(className.replace('/', '.'));

            // class modifiers
            int classMods = accessFlags;

            // interfaces are abstract only if they have methods
            if ((classMods & Opcodes.ACC_INTERFACE) != 0) {
                // methods holds only non-private, non-initializer methods, so only those count
                // here.
                classMods = methods.size() > 0 ? classMods | Opcodes.ACC_ABSTRACT : classMods & ~Opcodes.ACC_ABSTRACT;
            }

            // 0x611 keeps public, final, interface and abstract.
            dos.writeInt(classMods & 0x611);

            // interfaces
            Arrays.sort(interfaces);
            for (int i = 0; i < interfaces.length; i++) {
                dos.writeUTF(interfaces[i].replace('/', '.'));
            }

            // fields
            writeMembers(fieldInfos, dos, false);

            // static initializer
            if (hasClinit) {
                dos.writeUTF("<clinit>");
                // 8 is the static modifier; the initializer is hashed with a fixed signature.
                dos.writeInt(Opcodes.ACC_STATIC);
                dos.writeUTF("()V");
            }

            // methods
            writeMembers(constructors, dos, true);
            writeMembers(methods, dos, true);

            dos.flush();

            // compute SHA
            byte[] hashBytes = sha1Digest(bos.toByteArray());
            // The first eight hash bytes are read little-endian, so bytes 01 02 03 04 05 06 07 08
            // give 0x0807060504030201.
            int length = Math.min(hashBytes.length, 8);
            for (int i = length - 1; i >= 0; i--) {
                svuid = (svuid << 8) | (hashBytes[i] & 0xFF);
            }
        }
        finally {
            if (dos != null) {
                dos.close();
            }
        }

        return svuid;
    }

    /**
     * A single provider, created in a privileged block, serves every digest.
     */
    private static final BouncyCastleProvider sha1Provider = (BouncyCastleProvider)AccessController.doPrivileged(new BouncyCastleProviderAction());

    protected byte[] sha1Digest(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-1", sha1Provider).digest(input);
        }
        catch (Exception e) {
            // Any lookup or digest failure becomes an UnsupportedOperationException carrying only
            // the message text.
            throw new UnsupportedOperationException(e.toString());
        }
    }

    private static void writeMembers(Collection collection, DataOutput dos, boolean dotted)
        throws IOException
    {
        int size = collection.size();
        MemberSignature[] memberSigs = (MemberSignature[]) collection.toArray(new MemberSignature[size]);
        // Sorting by name and then descriptor makes the output independent of visit order.
        Arrays.sort(memberSigs);
        for (int i = 0; i < size; i++) {
            dos.writeUTF(memberSigs[i].name);
            dos.writeInt(memberSigs[i].access);
            // Method descriptors are written with dots, while field descriptors keep slashes.
            dos.writeUTF(dotted ? memberSigs[i].descriptor.replace('/', '.') : memberSigs[i].descriptor);
        }
    }
}
