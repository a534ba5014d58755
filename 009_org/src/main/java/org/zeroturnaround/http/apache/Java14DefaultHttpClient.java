package org.zeroturnaround.http.apache;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The default HTTP client, given the connection manager to use.
 */
@SuppressWarnings("deprecation")
public class Java14DefaultHttpClient extends DefaultHttpClient {

  public Java14DefaultHttpClient() {
    super();
  }

  public Java14DefaultHttpClient(ClientConnectionManager connectionManager) {
    super(connectionManager);
  }
}
