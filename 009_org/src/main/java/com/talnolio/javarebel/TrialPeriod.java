/*
 * Keeps a fixed evaluation window persisted as an encoded string in LicenseStore. The lazily
 * created singleton either parses the stored string or, when none is stored, starts a new window
 * at the current time, stores its encoded form and treats it as valid. The encoded form is chunked
 * Base64 text of a serialized HashMap that holds the start date and the SHA-1 digest of that
 * date's serialized bytes. The end date is never stored: it is derived as the start plus 14 days.
 * Parsing recomputes the digest from the stored start date and compares it with the stored one to
 * decide validity.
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public final class TrialPeriod {

  /**
   * Assigned only inside the synchronized getInstance.
   */
  private static TrialPeriod instance;

  /**
   * Returns a new Calendar on each call, so callers cannot change the shared dates. If the stored
   * data could not be parsed, the dates are null and setTime throws NullPointerException.
   */
  public static Calendar getEvaluationStartCalendar() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(TrialPeriod.getInstance().startDate);
    return calendar;
  }

  public static Calendar getEvaluationEndCalendar() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(TrialPeriod.getInstance().endDate);
    return calendar;
  }

  private final boolean valid;

  private Date startDate;

  private Date endDate;

  private static boolean isCurrentlyValid() {
    return TrialPeriod.getInstance().valid;
  }

  /**
   * Runs on first access to the instance. When nothing is stored, or an empty string is stored,
   * new data is created and written to LicenseStore.
   */
  private TrialPeriod() {
    String evalString = LicenseStore.getEvalString();
    if (evalString != null && evalString.length() > 0) {
      // decode and check digest
      Object[] data = parseTrialData(evalString);

      // valid is false when the digests differ or decoding failed; in the failure case both dates
      // are null.
      this.valid = ((Boolean) data[0]).booleanValue();
      this.startDate = (Date) data[1];
      this.endDate = (Date) data[2];
    } else {
      // create new eval string and store it
      Object[] data = createTrialData();
      LicenseStore.setEvalString((String) data[0]);
      this.startDate = (Date) data[1];
      this.endDate = (Date) data[2];
      this.valid = true;
    }
  }

  private boolean isValid() {
    return valid;
  }

  /**
   * Synchronized so that concurrent first calls build, and possibly persist, only one instance.
   */
  private synchronized static TrialPeriod getInstance() {
    if (instance == null) {
      instance = new TrialPeriod();
    }

    return instance;
  }

  /**
   * Returns an array of the encoded string, the start date and the end date, in that order, as the
   * constructor expects.
   */
  private static Object[] createTrialData() {
    try {
      Map<String, Object> diffMap = new HashMap<String, Object>();
      GregorianCalendar gc = new GregorianCalendar();
      // Two clones of the same instant: startDate is digested and stored, and realStartDate is
      // returned.
      Date startDate = (Date) gc.getTime().clone();
      Date realStartDate = (Date) gc.getTime().clone();

      gc.add(Calendar.DAY_OF_YEAR, 14);
      Date endDate = (Date) gc.getTime().clone();
      MessageDigest digester = MessageDigest.getInstance("SHA-1");
      // The digest covers only the serialized start date, so parseTrialData can recompute it from
      // the stored map.
      digester.update(serialize((Serializable) startDate));

      byte[] digest = digester.digest();
      diffMap.put("start-date", startDate);
      diffMap.put("digest", digest);

      byte[] diffByteArray = serialize((Serializable) diffMap);

      return new Object[] {
          StringUtils.newStringIso8859_1(Base64.encodeBase64Chunked(diffByteArray)),
          realStartDate, endDate
      };
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Problem initializing JRebel diff file", e);
    }
  }

  @SuppressWarnings("unchecked")
  private static Object[] parseTrialData(String encodedData) {
    try {
      byte[] decodedData = Base64.decodeBase64(encodedData);
      // The stream resolves only HashMap, Date and byte[]. Any other class raises
      // InvalidClassException, an IOException, which ends in the invalid result.
      ObjectInputStream ois = createTrialDataInputStream(decodedData);
      Object objectData = ois.readObject();
      Map<String, Object> diffMap = (Map<String, Object>) objectData;
      Date startDate = (Date) diffMap.get("start-date");
      byte[] storedDigest = (byte[]) diffMap.get("digest");

      MessageDigest digester;
      digester = MessageDigest.getInstance("SHA-1");
      digester.update(serialize((Serializable) startDate));

      byte[] createdDigest = digester.digest();
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(startDate);
      Date realStartDate = (Date) gc.getTime().clone();

      // 336 hours is 14 × 24, matching the 14 days added when the data is created.
      gc.add(Calendar.HOUR, 336);
      Date endDate = (Date) gc.getTime().clone();

      // The first element is TRUE only when the recomputed digest equals the stored one.
      return new Object[] {
          Boolean.valueOf(MessageDigest.isEqual(storedDigest, createdDigest)),
          realStartDate, endDate
      };
    } catch (NoSuchAlgorithmException e) {
      // Any decoding failure yields FALSE with null dates.
      return new Object[] {Boolean.FALSE, null, null};
    } catch (IOException e) {
      return new Object[] {Boolean.FALSE, null, null};
    } catch (ClassNotFoundException e) {
      return new Object[] {Boolean.FALSE, null, null};
    }
  }

  private static ObjectInputStream createTrialDataInputStream(byte[] data) throws IOException {
    return new ObjectInputStream(new ByteArrayInputStream(data)) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!HashMap.class.getName().equals(name)
            && !Date.class.getName().equals(name)
            && !byte[].class.getName().equals(name)) {
          throw new InvalidClassException(name, "Unexpected class in evaluation data");
        }
        return super.resolveClass(desc);
      }
    };
  }

  /**
   * Java-serializes one value into bytes; an IOException yields null.
   */
  private static byte[] serialize(Serializable value) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(value);
      oos.flush();
      return bos.toByteArray();
    } catch (IOException e) {
      // ignore
    }

    return null;
  }
}
