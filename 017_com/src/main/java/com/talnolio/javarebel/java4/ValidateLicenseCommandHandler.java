/*
 * Handles the -validate-license command: it turns the second argument into a source object, checks
 * it, and reports the outcome on standard output as SUCCESS or as ERROR: followed by a message,
 * turning any Exception into such a line.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.EA;
import com.talnolio.javarebel.GI;
import com.talnolio.javarebel.GQ;
import com.talnolio.javarebel.Hk;
import com.talnolio.javarebel.Ho;
import com.talnolio.javarebel.Hu;
import com.talnolio.javarebel.Hv;

/**
 * -validate-license command handler.
 */
public class ValidateLicenseCommandHandler {

  private static final String ERROR = "ERROR: ";
  private static final String SUCCESS = "SUCCESS";

  public ValidateLicenseCommandHandler() {
  }

  public static void validateLicense(String[] args) {
    // The type is read from index 1, so fewer than two entries print the usage error and stop
    // before any source is created.
    if (args.length < 2) {
      System.out.print(ERROR + "Invalid arguments with -validate-license. Provide type (one of 'license-file', 'myjrebel', 'license-server') as second argument.");
      return;
    }
    try {
      // An unknown type makes selectLicenseSource throw IllegalArgumentException, and the catch
      // below reports it as ERROR: plus that message.
      Hu licenseSource = selectLicenseSource(args[1]);
      if (licenseSource instanceof Hk) {
        Hk licenseServer = (Hk)licenseSource;
        licenseServer.a_2();
        System.out.println(SUCCESS);
      } else {
        GI license = GQ.a(licenseSource);
        // A null result from GQ.a is raised as an exception so it leaves through the same ERROR:
        // path as other failures.
        if (license == null) {
          throw new IllegalArgumentException("Not a valid license!");
        }
        if (license.a_3()) {
          System.out.print(SUCCESS);
        } else {
          System.out.print(ERROR + license.a_4());
        }
      }
    } catch (Exception e) {
      System.out.print(ERROR + e.getMessage());
    }
  }

  /**
   * Matching is exact and case-sensitive, and equals is called on the literal, so a null type
   * reaches the final exception.
   */
  private static Hu selectLicenseSource(String type) {
    if ("license-file".equals(type)) {
      return new Hv(EA.k_2());
    } else if ("myjrebel".equals(type)) {
      return new Ho();
    } else if ("license-server".equals(type)) {
      return new Hk();
    } else {
      throw new IllegalArgumentException("Invalid license type. Must be one of: 'license-file', 'myjrebel', 'license-server'");
    }
  }

}
