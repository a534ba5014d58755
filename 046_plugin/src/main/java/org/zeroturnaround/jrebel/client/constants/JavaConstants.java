package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;

/**
 * Constants of the Java platform that the IDE client uses.
 */
public interface JavaConstants {

  Charset UTF_8 = Charset.forName("UTF-8");
}
