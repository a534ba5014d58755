/*
 * Request interface: post JSON, or post with no body, to a path, getting a String reply.
 */
package com.talnolio.liverebel.common.remote;

public interface RemoteService {
  String postJson(String path, String json);

  String post(String path);
}
