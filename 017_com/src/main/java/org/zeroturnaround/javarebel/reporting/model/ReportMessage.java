package org.zeroturnaround.javarebel.reporting.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;

/**
 * A {@code ReportMessage} has a dynamically built set of properties (none are required) that are exposed via the
 * {@link #getProperties()} method. Each concrete extension of the abstract {@code ReportMessage} class must provide
 * implementation of the {@link #loadValues()} method in order to provide values for the properties (i.e., to assemble the
 * message {@code ValueCollection}). The {@code ValueCollection} is loaded once and then cached.
 */
public abstract class ReportMessage {
  private final MessageType type;

  /**
   * Message properties are calculated once and then cached (lazy load).
   */
  private volatile ValueCollection valueCollection;

  protected final Licensing.SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  /**
   * Constructor.
   *
   * @param type
   *   the type of the message.
   * @param info
   *   the license information.
   * @param userMetadata
   *   The product user's metadata (e.g., the IDE user name).
   * @param jRebelMetadata
   *   The properties of JRebel specific to the IDE environment.
   */
  protected ReportMessage(MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    this.info = info;
    this.type = type;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }

  public UserMetadata getUserMetadata() {
    return userMetadata;
  }

  public JRebelMetadata getjRebelMetadata() {
    return jRebelMetadata;
  }

  /**
   * @return the type of this message.
   */
  public final MessageType getType() {
    return type;
  }

  /**
   * @return the globally unique identifier.
   */
  public String getId() {
    return info.getGuid();
  }

  /**
   * Load the values that make up the properties of this message.
   */
  protected abstract ValueCollection loadValues();

  /**
   * @return the license information this message was created with.
   */
  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  /**
   * Load the message properties (or assemble the {@code valueCollection}, which is lazy-loaded once).
   *
   * @return a {@code valueCollection}
   */
  private ValueCollection getLoadedValues() {
    // loadValues must not return null: the callers read its values field directly. Once set, the
    // same collection backs both getProperties and getIdentifyProperties.
    if (valueCollection == null) {
      valueCollection = loadValues();
    }
    return valueCollection;
  }


  /**
   * All message properties are simple 'key-value' pairs.
   *
   * @return a unmodifiable set of message properties (i.e. statistics).
   */
  public final Map getProperties() {
    // This is a read-only view over the cached map, not a copy.
    return Collections.unmodifiableMap(getLoadedValues().values);
  }

  /**
   * Identifying properties are all message properties except the track-only ones.
   *
   * @return a unmodifiable set of message identifying properties (i.e. user info).
   */
  public final Map getIdentifyProperties() {
    ValueCollection vc = getLoadedValues();
    // Copying into a new LinkedHashMap keeps the insertion order, and the removal below leaves the
    // cached values untouched.
    Map props = new LinkedHashMap();

    // All props
    props.putAll(vc.values);

    // Remove track props
    props.keySet().removeAll(vc.trackOnlyProps);

    // No modifications plzzz
    return Collections.unmodifiableMap(props);
  }

  /**
   * @return the formatted timestamp for the current date (e.g., 2013-12-02T07:01:06.884Z).
   */
  public String getTimestamp() {
    return getTimestampFor(new Date());
  }

  /**
   * Return a timestamp for the specific UTC (Universal Coordinated Time formerly known as GMT) date and time.
   *
   * @param timestamp
   *   the moment in time, in UTC, for which the {@code timestamp} is calculated.
   * @param format
   *   the {@code format} of the given {@code timestamp}.
   * @return the formatted timestamp for the given moment.
   */
  public String getUTCTimestampFor(String timestamp, String format) {
    try {
      // Locale.US keeps month and day names independent of the default locale. With UTC set, a
      // pattern without a zone field is read as UTC.
      SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // parse matches from the start of the text, so trailing characters after a full match are
      // ignored.
      return getTimestampFor(sdf.parse(timestamp));
    }
    catch (ParseException e) {
      // Parse failures become unchecked, carrying both the text and the pattern.
      throw new RuntimeException(timestamp + " does not conform to the given date format '" + format + "'", e);
    }
  }

