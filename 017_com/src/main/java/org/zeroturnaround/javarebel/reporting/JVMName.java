package org.zeroturnaround.javarebel.reporting;


import java.util.Locale;

/**
 *
 *
 * List of known JVMs:
 *
 * Oracle:
 * java.vm.name: OpenJDK 64-Bit Server VM
 * java.vm.vendor: Oracle Corporation
 *
 * java.vm.name: Java HotSpot(TM) 64-Bit Server VM
 * java.vm.vendor: Oracle Corporation
 *
 * JRockit:
 * java.vm.name: JRockit(R) (64-Bit) Server VM
 * java.vm.vendor: Oracle Corporation
 *
 * Apple:
 * java.vm.name: Java HotSpot(TM) 64-Bit Server VM
 * java.vm.vendor: Apple Inc.
 *
 * IBM:
 * java.vm.name: IBM J9 VM
 * java.vm.vendor: IBM Corporation
 *
 * java.vm.name: Classic VM
 * java.vm.vendor: IBM Corporation
 *
 * Azul:
 * java.vm.name: OpenJDK 64-Bit Server VM Zing_Edition
 * java.vm.vendor: Azul Systems, Inc.
 *
 * java.vm.name: OpenJDK 64-Bit Server VM
 * java.vm.vendor: Azul Systems, Inc.
 *
 * SAP
 * detected by java.vm.vendor
 *
 */
public class JVMName {
  private static final String OPENJDK = "OpenJDK";
  private static final String HOTSPOT = "Oracle JVM";
  private static final String JROCKIT = "JRockit";
  private static final String AZUL_ZULU = "Azul Zulu";
  private static final String AZUL_ZING = "Azul Zing";
  private static final String IBM_J9 = "IBM J9";
  private static final String IBM_CLASSIC = "IBM Classic";
  private static final String SAP = "SAP JVM";
  private static final String APPLE = "Apple JVM";

  public static String detect() {
    // Missing properties default to an empty string, so no null reaches the checks. Locale.ENGLISH
    // keeps lowercasing independent of the default locale; in Turkish, "I" would not become "i".
    String vendor = System.getProperty("java.vm.vendor", "").toLowerCase(Locale.ENGLISH);
    String name = System.getProperty("java.vm.name", "").toLowerCase(Locale.ENGLISH);

    // An Oracle or Sun vendor whose name matches none of these three falls through to the raw
    // name. The other vendor branches are not tried.
    if (vendor.contains("oracle") || vendor.contains("sun")) {
      if (name.contains("openjdk")) {
        return OPENJDK;
      } else if (name.contains("hotspot")) {
        return HOTSPOT;
      } else if (name.contains("jrockit")) {
        return JROCKIT;
      }
    } else if (vendor.contains("apple")) {
      return APPLE;
    } else if (vendor.contains("bea")) {
      return JROCKIT;
    } else if (vendor.contains("ibm")) {
      if (name.contains("j9")) {
        return IBM_J9;
      } else if (name.contains("classic")) {
        return IBM_CLASSIC;
      }
    } else if (vendor.contains("azul")) {
      // Zing is tested before openjdk because, per the list above, the Zing VM name also contains
      // "OpenJDK".
      if (name.contains("zing")) {
        return AZUL_ZING;
      } else if (name.contains("openjdk")) {
        return AZUL_ZULU;
      }
    } else if (vendor.contains("sap")) {
      return SAP;
    }

    // Unknown VMs report the lowercased java.vm.name, which may be empty.
    return name;
	}
}
