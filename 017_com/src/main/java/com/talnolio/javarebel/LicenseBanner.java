package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class gets data from corresponding License object licensing
 * and based on that generates content of banner. The base lifecycle
 * is:
 *
 * <pre>
 *    License l = ...
 *    List messages = LicenseBanner.create(l).getLines();
 *   
 * </pre>
 */
public abstract class LicenseBanner {
  
  /**
   * The first matching flag wins, so the order of checks decides the banner. Each branch casts to
   * a concrete type and fails with ClassCastException if the license is of another type.
   */
  public static LicenseBanner create(License license) {    
    
    if (license.isLicenseFile()) {
        return new LicenseReporter2((LicenseData2) license);
        
     } else if (license.isMyJRebel()) {
        return new MyJRebelReporter((LocalLicenseInfo) license);

     } else if (license.isLicenseServer1()) {
        return new SeatLicenseBanner((LicenseServerLicense) license);

     } else if (license.isLicenseServer2()) {
        return new LeaseLicenseBanner((FileLicense) license);

     } else if (license.isRemoting()) {
        return new RemoteReporter((RemoteLicenseInfo) license);
        
     } else if (!license.isValid()) {
        return new InvalidLicenseReporter(license);
     } else {
       throw new IllegalStateException("Illegal licensing state!");
     }
  }
  
  /**
   * Implemented by subclasses
   */
  protected abstract void build();
  
  /**
   * Return lines
   * @return banner lines
   */
  public List getLines() {
    // build runs on every call and appends to the same list that is returned.
    build();
    return lines;
  }
  
  /**
   * Add blank line
   */
  protected void addBlank() {
    lines.add("");
  }
  
  /**
   * simple message line
   */
  protected void addLine(String s) {
    lines.add(s);
  }  

  /**
   * Add platform specific notes
   */
  protected void addPlatformNotes(License l) {
    if (l.isScala()) {
      addLine(" for use with Scala classes only ");
    }
    if (l.isMyEclipse()) {
      addLine(" for use with MyEclipse IDE only ");
    }
    if (l.isVaadin()) {
      addLine(" for use with Vaadin framework only ");
    }
  }  
  
  /**
   * license info lines
   */  
  protected void addEntries(License l) {
    // Each entry is preceded by a blank line.
    for (Iterator it = l.getEntries().iterator(); it.hasNext(); ) {
        LicenseMessage entry = (LicenseMessage) it.next();
        addBlank();
        for (Iterator it2 = entry.getLines().iterator(); it2.hasNext(); ) {
            String s = (String) it2.next();
            // Every line gets a leading space, matching the indentation of the other banner lines.
            if (!s.startsWith(" ")) {
                s = " " + s;
            }
            addLine(s);
        }
    }    
  }
  
  private final List lines = new LinkedList();
  
}
