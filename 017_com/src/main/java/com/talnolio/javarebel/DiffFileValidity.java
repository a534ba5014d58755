/*
 * Keeps a 14-day evaluation window in preferences. On first use it records the current time as the
 * start, and later runs read that start back and check it. The lazily built singleton does this
 * work in its constructor, either parsing the stored text or creating and storing new text. The
 * static getters return the window bounds as Calendars. The stored text is a serialized map of the
 * start date plus a SHA-1 digest of that date's serialized form, turned into text by
 * ByteStringConverter.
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

public class DiffFileValidity {

  private static DiffFileValidity instance;

  /**
   * Set from the digest comparison when stored data is parsed, and set true when fresh data is
   * created.
   */
  private final boolean valid;
  public final Date validUntil;
  public final Date validFrom;

  public static Calendar getValidFrom() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(getInstance().validFrom);
    return cal;
  }


  public static Calendar getValidUntil() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(getInstance().validUntil);
    return cal;
  }

  private DiffFileValidity() {
    String eval = LicensePreferences.getEvalString();
    // A null or empty stored string counts as first use and takes the creation branch.
    if (eval != null && eval.length() > 0) {
      Object[] arr = parseDiffData(eval);
      valid = (Boolean) arr[0];
      validFrom = (Date) arr[1];
      validUntil = (Date) arr[2];
    } else {
      Object[] arr = createDiffData();
      // The text is stored here, so a later run takes the parse branch and reads the same start
      // date.
      LicensePreferences.setEvalString((String) arr[0]);
      valid = true;
      validFrom = (Date) arr[1];
      validUntil = (Date) arr[2];
    }
  }

  /**
   * Synchronized so that concurrent first calls build and store only one instance.
   */
  private static synchronized DiffFileValidity getInstance() {
    if (instance == null) {
      instance = new DiffFileValidity();
    }
    return instance;
  }

  private static Object[] createDiffData() {
    try {
      HashMap<String, Object> props = new HashMap<String, Object>();

      Calendar calendar = new GregorianCalendar();
      // startDate is the copy that gets hashed and stored; validFrom is a separate copy handed
      // back to the caller.
      Date startDate = (Date) calendar.getTime().clone();
      Date validFrom = (Date) calendar.getTime().clone();
      // Calendar.add carries over the year end, so a start late in the year gives an end early in
      // the next year.
      calendar.add(Calendar.DAY_OF_YEAR, 14);
      Date validUntil = (Date) calendar.getTime().clone();

      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      sha.update(serialize(startDate));
      byte[] digest = sha.digest();

      props.put("start-date", startDate);
      props.put("digest", digest);

      byte[] data = serialize(props);
      String eval = ByteStringConverter.toText(data);

      return new Object[]{eval, validFrom, validUntil,};
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Problem initializing JRebel diff file", e);
    }
  }

  private static Object[] parseDiffData(String eval) {
    try {
      // Both calls run before the stored data is read; InstallationGuid.init only forces that
      // class's static setup.
      InstallationGuid.init();
      PropertyStore.ensureMigrated();

      byte[] data = ByteStringConverter.toBytes(eval);
      Object obj = new ObjectInputStream(new ByteArrayInputStream(data)) {
        // Only HashMap, Date, byte[] and String may be resolved while reading. Any other class in
        // the stream raises InvalidClassException, which ends in an invalid result.
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String name = desc.getName();
          if (!HashMap.class.getName().equals(name)
              && !Date.class.getName().equals(name)
              && !byte[].class.getName().equals(name)
              && !String.class.getName().equals(name)) {
            throw new InvalidClassException(name, "Unexpected class in evaluation data");
          }
          return super.resolveClass(desc);
        }
      }.readObject();
      Map<String, Object> props = (Map<String, Object>) obj;
      Date startDate = (Date) props.get("start-date");
      byte[] digest = (byte[]) props.get("digest");

      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      sha.update(serialize(startDate));
      byte[] calculatedDigest = sha.digest();

      // The window is not stored; it is recomputed from the stored start date, so it always spans
      // the start plus 14 days.
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(startDate);
      Date validFrom = (Date) calendar.getTime().clone();
      calendar.add(Calendar.DAY_OF_YEAR, 14);
      Date validUntil = (Date) calendar.getTime().clone();

      // Validity depends only on whether the stored digest equals the digest recomputed from the
      // stored start date.
      boolean valid = MessageDigest.isEqual(digest, calculatedDigest);

      return new Object[]{valid, validFrom, validUntil,};

    } catch (NoSuchAlgorithmException e) {
      // Any read or digest failure yields valid false and no dates.
      return new Object[]{Boolean.FALSE, null, null,};
    } catch (IOException e) {
      return new Object[]{Boolean.FALSE, null, null,};
    } catch (ClassNotFoundException e) {
      return new Object[]{Boolean.FALSE, null, null,};
    }
  }

  /**
   * Java-serializes one object to bytes; an IOException yields null.
   */
  private static byte[] serialize(Serializable date) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(date);
      out.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}
