/*
 * One command served by the agent's HTTP handler, which writes its result into the response.
 */
package com.talnolio.javarebel;

public interface RemoteCommand {

    void handle(HttpRequest request, HttpResponse response) throws Exception;
}
