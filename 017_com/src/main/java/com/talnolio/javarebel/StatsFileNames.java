/*
 * Names of the info and usages files and their temp copies, each the value of
 * RebelEnvironment.getSpecificationTitle2() plus a suffix, so a title x gives x.usages and
 * x.usages.tmp.
 */
package com.talnolio.javarebel;

public interface StatsFileNames {
    public static final String infoFile = new StringBuffer().append(RebelEnvironment.getSpecificationTitle2()).append(".info").toString();
    public static final String infoTmpFile = new StringBuffer().append(RebelEnvironment.getSpecificationTitle2()).append(".info.tmp").toString();
    public static final String usagesFile = new StringBuffer().append(RebelEnvironment.getSpecificationTitle2()).append(".usages").toString();
    public static final String usagesTmpFile = new StringBuffer().append(RebelEnvironment.getSpecificationTitle2()).append(".usages.tmp").toString();
}
