/*
 * Annotation type with no members, package-private, kept at default class retention.
 */
package com.talnolio.javarebel;

@interface Marker {}
