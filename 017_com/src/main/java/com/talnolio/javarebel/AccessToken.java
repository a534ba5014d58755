/*
 * Empty type whose only use here is selecting WebInfFileFilter's package-level constructor.
 */
package com.talnolio.javarebel;

class AccessToken {}
