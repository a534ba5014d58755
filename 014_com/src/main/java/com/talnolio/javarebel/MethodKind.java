/*
 * Names three method kinds: static, instance and default instance methods.
 */
package com.talnolio.javarebel;

public enum MethodKind {
    STATICMETHOD, INSTANCEMETHOD, DEFAULTINSTANCEMETHOD
}
