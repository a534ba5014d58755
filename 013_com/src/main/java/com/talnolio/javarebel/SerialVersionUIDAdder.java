package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Collects members during visiting and, in visitEnd, adds a computed serialVersionUID if the class
 * has none. All member visits must come before visitEnd.
 */
public class SerialVersionUIDAdder extends ForwardingClassVisitor {

    /**
     * Flag that indicates whether svuid should be computed for the current class
     */
    protected boolean shouldComputeSvuid;

    /**
     * Does the class have svuid field?
     */
    protected boolean hasSvuidField;

    /**
     * Class access flags
     */
    protected int access;

    /**
     * Class name
     */
    protected String className;

    /**
     * Implemented interfaces
     */
    protected String[] interfaces;

    /**
     * SVUID relevant fields.
     */
    protected Collection fields = new ArrayList();

    /**
     * Does the class have a static initializer?
     */
    protected boolean hasClinit;

    /**
     * SVUID relevant constructors methods.
     */
    protected Collection constructors = new ArrayList();

    /**
     * Non-private methods other than constructors and the static initializer.
     */
    protected Collection methods = new ArrayList();

    /**
     * Constructs a new
     * {@link SerialVersionUIDAdder SerialVersionUIDAdder}.
     * @param cv
     *            a {@link ClassVisitor ClassVisitor} to which this
     *            visitor will delegate calls.
     */
    public SerialVersionUIDAdder(final ClassVisitor cv) {
        super(cv);
    }

    /** api is the visitor api level of the subclass; this visitor handles every level alike. */
    protected SerialVersionUIDAdder(final int api, final ClassVisitor cv) {
        this(cv);
    }

    public void visit(
        final int version,
        final int access,
        final String name,
        final String signature,
        final String superName,
        final String[] interfaces)
    {
        // SVUID is not computed for interfaces.
        shouldComputeSvuid = (access & Opcodes.ACC_INTERFACE) == 0;

        if (shouldComputeSvuid) {
            this.className = name;
            this.access = access;
            this.interfaces = interfaces;
        }

        super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(
        final int access,
        final String name,
        final String desc,
        final String signature,
        final String[] exceptions)
    {
        if (shouldComputeSvuid) {
            if (name.equals("<clinit>")) {
                // Recorded only as a flag. computeSvuid writes it with fixed modifier 8 and "()V".
                hasClinit = true;
            }

            // modifier bits relevant for the SVUID
            int mods = access & 0xd3f;

            // only non-private methods
            if ((access & Opcodes.ACC_PRIVATE) == 0) {
                if (name.equals("<init>")) {
                    constructors.add(new SortKey(name, mods, desc));
                } else if (!name.equals("<clinit>")) {
                    methods.add(new SortKey(name, mods, desc));
                }
            }
        }

        // Goes to delegate directly, so the method itself passes through unchanged.
        return delegate.visitMethod(access, name, desc, signature, exceptions);
    }

    public FieldVisitor visitField(
        final int access,
        final String name,
        final String desc,
        final String signature,
        final Object value)
    {
        if (shouldComputeSvuid) {
            if (name.equals("serialVersionUID")) {
                // Once an existing serialVersionUID is seen, nothing more is collected and
                // visitEnd adds no field.
                shouldComputeSvuid = false;
                hasSvuidField = true;
            }

            int mods = access & 223;

            // skip private static and private transient fields
            if ((access & Opcodes.ACC_PRIVATE) == 0 || (access & 0x88) == 0) {
                fields.add(new SortKey(name, mods, desc));
            }
        }

        return super.visitField(access, name, desc, signature, value);
    }

    public void visitEnd() {
        if (shouldComputeSvuid) {
            if (!hasSvuidField) {
                try {
                    addSVUID(computeSvuid());
                } catch (Throwable e) {
                    // Any failure, including I/O or digest lookup, surfaces unchecked and names
                    // the class.
                    throw new RuntimeException("Error while computing SVUID for " + className, e);
                }
            }
        }
        super.visitEnd();
    }

    /**
     * Adds the static final long serialVersionUID field with the given value.
     */
    protected void addSVUID(long svuid) {
        delegate.visitField(24, "serialVersionUID", "J", null, new Long(svuid));
    }

    /**
     * Computes the SVUID as described in the Java serialization specification.
     * @throws IOException
     */
    protected long computeSvuid() throws IOException {
        DataOutputStream dos = null;
        long svuid = 0;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // class name - accodring to the spec - in clean binary (java) form
            dos.writeUTF(className.replace('/', '.'));

            // class modifiers (public, final, interface, abstract)
            dos.writeInt(access & 0x611);

            // Must sort interfaces by fully qualified class name, according to the spec.
            Arrays.sort(interfaces);

            for (int i = 0; i < interfaces.length; ++i) {
                dos.writeUTF(interfaces[i].replace('/', '.'));
            }

            // Field types are written in slash form, while constructor and method descriptors are
            // dotted.
            writeMembers(fields, dos, false);

            if (hasClinit) {
                dos.writeUTF("<clinit>");
                dos.writeInt(Opcodes.ACC_STATIC);
                dos.writeUTF("()V");
            }

            writeMembers(constructors, dos, true);
            writeMembers(methods, dos, true);

            dos.flush();
            byte[] sha = sha1(bos.toByteArray());

            // Takes the first 8 digest bytes, with sha[0] as the lowest byte. Bytes 01..08 give
            // 0x0807060504030201.
            for (int i = Math.min(sha.length, 8) - 1; i >= 0; --i) {
                svuid = (svuid << 8) | (sha[i] & 0xFF);
            }
        } finally {
            if (dos != null) dos.close();
        }

        return svuid;
    }

    /**
     * A simple utility method that computes a SHA digest.
     * @param value
     *            input value.
     * @return a SHA1 digest.
     */
    protected byte[] sha1(final byte[] value) {
        try {
            // "SHA" names SHA-1 in the standard providers. A lookup failure becomes unchecked.
            return MessageDigest.getInstance("SHA").digest(value);
        } catch (final Exception ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    /**
     * A utility method to write sorted member fields. Member fields will be sorted and
     * then written to the specified DataOutputStream.
     * @param members
     *            members to write.
     * @param dos
     *            the target data output stream.
     * @param dotted
     *            flag to dot-split the type.
     * @throws IOException
     *             on I/O exceptions.
     */
    private void writeMembers(final Collection members, final DataOutputStream dos, final boolean dotted)
        throws IOException
    {
        final int n = members.size();

        SortKey[] sortKeys = (SortKey[]) members.toArray(new SortKey[n]);

        // The write order, and therefore the hash, follows SortKey's ordering.
        Arrays.sort(sortKeys);

        for (int i = 0; i < n; ++i) {
            dos.writeUTF(sortKeys[i].name);
            dos.writeInt(sortKeys[i].index);
            dos.writeUTF(dotted ? sortKeys[i].type.replace('/', '.') : sortKeys[i].type);
        }
    }
}
