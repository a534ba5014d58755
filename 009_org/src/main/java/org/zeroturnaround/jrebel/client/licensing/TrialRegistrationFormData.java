/*
 * Holds the personal details typed into a trial registration form and turns them into a request,
 * either as a URL query string (toString) or as a JSON object (toJson). Both carry the same keys,
 * adding the OS name, JVM version and vendor from system properties and the core and IDE details
 * from the client settings, all read at call time. preFilled starts a form from the cached OS
 * user's names and a fresh GUID. getRegisteredVia and isDataValidForRegistration report on the
 * data without changing it.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.zeroturnaround.common.OsUser;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class TrialRegistrationFormData {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TrialRegistrationFormData.class);

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;

  /**
   * Unlike the form fields these two are mutable; registeredVia stays null until setRegisteredVia
   * is called.
   */
  private String installationGuid;
  private String registeredVia;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String installationGuid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.installationGuid = installationGuid;
  }

  /**
   * Null OS names become "", so the name fields are never null here; with email and company left
   * empty, a pre-filled instance fails isDataValidForRegistration.
   */
  public static TrialRegistrationFormData preFilled() {
    OsUser user = OsUser.getCached();
    return new TrialRegistrationFormData(
      user.getFirstName() != null ? user.getFirstName() : "",
      user.getLastName() != null ? user.getLastName() : "",
      "", // cannot guess
      "", // cannot guess
      "", // cannot guess
      new JRebelLicensingCLI().getGuid()
    );
  }

  /**
   * Form-encodes one value in UTF-8, e.g. "a b&c" becomes "a+b%26c"; null is returned as null
   * rather than as "".
   */
  private static String toUrl(String value) {
    if (value == null) {
      return null;
    }

    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // fall back to the unencoded value
      log.error("Failed to encode {}", value, ex);
      return value;
    }
  }

  @Override
  public String toString() {
    // Starts with "?" so the result can be appended straight to a base URL; a null field reaches
    // append as null and is written as the text "null".
    StringBuilder result = new StringBuilder();
    result.append("?referer_url=IDE");
    result.append("&email=").append(toUrl(email));
    result.append("&first_name=").append(toUrl(firstName));
    result.append("&last_name=").append(toUrl(lastName));
    result.append("&phone=").append(toUrl(phone));
    result.append("&organization=").append(toUrl(company));
    result.append("&output_format=json");
    // client_os and os.name below both carry the os.name system property.
    result.append("&client_os=").append(toUrl(System.getProperty("os.name")));
    result.append("&guid=").append(toUrl(installationGuid));

    // Settings are fetched on every call, so the IDE and core versions reflect the current client
    // state.
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    result.append("&jrebel-version=").append(toUrl(settings.getCoreVersion()));
    result.append("&ide=").append(toUrl(settings.getIdeName()));
    result.append("&ide-product=").append(toUrl(settings.getIdeProduct()));
    result.append("&ide-version=").append(toUrl(settings.getIdeVersion()));

    result.append("&jvm.version=").append(toUrl(System.getProperty("java.version")));
    result.append("&jvm.vendor=").append(toUrl(System.getProperty("java.vendor")));
    result.append("&os.name=").append(toUrl(System.getProperty("os.name")));

    return result.toString();
  }

  /**
   * The same fields as toString, unencoded, for a JSON request body.
   */
  public JSONObject toJson() {
    // Unlike toString, values are not URL-encoded, and org.json drops a key whose value is put as
    // null instead of writing "null".
    JSONObject result = new JSONObject();
    result.put("referer_url", "IDE");
    result.put("email", email);
    result.put("first_name", firstName);
    result.put("last_name", lastName);
    result.put("phone", phone);
    result.put("organization", company);
    result.put("output_format", "json");
    result.put("client_os", System.getProperty("os.name"));
    result.put("guid", installationGuid);

    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    result.put("jrebel-version", settings.getCoreVersion());
    result.put("ide", settings.getIdeName());
    result.put("ide-product", settings.getIdeProduct());
    result.put("ide-version", settings.getIdeVersion());

    result.put("jvm.version", System.getProperty("java.version"));
    result.put("jvm.vendor", System.getProperty("java.vendor"));
    result.put("os.name", System.getProperty("os.name"));
    return result;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getCompany() {
    return company;
  }

  public void setGuid(String guid) {
    this.installationGuid = guid;
  }

  public void setRegisteredVia(String value) {
    this.registeredVia = value;
  }

  /**
   * An explicit value wins; otherwise the two optimizer checks are tried in order and the first
   * one found decides, giving null when neither is present.
   */
  public @Nullable String getRegisteredVia() {
    if (registeredVia != null) {
      return registeredVia;
    }

    if (OptimizerUtil.getEclipseOptimizerVersion() != null) {
      return "optimizer";
    }

    if (OptimizerUtil.getIntellijOptimizerVersion() != null) {
      return "optimizer-for-intellij";
    }

    return null;
  }

  /**
   * Phone is optional; isNotEmpty rejects only null and "", so a whitespace-only value such as " "
   * still passes.
   */
  public boolean isDataValidForRegistration() {
    return StringUtils.isNotEmpty(firstName)
      && StringUtils.isNotEmpty(lastName)
      && StringUtils.isNotEmpty(email)
      && StringUtils.isNotEmpty(company);
  }

}
