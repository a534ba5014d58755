/*
 * Tracks a 14-day evaluation period, held in a singleton that is created on first use. With stored
 * eval data from LicenseStore, it decodes a serialized map holding the start date and a SHA-1
 * digest. The state is valid only when the digest recomputed from that start date matches the
 * stored one. With no stored data, it creates a fresh record starting now and saves it. The end
 * date is computed as start plus 14 days, not stored. Deserialization accepts only HashMap, Date
 * and byte arrays.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class TrialState {
    /**
     * Guarded by the synchronized getInstance, so only one TrialState is built even when the first
     * calls arrive concurrently.
     */
    private static TrialState instance;
    private final boolean valid;

    public final Date startDate;
    public final Date endDate;

    public static boolean isValid() {
        return TrialState.getInstance().hasValidFlag();
    }

    public static Calendar getStartCalendar() {
        // Returns a new Calendar on each call, so a caller can modify it without touching the
        // stored date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TrialState.getInstance().startDate);
        return calendar;
    }

    public static Calendar getEndCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TrialState.getInstance().endDate);
        return calendar;
    }

    private TrialState() {
        final String evalData = LicenseStore.getEvalData();
        // An empty string counts as no data, the same as null, and leads to a fresh state.
        if (evalData != null && evalData.length() > 0) {
            final Object[] evalResult = restoreState(evalData);
            // The result array is positional: [0] is the validity Boolean, [1] the start Date and
            // [2] the end Date.
            this.valid = ((Boolean) evalResult[0]).booleanValue();
            this.startDate = (Date) evalResult[1];
            this.endDate = (Date) evalResult[2];
        } else {
            final Object[] evalResult = createFreshState();
            // Here [0] is the encoded string to persist rather than a flag. A freshly created
            // state is valid by construction.
            LicenseStore.setEvalData((String) evalResult[0]);
            this.startDate = (Date) evalResult[1];
            this.endDate = (Date) evalResult[2];
            this.valid = true;
        }
    }

    private boolean hasValidFlag() {
        return valid;
    }

    private static synchronized TrialState getInstance() {
        if (instance == null)
            instance = new TrialState();
        return instance;
    }

    private static Object[] createFreshState() {
        try {
            HashMap o = new HashMap();

            Calendar c = new GregorianCalendar();
            // startDate goes into the stored map and its digest. startDate2 is a separate object,
            // returned to the constructor.
            Date startDate = (Date) c.getTime().clone();
            Date startDate2 = (Date) c.getTime().clone();
            // Example: a start on the 1st of a month gives an end on the 15th at the same time of
            // day. Calendar rolls into the next month or year as needed.
            c.add(Calendar.DAY_OF_YEAR, 14);
            Date endDate = (Date) c.getTime().clone();

            // The digest covers only the serialized start date, so restoreState can verify it by
            // recomputing the digest the same way.
            MessageDigest m = MessageDigest.getInstance("SHA-1");
            m.update(serialize(startDate));
            byte[] s = m.digest();

            o.put("start-date", startDate);
            o.put("digest", s);

            byte[] packedData = serialize(o);
            // TextCodec turns the binary map into the String form that LicenseStore.setEvalData
            // accepts.
            String encodedData = TextCodec.encode(packedData);
            return new Object[]{encodedData, startDate2, endDate};
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm that every Java platform is required to provide, so this path
            // is not expected in practice.
            throw new RuntimeException("Problem initializing JRebel diff file", e);
        }
    }

    private static Object[] restoreState(final String evalData) {
        try {
            InstallationGuid.ensureInstallIdentity();
            PreferencesStore.migrate();
            byte[] packedData = TextCodec.decode(evalData);
            ObjectInputStream is = openEvalDataStream(packedData);
            Map o = (Map) is.readObject();

            Date startDate = (Date) o.get("start-date");
            byte[] s = (byte[]) o.get("digest");

            MessageDigest m = MessageDigest.getInstance("SHA-1");
            m.update(serialize(startDate));
            byte[] digest = m.digest();

            Calendar c = new GregorianCalendar();
            c.setTime(startDate);
            Date startDate2 = (Date) c.getTime().clone();
            c.add(Calendar.DAY_OF_YEAR, 14);
            Date endDate = (Date) c.getTime().clone();

            // MessageDigest.isEqual compares the stored digest with the recomputed one. A mismatch
            // yields FALSE, while the dates derived from the stored start are still returned.
            return new Object[]{MessageDigest.isEqual(s, digest) ? Boolean.TRUE : Boolean.FALSE, startDate2, endDate};
        } catch (NoSuchAlgorithmException e) {
            // Any failure to deserialize, resolve a class or obtain the digest gives an invalid
            // state with null dates.
            return new Object[]{Boolean.FALSE, null, null};
        } catch (IOException e) {
            return new Object[]{Boolean.FALSE, null, null};
        } catch (ClassNotFoundException e) {
            return new Object[]{Boolean.FALSE, null, null};
        }
    }


    /**
     * Resolves only HashMap, Date and byte array ("[B") classes and refuses proxy classes. Any
     * other type named in the stored data causes an InvalidClassException instead of being
     * instantiated.
     */
    private static ObjectInputStream openEvalDataStream(byte[] data) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!"java.util.HashMap".equals(name) && !"java.util.Date".equals(name) && !"[B".equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in eval data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in eval data");
            }
        };
    }

    /**
     * Returns null on IOException. With in-memory streams and the Date or HashMap inputs used
     * here, that path is not expected.
     */
    private static byte[] serialize(Serializable o) {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(o);
            os.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
