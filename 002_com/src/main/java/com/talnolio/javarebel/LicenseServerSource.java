/*
 * Gets a license by renewing a lease through LeaseManager, but only when a license URL is
 * configured; otherwise it returns null. The three caught exception kinds never reach the caller.
 * Each is wrapped as a ServerLicenseInfo whose validator is the error, so CompositeLicensingSource
 * accepts it only if checkValidator passes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicenseServerSource implements LicensingSource {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  @Override
  public LicenseInfo getLicense() {
    if (!isConfigured()) return null;

    logger.info("Trying licenseServer licensing");
    try {
      return LicenseInfoFactory.createFromServerData(LeaseManager.getInstance().renewLease());

    } catch (ActivationException lse) {
      return errorToLicense(new LicensingException(lse.getErrorMessage(), lse));
    } catch (LicensingException le) {
      return errorToLicense(le);
    } catch (RuntimeException e) {
      logger.error(new String(Base64Decoder.decode("RXhjZXB0aW9uIG9jY3VycmVkIHdoaWxlIGluaXRpYWxpemluZyBsaWNlbnNlIHNlcnZlciBsaWNlbnNpbmc6IA==")) + describe(e));
      // Logs every nested cause down to the root. describe falls back to the class name when a
      // message is null.
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
        logger.error("Cause: " + describe(cause));
      }

      // Uses the outermost exception's message, which may be null.
      String msg = e.getMessage();
      return errorToLicense(new LicensingException(new LicensingMessage(msg), e));
    }
  }

  private static String describe(Throwable e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }

  public boolean isConfigured() {
    return LicensingConfig.getLicenseUrl() != null;
  }

  private LicenseInfo errorToLicense(LicensingException le) {
    return new ServerLicenseInfo().setValidator(le);
  }

}
