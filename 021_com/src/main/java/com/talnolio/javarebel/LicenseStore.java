/*
 * Chooses a user license from license files found beside the jar given by
 * RebelUtils.getJavaRebelJar and on the system class path, falling back to a copy cached in the
 * temp directory. Each license carries a serialized attribute map that sets its priority: a
 * "commercial" or "limited" license is returned at once, while an "override" license stops the
 * cache from being used. saveLicense fills the cache only once, and findLicense reads it only when
 * no override license was seen.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LicenseStore {

    public static UserLicense findLicense() {
        UserLicense bestLicense = null;
        // Candidates arrive in read order: the file beside the jar first, then the class path
        // resources.
        List licenses = readLicenses();
        boolean skip = false;
        for (Iterator it = licenses.iterator(); it.hasNext();) {
            UserLicense license = (UserLicense) it.next();
            try {
                // A license whose attribute bytes fail to deserialize is skipped by the empty
                // catch blocks below.
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(license.getLicense()));
                Map licenseAttributes = (Map) ois.readObject();
                ois.close();

                // Boolean.valueOf yields false for a missing or non-"true" string, so absent flags
                // count as off, while "limited" only has to be present.
                boolean enhanced = Boolean.valueOf((String) licenseAttributes.get("commercial")).booleanValue(),
                        free = licenseAttributes.get("limited") != null,
                        override = Boolean.valueOf((String) licenseAttributes.get("override")).booleanValue();

                // Stays set once any override license is seen, which makes the method return
                // without looking at the cache.
                skip |= override;

                if (enhanced) {
                    return license;
                } else if (free) {
                    return license;
                } else if (bestLicense != null && !override) {
                    continue;
                } else {
                    bestLicense = license;
                }
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
            }
        }

        if (skip) {
            return bestLicense;
        }

        // With no override seen, a cached license takes precedence over the best one found.
        UserLicense l = loadCachedLicense();
        if (l != null) {
            return l;
        } else {
            return bestLicense;
        }
    }

    public static void saveLicense(UserLicense license) {
        // The cache is written once and an existing cached license is never replaced.
        UserLicense cached = loadCachedLicense();
        if (cached != null) {
            return;
        }

        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(license.getLicense()));
            Map licenseAttributes = (Map) ois.readObject();
            ois.close();

            boolean override = Boolean.valueOf((String) licenseAttributes.get("override")).booleanValue();
            if (override) {
                // override licenses are not cached
                return;
            }

        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }

        // Reached for non-override licenses and also for ones whose attributes could not be
        // deserialized.
        String tmpDir = System.getProperty("java.io.tmpdir");
        File f = new File(tmpDir, "6ZeEzVhue14Kw.tmp");
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(f));
            oos.writeObject(license);
            oos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Returns null when the cache file is missing or cannot be read back as a UserLicense.
     */
    private static UserLicense loadCachedLicense() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        File f = new File(tmpDir, "6ZeEzVhue14Kw.tmp");
        if (f.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
                return (UserLicense) ois.readObject();
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex) {
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex1) {
                    }
                }
            }
        }
        return null;
    }

    private static List readLicenses() {
        List licenses = new ArrayList();
        File rebelJar = RebelUtils.getJavaRebelJar();
        // The license file is looked up in the jar's own directory.
        File localJrebelLic = new File(rebelJar.getParentFile(), "javarebel.lic");
        if (localJrebelLic.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(localJrebelLic)));
                UserLicense license = (UserLicense) ois.readObject();
                licenses.add(license);
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex) {
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex1) {
                    }
                }
            }
        }
        Enumeration licResources = null;
        try {
            // Every matching resource on the system class path is read, and a failure drops only
            // that one resource.
            licResources = ClassLoader.getSystemResources("javarebel.lic");
        } catch (IOException ex) {
        }

        if (licResources != null) {
            while (licResources.hasMoreElements()) {
                ObjectInputStream ois = null;
                try {
                    URL licURL = (URL) licResources.nextElement();
                    InputStream is = licURL.openStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    ois = new ObjectInputStream(bis);
                    UserLicense license = (UserLicense) ois.readObject();
                    licenses.add(license);
                } catch (IOException ex) {
                } catch (ClassNotFoundException ex) {
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException ex1) {
                        }
                    }
                }
            }
        }
        return licenses;
    }

}