  /**
   * @return the message type and its properties.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(getType().getName());
    sb.append(" ").append(getType()).append("\n");

    for (Map.Entry entry : (Set<Map.Entry>) getProperties().entrySet()) {
      sb.append(" ").append((String) entry.getKey()).append('=').append(entry.getValue()).append("\n");
    }

    return sb.toString();
  }

  public boolean isEval() {
    return info.getLicenseType() == 129;
  }

  //******************************************************************

  /**
   * Checks if a string that is being passed is empty.
   *
   * @param str
   *   the string that is being checked for emptiness.
   * @return true if the string is null or its trimmed length is zero.
   */
  public static boolean isBlank(String str) {
    // Whitespace-only counts as blank, so "  " and null both give true.
    return (str == null) || (str.trim().length() == 0);
  }

  /**
   * Checks if a list that is being passed is empty.
   *
   * @param strings
   *   the list that is being checked for emptiness.
   * @return true if {@code strings} is null or it is empty.
   */
  public static boolean isBlank(List strings) {
    return (strings == null) || (strings.isEmpty());
  }

  /**
   * @param date
   *   the moment in time for which the {@code timestamp} is returned.
   * @return the formatted timestamp for the {@code date}.
   */
  private static String getTimestampFor(Date date){
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe. For
    // example, new Date(0) formats as 1970-01-01T00:00:00.000Z.
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // the letter 'Z' is used to specify the 0-offset timezone
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    sdf.setTimeZone(tz);
    return sdf.format(date);
  }

  private static String getJvmBitness() {
    // Not every JVM sets this property; when it is absent the value is "unknown".
    String ret = System.getProperty("sun.arch.data.model");
    return ret == null ? "unknown" : ret;
  }

  public static ValueCollection systemPropertyValues() {
    // The order of the adds fixes the property order. Missing system properties are added as null
    // values. native-agent is true whenever rebel.native.image is set, whatever its value.
    return new ValueCollection()
      .add("jvm.version", System.getProperty("java.version"))
      .add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
      .add("jvm.vendor", System.getProperty("java.vendor"))
      .add("jvm.name", JVMName.detect())
      .add("jvm.version.runtime", System.getProperty("java.runtime.version"))
      .add("os.name", System.getProperty("os.name"))
      .add("os.arch", System.getProperty("os.arch"))
      .add("jvm.bitness", getJvmBitness())
      .add("native-agent", System.getProperty("rebel.native.image") != null);
  }

  /**
   * An ordered collection of message properties. Properties added as track-only are left out of the identifying
   * properties of a message.
   */
  public static class ValueCollection {

    /**
     * Keeps insertion order. Re-adding a key replaces its value but keeps its original position.
     */
    private final Map values = new LinkedHashMap();
    private final Set trackOnlyProps = new HashSet();

    /**
     * Add property.
     *
     * @param key
     *   the property name.
     * @param value
     *   the property value.
     */
    public ValueCollection add(String key, Object value) {
      // Null values are stored. A plain add does not clear an earlier track-only mark on the same
      // key.
      values.put(key, value);
      return this;
    }

    /**
     * Add non-{@code null} property.
     *
     * @param key
     *   the property name.
     * @param value
     *   the property value.
     */
    public ValueCollection addIfNotNull(String key, Object value) {
      if (value != null) {
        values.put(key, value);
      }
      return this;
    }

    /**
     * Add a non-identifying property.
     *
     * @param key
     *   the property name.
     * @param value
     *   the property value.
     */
    public ValueCollection addTrackOnly(String key, Object value) {
      add(key, value);
      // If the key was already added with add, it becomes track-only too.
      trackOnlyProps.add(key);
      return this;
    }

    public static ValueCollection merge(ValueCollection[] vcs) {
      // Later collections overwrite earlier values for the same key. Track-only marks are unioned,
      // so a key marked in any input stays track-only. An empty array gives an empty collection.
      ValueCollection vc = new ValueCollection();
      for (ValueCollection temp : vcs) {
        vc.values.putAll(temp.values);
        vc.trackOnlyProps.addAll(temp.trackOnlyProps);
      }
      return vc;
    }
  }
}
