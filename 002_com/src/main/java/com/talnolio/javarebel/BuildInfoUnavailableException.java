/*
 * IOException thrown when the IDE answers the first build-info request with 501.
 */
package com.talnolio.javarebel;

import java.io.IOException;

class BuildInfoUnavailableException extends IOException {

  private static final long serialVersionUID = 1L;

}
