package com.talnolio.javarebel.idea.plugin.deprecation;

/**
 * Enum of IntelliJ versions that should compile and work correctly with this plugin.
 */
public enum TestedIntelliJVersions {
    /**
     * Constants run from oldest to newest, so ordinal order follows release order. Skipped
     * releases are simply absent.
     */
    IJ_2016_1,
    IJ_2016_2,
    IJ_2016_3,
    IJ_2017_1,
    IJ_2017_2,
    IJ_2017_3,
    IJ_2018_1,
    IJ_2018_2,
    IJ_2018_3,
    IJ_2019_1,
    IJ_2019_2,
    IJ_2019_3,
    IJ_2020_1,
    IJ_2020_2,
    IJ_2020_3,
    IJ_2021_1,
    IJ_2021_2,
    IJ_2022_3,
    IJ_2023_1,
    IJ_2023_3,
    IJ_2024_1,
    IJ_2024_3,
    IJ_2025_2,
    IJ_2025_3
}
