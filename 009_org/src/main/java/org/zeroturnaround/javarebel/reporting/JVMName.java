package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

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

    /**
     * Detect the name of the JVM used based on the system properties available at runtime.
     *
     * @return the name of the JVM. For the known JVM names see JVM constants in this class. For unknown JVM names,
     * this method returns the lowercased value of&nbsp;<tt>java.vm.name</tt> system property.
     */
    public static String detect() {
        // Missing properties default to "" so lowercasing never hits null. Locale.ENGLISH keeps
        // the result independent of the default locale, which under a Turkish locale would turn
        // "I" into a dotless i.
        String vmVendor = System.getProperty("java.vm.vendor", "").toLowerCase(Locale.ENGLISH);
        String vmName = System.getProperty("java.vm.name", "").toLowerCase(Locale.ENGLISH);
        // The vendor is matched first and the VM name second. An Oracle or Sun VM whose name
        // matches none of the three checks falls through to the raw lowercased name.
        if (vmVendor.contains("oracle") || vmVendor.contains("sun")) {
            // OpenJDK is tested before HotSpot, so a name containing both is reported as OpenJDK.
            if (vmName.contains("openjdk")) {
                return OPENJDK;
            }
            if (vmName.contains("hotspot")) {
                return HOTSPOT;
            }
            if (vmName.contains("jrockit")) {
                return JROCKIT;
            }
        } else if (vmVendor.contains("apple")) {
            return APPLE;
        } else if (vmVendor.contains("bea")) {
            // A "bea" vendor maps to JRockit whatever the VM name is.
            return JROCKIT;
        } else if (vmVendor.contains("ibm")) {
            if (vmName.contains("j9")) {
                return IBM_J9;
            }
            if (vmName.contains("classic")) {
                return IBM_CLASSIC;
            }
        } else if (vmVendor.contains("azul")) {
            if (vmName.contains("zing")) {
                return AZUL_ZING;
            }
            if (vmName.contains("openjdk")) {
                return AZUL_ZULU;
            }
        } else if (vmVendor.contains("sap")) {
            return SAP;
        }
        // This can be "" when java.vm.name is unset.
        return vmName; // fallback option
    }
}
