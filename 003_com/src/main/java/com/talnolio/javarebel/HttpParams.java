/*
 * Exposes HTTP socket and connection settings as typed getters over the inherited parameter store.
 * Each getter names a fixed key and passes its own default to getIntParameter or
 * getBooleanParameter, and the class holds no state of its own.
 */
package com.talnolio.javarebel;

public class HttpParams extends ParameterStore
{

    public HttpParams()
    {
    }

    public int getSocketTimeout()
    {
        return getIntParameter("http.socket.timeout", 0);
    }

    public boolean isTcpNoDelay()
    {
        return getBooleanParameter("http.tcp.nodelay", true);
    }

    public int getSocketSendBufferSize()
    {
        return getIntParameter("http.socket.sendbuffer", -1);
    }

    public int getSocketReceiveBufferSize()
    {
        return getIntParameter("http.socket.receivebuffer", -1);
    }

    public int getSocketLinger()
    {
        return getIntParameter("http.socket.linger", -1);
    }

    public int getConnectionTimeout()
    {
        return getIntParameter("http.connection.timeout", 0);
    }

    public boolean isStaleCheckEnabled()
    {
        return getBooleanParameter("http.connection.stalecheck", true);
    }
}
