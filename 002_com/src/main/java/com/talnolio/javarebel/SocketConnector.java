/*
 * Opens client sockets for HTTP connections, either over TCP to each resolved address in turn or
 * over a Unix domain socket path, applies socket options, binds the socket to the managed
 * connection and upgrades it to TLS when the scheme has a registered TLS strategy. The shorter
 * connect overloads funnel into the nine-argument one, which picks the path or the address route.
 * The upgrade methods later layer TLS onto a connection that is already open.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ConnectExceptionSupport;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.DnsResolver;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.SchemePortResolver;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.SystemDefaultDnsResolver;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.UnsupportedSchemeException;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.TlsConfig;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.ConnPoolSupport;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.io.DetachedSocketFactory;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.io.HttpClientConnectionOperator;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.io.ManagedHttpClientConnection;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.socket.UnixDomainSocketFactory;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ConnectionClosedException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.URIScheme;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.config.Lookup;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.SocketConfig;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.io.Closer;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.net.NamedEndpoint;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.Args;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.TimeValue;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.Timeout;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import jdk.net.ExtendedSocketOptions;
import jdk.net.Sockets;

public class SocketConnector
implements HttpClientConnectionOperator {
    private static final Logger LOG = LoggerFactory.getLogger(SocketConnector.class);
    /**
     * Evaluated once at class load; true only when the platform supports all three TCP keep-alive
     * tuning options, and otherwise configureSocket sets none of them.
     */
    private static final boolean socketOptionsSupported = Sockets.supportedOptions(Socket.class).containsAll(Arrays.asList(ExtendedSocketOptions.TCP_KEEPIDLE, ExtendedSocketOptions.TCP_KEEPINTERVAL, ExtendedSocketOptions.TCP_KEEPCOUNT));
    /**
     * Without a SOCKS proxy it returns a direct socket; with one it returns a socket routed
     * through that proxy.
     */
    private static final DetachedSocketFactory DEFAULT_SOCKET_FACTORY = proxy -> {
        if (proxy == null) {
            return new Socket();
        }
        return new Socket(proxy);
    };
    private final DetachedSocketFactory socketFactory = DEFAULT_SOCKET_FACTORY;
    private final UnixDomainSocketFactory unixSocketFactory = UnixDomainSocketFactory.getSocketFactory();
    /**
     * Maps a scheme name to a TLS strategy; a scheme with no entry stays plain text.
     */
    private final Lookup<TlsSocketStrategy> tlsSchemeRegistry;
    /**
     * Holds the SchemePortResolver, which gives the port for a host's scheme; null falls back to
     * DefaultSchemePortResolver.INSTANCE.
     */
    private final SchemePortResolver dnsResolver;
    /**
     * Holds the DnsResolver that turns a host name into addresses; null falls back to the system
     * resolver.
     */
    private final DnsResolver portResolver;

    public SocketConnector(SchemePortResolver dnsResolver, DnsResolver portResolver, Lookup<TlsSocketStrategy> tlsSchemeRegistry) {
        // Only the TLS registry is mandatory, and a null one throws here.
        this.tlsSchemeRegistry = Args.notNull(tlsSchemeRegistry, "Socket factory registry");
        this.dnsResolver = dnsResolver != null ? dnsResolver : DefaultSchemePortResolver.INSTANCE;
        this.portResolver = portResolver != null ? portResolver : SystemDefaultDnsResolver.INSTANCE;
    }

    @Override
    public void connect(ManagedHttpClientConnection conn, HttpHost host, InetSocketAddress localAddress, TimeValue connectTimeout, SocketConfig socketConfig, HttpContext context) throws IOException {
        // Converts the TimeValue to a Timeout of the same duration and unit, keeping null as null,
        // and connects with no endpoint details or attachment.
        this.connect(conn, host, null, localAddress, connectTimeout != null ? Timeout.of(connectTimeout.getDuration(), connectTimeout.getTimeUnit()) : null, socketConfig, null, context);
    }

    @Override
    public void connect(ManagedHttpClientConnection conn, HttpHost host, NamedEndpoint endpointDetails, InetSocketAddress localAddress, Timeout connectTimeout, SocketConfig socketConfig, Object attachment, HttpContext context) throws IOException {
        // Passes no Unix socket path, so this overload always takes the TCP route.
        this.connect(conn, host, endpointDetails, null, localAddress, connectTimeout, socketConfig, attachment, context);
    }

    @Override
    public void connect(ManagedHttpClientConnection conn, HttpHost host, NamedEndpoint endpointDetails, Path socketPath, InetSocketAddress localAddress, Timeout connectTimeout, SocketConfig socketConfig, Object attachment, HttpContext context) throws IOException {
        Args.notNull(conn, "Connection");
        Args.notNull(host, "Host");
        Args.notNull(socketConfig, "Socket config");
        Args.notNull(context, "Context");
        // A configured SOCKS address becomes a SOCKS proxy for every TCP socket created below; the
        // Unix path route does not use it.
        SocketAddress socksAddress = socketConfig.getSocksProxyAddress();
        Proxy proxy = socksAddress != null ? new Proxy(Proxy.Type.SOCKS, socksAddress) : null;
        // A socket path takes precedence over the host's address and port entirely.
        if (socketPath != null) {
            this.connectToPath(conn, host, endpointDetails, attachment, socketPath, connectTimeout, socketConfig, context);
            return;
        }
        // A host with a literal address skips DNS and yields one address; otherwise the name may
        // resolve to several. All of them share the scheme's port, e.g. an https host with no port
        // gets 443 from the default resolver.
        List<InetSocketAddress> remoteAddresses = host.getAddress() != null ? Collections.singletonList(new InetSocketAddress(host.getAddress(), this.dnsResolver.resolve(host.getSchemeName(), host))) : this.portResolver.resolve(host.getHostName(), this.dnsResolver.resolve(host.getSchemeName(), host));
        // Tries the addresses in order and returns on the first success; an IOException moves on
        // to the next address unless the failed one was the last.
        for (int i = 0; i < remoteAddresses.size(); ++i) {
            InetSocketAddress address = remoteAddresses.get(i);
            // Marks the final candidate, whose failure is thrown instead of retried.
            boolean last = i == remoteAddresses.size() - 1;
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} connecting {}->{} ({})", new Object[]{host, localAddress, address, connectTimeout});
            }
            Socket socket = this.socketFactory.create(host.getSchemeName(), proxy);
            try {
                if (localAddress != null) {
                    // A local bind must happen before connect, so it comes first.
                    socket.bind(localAddress);
                }
                // Buffer sizes and timeouts are applied before connecting; true also writes the
                // TCP flags and keep-alive tuning.
                SocketConnector.configureSocket(socket, socketConfig, true);
                // The socket is bound to the connection before connect and again after it
                // succeeds, so the connection holds the socket for the whole attempt.
                conn.bind(socket);
                // A null, zero or negative timeout becomes 0, which Socket.connect treats as no
                // time limit.
                socket.connect(address, TimeValue.isPositive(connectTimeout) ? connectTimeout.toMillisecondsIntBound() : 0);
                conn.bind(socket);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} {} connected {}->{}", new Object[]{ConnPoolSupport.getId(conn), host, conn.getLocalAddress(), conn.getRemoteAddress()});
                }
                // A scheme with a registered strategy is upgraded to TLS right after the TCP
                // connect, on the same socket.
                TlsSocketStrategy tlsSocketStrategy = this.tlsSchemeRegistry != null ? this.tlsSchemeRegistry.lookup(host.getSchemeName()) : null;
                if (tlsSocketStrategy != null) {
                    // Endpoint details, when given, supply the TLS host name and port instead of
                    // the target host.
                    NamedEndpoint endpoint = endpointDetails != null ? endpointDetails : host;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{} {} upgrading to TLS", ConnPoolSupport.getId(conn), endpoint);
                    }
                    // Only a TlsConfig attachment sets the handshake timeout; any other attachment
                    // falls back to TlsConfig.DEFAULT here but is still passed to the strategy.
                    TlsConfig tlsConfig = attachment instanceof TlsConfig ? (TlsConfig)attachment : TlsConfig.DEFAULT;
                    // Saves the read timeout set by configureSocket so the handshake timeout
                    // applies only during the upgrade and is restored right after.
                    int soTimeout = socket.getSoTimeout();
                    // The handshake timeout wins; without one the connect timeout bounds the
                    // handshake, and with neither the socket keeps its current read timeout.
                    Timeout socketTimeout = tlsConfig.getHandshakeTimeout() != null ? tlsConfig.getHandshakeTimeout() : connectTimeout;
                    if (socketTimeout != null) {
                        socket.setSoTimeout(socketTimeout.toMillisecondsIntBound());
                    }
                    SSLSocket sslSocket = tlsSocketStrategy.upgrade(socket, endpoint.getHostName(), endpoint.getPort(), attachment, context);
                    socket.setSoTimeout(soTimeout);
                    // Binds the TLS socket together with the plain socket underneath it.
                    conn.bind(sslSocket, socket);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{} {} upgraded to TLS", ConnPoolSupport.getId(conn), endpoint);
                    }
                }
                return;
            }
            catch (RuntimeException ex) {
                Closer.closeQuietly(socket);
                throw ex;
            }
            catch (IOException ex) {
                Closer.closeQuietly(socket);
                if (last) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("{} connection to {} failed ({}); terminating operation", new Object[]{host, address, ex.getClass()});
                    }
                    // Only the last address's failure is thrown, passed through
                    // ConnectExceptionSupport.enhance with the host; earlier failures are only
                    // logged at debug level.
                    throw ConnectExceptionSupport.enhance(ex, host);
                }
                if (!LOG.isDebugEnabled()) continue;
                LOG.debug("{} connection to {} failed ({}); retrying connection to the next address", new Object[]{host, address, ex.getClass()});
                continue;
            }
        }
    }

    /**
     * Connects over a Unix domain socket at socketPath in a single attempt, then applies the same
     * TLS upgrade as the TCP route, chosen by the host's scheme.
     */
    private void connectToPath(ManagedHttpClientConnection conn, HttpHost host, NamedEndpoint endpointDetails, Object attachment, Path socketPath, Timeout connectTimeout, SocketConfig socketConfig, HttpContext context) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} connecting to {} ({})", new Object[]{host, socketPath, connectTimeout});
        }
        Socket socket = this.unixSocketFactory.createSocket();
        try {
            conn.bind(socket);
            Socket connectedSocket = this.unixSocketFactory.connectSocket(socket, socketPath, connectTimeout);
            // False leaves the TCP-only settings (reuse address, no delay, keep-alive and its
            // tuning) unset on the domain socket.
            SocketConnector.configureSocket(connectedSocket, socketConfig, false);
            conn.bind(connectedSocket);
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} {} connected to {}", new Object[]{ConnPoolSupport.getId(conn), host, socketPath});
            }
            TlsSocketStrategy tlsSocketStrategy = this.tlsSchemeRegistry != null ? this.tlsSchemeRegistry.lookup(host.getSchemeName()) : null;
            if (tlsSocketStrategy != null) {
                NamedEndpoint endpoint = endpointDetails != null ? endpointDetails : host;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} {} upgrading to TLS", ConnPoolSupport.getId(conn), endpoint);
                }
                TlsConfig tlsConfig = attachment instanceof TlsConfig ? (TlsConfig)attachment : TlsConfig.DEFAULT;
                // Keeps the configured read timeout so it can be restored once the handshake,
                // which may use a different timeout, is over.
                int soTimeout = connectedSocket.getSoTimeout();
                Timeout socketTimeout = tlsConfig.getHandshakeTimeout() != null ? tlsConfig.getHandshakeTimeout() : connectTimeout;
                if (socketTimeout != null) {
                    connectedSocket.setSoTimeout(socketTimeout.toMillisecondsIntBound());
                }
                SSLSocket sslSocket = tlsSocketStrategy.upgrade(connectedSocket, endpoint.getHostName(), endpoint.getPort(), attachment, context);
                connectedSocket.setSoTimeout(soTimeout);
                conn.bind(sslSocket, connectedSocket);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} {} upgraded to TLS", ConnPoolSupport.getId(conn), endpoint);
                }
            }
        }
        catch (RuntimeException ex) {
            Closer.closeQuietly(socket);
            throw ex;
        }
        catch (IOException ex) {
            Closer.closeQuietly(socket);
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} connection to {} failed ({}); terminating operation", new Object[]{host, socketPath, ex.getClass()});
            }
            // There is no retry here; the IOException is rethrown as it is, unlike the enhanced
            // exception on the TCP route.
            throw ex;
        }
    }

    /**
     * Applies SocketConfig values and keeps the socket's own default wherever the config holds an
     * unset value: a null timeout, a buffer size of zero or less, or a negative linger. The flag
     * decides whether the TCP flags and keep-alive tuning are written.
     */
    private static void configureSocket(Socket socket, SocketConfig socketConfig, boolean preserveDefaults) throws IOException {
        Timeout soTimeout = socketConfig.getSoTimeout();
        if (soTimeout != null) {
            socket.setSoTimeout(soTimeout.toMillisecondsIntBound());
        }
        if (socketConfig.getRcvBufSize() > 0) {
            socket.setReceiveBufferSize(socketConfig.getRcvBufSize());
        }
        if (socketConfig.getSndBufSize() > 0) {
            socket.setSendBufferSize(socketConfig.getSndBufSize());
        }
        // A linger of 3 seconds turns SO_LINGER on with 3; a negative value leaves SO_LINGER as it
        // is.
        int linger = socketConfig.getSoLinger().toSecondsIntBound();
        if (linger >= 0) {
            socket.setSoLinger(true, linger);
        }
        if (preserveDefaults) {
            socket.setReuseAddress(socketConfig.isSoReuseAddress());
            socket.setTcpNoDelay(socketConfig.isTcpNoDelay());
            socket.setKeepAlive(socketConfig.isSoKeepAlive());
            // Keep-alive tuning is written only when all three extended options are supported, and
            // each one only when its configured value is positive.
            if (socketOptionsSupported) {
                if (socketConfig.getTcpKeepIdle() > 0) {
                    Sockets.setOption(socket, ExtendedSocketOptions.TCP_KEEPIDLE, socketConfig.getTcpKeepIdle());
                }
                if (socketConfig.getTcpKeepInterval() > 0) {
                    Sockets.setOption(socket, ExtendedSocketOptions.TCP_KEEPINTERVAL, socketConfig.getTcpKeepInterval());
                }
                if (socketConfig.getTcpKeepCount() > 0) {
                    Sockets.setOption(socket, ExtendedSocketOptions.TCP_KEEPCOUNT, socketConfig.getTcpKeepCount());
                }
            }
        }
    }

    @Override
    public void upgrade(ManagedHttpClientConnection conn, HttpHost host, HttpContext context) throws IOException {
        // Upgrades with no endpoint details or attachment, so the host supplies the TLS name and
        // port.
        this.upgrade(conn, host, null, null, context);
    }

    @Override
    public void upgrade(ManagedHttpClientConnection conn, HttpHost host, NamedEndpoint endpoint, Object attachment, HttpContext context) throws IOException {
        // Works on the connection's current socket; a null socket means the connection is closed,
        // so it fails with ConnectionClosedException.
        Socket socket = conn.getSocket();
        if (socket == null) {
            throw new ConnectionClosedException("Connection is closed");
        }
        // A plain http host is looked up under the https scheme, so an open HTTP connection can be
        // upgraded with the https strategy; any other scheme is looked up as it is.
        String scheme = URIScheme.HTTP.same(host.getSchemeName()) ? URIScheme.HTTPS.id : host.getSchemeName();
        TlsSocketStrategy tlsSocketStrategy = this.tlsSchemeRegistry != null ? this.tlsSchemeRegistry.lookup(scheme) : null;
        if (tlsSocketStrategy != null) {
            NamedEndpoint endpointDetails = endpoint != null ? endpoint : host;
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} upgrading to TLS {}:{}", new Object[]{ConnPoolSupport.getId(conn), endpointDetails.getHostName(), endpointDetails.getPort()});
            }
            SSLSocket sslSocket = tlsSocketStrategy.upgrade(socket, endpointDetails.getHostName(), endpointDetails.getPort(), attachment, context);
            conn.bind(sslSocket, socket);
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} upgraded to TLS {}:{}", new Object[]{ConnPoolSupport.getId(conn), endpointDetails.getHostName(), endpointDetails.getPort()});
            }
            return;
        }
        // A scheme without a TLS strategy fails here rather than leaving the connection plain.
        throw new UnsupportedSchemeException(scheme + " protocol is not supported");
    }
}
