/*
 * Passes each of seven class processors to BoottimeServices.a together with a Vert.x type name.
 * The interface-adding request and response processors and ConnectionBaseCBP use the name-first
 * overload, and the other four use the processor-first one.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.ServletContainerPatcher;

public class VertxPatcher implements ServletContainerPatcher {

  @Override
  public void patch(RebelConfiguration configuration, BoottimeServices services) {
    services.a("io.vertx.core.http.HttpServerRequest", new XrHttpServerRequestCBP());
    services.a("io.vertx.core.http.HttpServerResponse", new XrHttpServerResponseCBP());

    services.a(new HttpServerRequestImplCBP(), "io.vertx.core.http.HttpServerRequest");
    services.a(new HttpServerResponseImplCBP(), "io.vertx.core.http.HttpServerResponse");

    services.a(new VertxHandlerCBP(), "io.vertx.core.Handler");
    services.a(new RoutingContextImplCBP(), "io.vertx.ext.web.RoutingContext");

    services.a("io.vertx.core.net.impl.ConnectionBase", new ConnectionBaseCBP());
  }
}
