package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

/**
 * stream reader supporting ASN.1 Basic Encoding Rules (BER) and
 * implicity Distinguished Encoding Rules (DER) by extension.
 */
public class BerInputStream {
    private final InputStream _in;
    private final int _limit;

    /**
     * No byte limit is applied, since Integer.MAX_VALUE goes to every length read.
     */
    public BerInputStream(
            InputStream in) {
        this(in, Integer.MAX_VALUE);
    }

    /**
     * Create a BERInputStream, passing in a limit to the number of bytes to be loaded.
     *
     * @param in    the stream of bytes to be read.
     * @param limit the limit of bytes in the stream.
     */
    public BerInputStream(
            InputStream in,
            int limit) {
        this._in = in;
        this._limit = limit;
    }

    /**
     * Reads object.
     * @return Object read from underlying input stream as ReadableResource.
     * NULL if input stream is at end
     * @throws IOException
     */
    public ReadableResource readObject() throws IOException {
        int tag = _in.read();
        if (tag == -1) {
            return null;
        }

        // turn of looking for "00" while we resolve the tag
        setIndefinite(false);

        // calculate tag number
        int taggedCode = tag;
        tag = Asn1Helper.readTagNumber(_in, tag);

        boolean isConstructed = (taggedCode & 0x20) != 0;

        // calculate length
        int length = Asn1Helper.readLength(_in, _limit);

        // A negative length means indefinite length. It is only legal on constructed encodings, so
        // a primitive one is rejected.
        if (length < 0) // indefinite length method
        {
            if (!isConstructed) {
                throw new IOException("indefinite length primitive encoding encountered");
            }

            IndefiniteLengthInputStream indIn = new IndefiniteLengthInputStream(_in);
            // This reader and any tagged object share indIn, so all reads run on until the
            // end-of-contents marker.
            BerInputStream sp = new BerInputStream(indIn);

            // No 0x40 check on this path: application-class tags fall through to the tag-number
            // switch.
            if ((taggedCode & 0x80) != 0) // tagged object
            {
                return new TaggedObject(taggedCode, tag, indIn);
            }

            switch (tag) {
                case 16: // SEQUENCE
                    return new Asn1Sequence(sp);
                case 17: // SET
                    return new SourceOpener(sp);
                case 4: // OCTET STRING
                    return new StreamOctetString(sp);
                default:
                    throw new IOException("unknown BER object encountered");
            }
        } else {
            DefiniteLengthInputStream defIn = new DefiniteLengthInputStream(_in, length);

            // The application bit is tested before the context bit, so an identifier with both
            // bits set (0xC0) becomes an ExplicitTaggedObject.
            if ((taggedCode & 0x40) != 0) // application specific
            {
                return new ExplicitTaggedObject(isConstructed, tag, defIn.toByteArray());
            }

            if ((taggedCode & 0x80) != 0) // tagged object
            {
                return new TaggedObject(taggedCode, tag, defIn);
            }

            if (isConstructed) {
                switch (tag) {
                    case 16: // SEQUENCE
                        return new DerEncodableAdapter(new BerInputStream(defIn));
                    case 17: // SET
                        return new BerSet(new BerInputStream(defIn));
                    case 4: // OCTET STRING
                        return new StreamOctetString(new BerInputStream(defIn));
                    default:
                        return new UnknownTaggedObject(true, tag, defIn.toByteArray());
                }
            } else {
                switch (tag) {
                    case 4: // OCTET STRING
                        return new StreamContent(defIn);
                    default:
                        return Asn1Helper.createPrimitiveObject(tag, defIn.toByteArray());
                }
            }
        }
    }

    private void setIndefinite(boolean yesno) {
        if (_in instanceof IndefiniteLengthInputStream) {
            ((IndefiniteLengthInputStream) _in).setLookForEndOfContents(yesno);
        }
    }

    /**
     * Reads objects until end of stream and collects what each one decodes to. An empty stream
     * gives an empty set.
     */
    DefaultFileSet readAllObjects()
            throws IOException {
        DefaultFileSet vec = new DefaultFileSet();
        ReadableResource obj;
        while ((obj = this.readObject()) != null) {
            vec.add(obj.getObject());
        }

        return vec;
    }
}
