/*
 * Static helpers that turn SDK licence info into the source and type labels used in reports,
 * format dates as UTC timestamps with milliseconds, and test strings and lists for blankness.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.reporting.ILicensing;

public class MessageHelper {

  public static String getLicenseSource(ILicensing.SDKLicenseInfo _info){
    // Remoting without any other license source is reported separately
    if(_info.isLicenseSourceRemoting() && _info.isLicenseSourceNone()){
      return "REMOTING";
    }
    // A server licence whose server GUID is "CLS" is labelled ZTLM; other server licences fall
    // through to the raw source code.
    if(_info.isLicenseSourceServer() && isZtlmLicense(_info)){
      return "ZTLM";
    }
    return _info.getLicenseSourceCode();
  }

  public static String getLicenseType(ILicensing.SDKLicenseInfo _info){
    if(_info.isLicenseSourceServer()){
      // The order of checks matters: an evaluation licence from a "CLS" server reports EVALUATION,
      // not HOSTED.
      if (_info.isLicenseServerIsEvaluationLicense()) {
        return "EVALUATION";
      }
      if (isZtlmLicense(_info)) {
        return "HOSTED";
      }
      if ("rebelsuite".equals(_info.getLicenseServerSeatPoolType())) {
        return "REBELSUITE";
      }
      return "MANAGED";
    } else {
      return _info.getLicenseTypeName();
    }
  }

  private static boolean isZtlmLicense(ILicensing.SDKLicenseInfo _info) {
    return "CLS".equals(_info.getLicenseServerGuid());
  }

  /**
   * The input text is read as UTC in the given pattern, then reformatted by getTimestampFor; text
   * that does not parse becomes an unchecked exception naming both the text and the pattern.
   */
  public static String getUTCTimestampFor(String time, String format){
    try {
      SimpleDateFormat origin = new SimpleDateFormat(format, Locale.US);
      origin.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date date = origin.parse(time);
      return getTimestampFor(date);
    }catch (ParseException e){
      throw new RuntimeException(time + " does not conform to the given date format '" + format +"'", e);
    }
  }

  public static String getTimestampFor(Date date){
    // A new SimpleDateFormat is built on each call because that class is not thread-safe.
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
    df.setTimeZone(tz);
    return df.format(date);
  }

  /**
   * A string of only whitespace counts as blank.
   */
  public static boolean isBlank(String str) {
    return ( str == null || str.trim().length() == 0 );
  }

  public static boolean isBlank(List<?> list) {
    return ( list == null || list.isEmpty() );
  }
}
