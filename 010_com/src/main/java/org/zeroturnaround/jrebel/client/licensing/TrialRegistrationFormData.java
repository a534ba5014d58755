/*
 * Holds a trial registration form and renders it as a URL query string. toString URL-encodes each
 * field as UTF-8, adds fixed referer and output-format parameters, and appends the host IP and OS
 * name that EnvironmentUtil returns at call time.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;

public class TrialRegistrationFormData {

  private final String firstName;

  private final String lastName;

  private final String email;

  private final String phone;

  private final String company;

  private final String installationGuid;

  public TrialRegistrationFormData(
      String firstName, String lastName, String email, String phone, String company, String installationGuid
  ) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  private static String tourl(String value) {
    // Null stays null, and StringBuilder then appends the text "null" for that parameter.
    if (value == null) {
      return null;
    }
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      // If the charset is not supported, the value is sent unencoded.
      return value;
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // The result starts with "?", so it can be appended directly after an address that has no
    // query of its own.
    result.append("?referer_url=IDE");
    result.append("&email=").append(tourl(email));
    result.append("&first_name=").append(tourl(firstName));
    result.append("&last_name=").append(tourl(lastName));
    result.append("&phone=").append(tourl(phone));
    result.append("&organization=").append(tourl(company));
    result.append("&output_format=json");

    result.append("&client_ip=").append(tourl(EnvironmentUtil.getHostIP()));
    result.append("&client_os=").append(tourl(EnvironmentUtil.getOsName()));

    result.append("&guid=").append(tourl(installationGuid));
    return result.toString();
  }

  public String getEmail() {
    return email;
  }

}
