/*
 * Lists the IntelliJ builds that NeededFor and NeededUntil annotations can name.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

public enum TestedIntelliJVersions {

    IU_14_0_5,
    IC_14_0_5,
    IC_14_1_7,
    IC_2017_2,
    IU_2017_3,
    IU_2018_3

}
