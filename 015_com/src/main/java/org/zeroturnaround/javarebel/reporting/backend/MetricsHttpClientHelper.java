/*
 * Builds an r from timeoutMS. A value named connManager is assembled through t, w and b, then
 * passed to r.a() with a d setting and the string "Apache-HttpClient".
 */
package org.zeroturnaround.javarebel.reporting.backend;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.b;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.d;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.r;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.io.n;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.io.t;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.w;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.k;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.m;

public class MetricsHttpClientHelper {

  public static r defaultClient(int timeoutMS) {
    // timeoutMS is converted once, and that same m value is passed to every timed setting below.
    m seconds = m.d(timeoutMS);

    n connManager = t.a()
      .a(w.a_6()
        .a(seconds)
        .a())
      .a(b.a_4()
        .b(seconds)
        .b((k) seconds)
        .a())
      .a_2();

    return r.a()
      .a(connManager)
      .a(d.a_9().c(seconds).a())
      .a("Apache-HttpClient");

  }
}
