/*
 * Turns the running JVM's vendor and name system properties into a short label. Both are
 * lower-cased and matched by substring, vendor first and then name. When no rule matches, the
 * lower-cased VM name is returned, which is empty if the property is unset.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

public class JVMName {

    private static final String OPENJDK = "OpenJDK";
    private static final String HOTSPOT = "Oracle JVM";
    private static final String AZUL_ZULU = "Azul Zulu";
    private static final String AZUL_ZING = "Azul Zing";
    private static final String IBM_J9 = "IBM J9";
    private static final String IBM_CLASSIC = "IBM Classic";
    private static final String SAP = "SAP JVM";
    private static final String APPLE = "Apple JVM";
    private static final String DCEVM = "DCEVM";

    public static String detect() {
        // Locale.ENGLISH keeps lower-casing independent of the default locale, such as Turkish
        // with its dotless i.
        String vendorProp = System.getProperty("java.vm.vendor", "").toLowerCase(Locale.ENGLISH);
        String nameProp = System.getProperty("java.vm.name", "").toLowerCase(Locale.ENGLISH);

        if (vendorProp.contains("oracle") || vendorProp.contains("sun") || vendorProp.contains("jetbrains")) {
            // openjdk is checked before hotspot, so a name containing both gives OpenJDK. Example:
            // vendor "Oracle Corporation" with name "Java HotSpot(TM) 64-Bit Server VM" gives
            // Oracle JVM.
            if (nameProp.contains("openjdk")) {
                return OPENJDK;
            } else if (nameProp.contains("hotspot")) {
                return HOTSPOT;
            } else if (nameProp.contains("dynamic code evolution")) {
                // Dynamic Code Evolution VM (DCEVM)
                return DCEVM;
            }
        } else if (vendorProp.contains("apple")) {
            return APPLE;
        } else if (vendorProp.contains("ibm")) {
            if (nameProp.contains("j9"))
                return IBM_J9;
            else if (nameProp.contains("classic"))
                return IBM_CLASSIC;
        } else if (vendorProp.contains("azul")) {
            if (nameProp.contains("zing")) {
                return AZUL_ZING;
            } else if (nameProp.contains("openjdk")) {
                return AZUL_ZULU;
            }
        } else if (vendorProp.contains("sap")) {
            return SAP;
        }

        return nameProp;
    }

}
