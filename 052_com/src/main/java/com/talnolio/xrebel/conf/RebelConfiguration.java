package com.talnolio.xrebel.conf;

/**
 * The request-interception configuration that the container patchers are given (the Vert.x patcher
 * reads nothing from it).
 */
public class RebelConfiguration {
}
