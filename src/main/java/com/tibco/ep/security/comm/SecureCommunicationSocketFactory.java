package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory given to JNDI (by class name, {@code java.naming.ldap.factory.socket}) for
 * ldaps connections. JNDI makes it through the static {@link #getDefault()}, so the profile of
 * each server is registered beforehand with {@link #setSSLSocketFactory}; sockets to a host and
 * port use the factory registered for it, and an unconnected socket (JNDI makes one when a connect
 * timeout is set) the one that the calling thread registered last.
 */
public class SecureCommunicationSocketFactory extends SSLSocketFactory
{
    private static final Map<String, SSLSocketFactory> FACTORIES = new ConcurrentHashMap<>();
    private static final ThreadLocal<SSLSocketFactory> REGISTERED = new ThreadLocal<>();
    private static volatile SSLSocketFactory last;

    /**
     * Registers the TLS settings for a server.
     *
     * @param url                             the server URL (host and port are used)
     * @param config                          the client profile
     * @param endpointIdentificationAlgorithm e.g. "LDAPS"
     * @throws SecurityRuntimeException if the profile's stores cannot be read
     */
    public static void setSSLSocketFactory(String url, SecureCommunicationClientConfig config,
                                           String endpointIdentificationAlgorithm)
    {
        if (config == null)
        {
            throw new SecurityRuntimeException(SecurityMessageBundle.SECURE_COMM_NO_CLIENT_PROFILE);
        }
        SSLSocketFactory f = SecureCommunicationContextFactory.createSocketFactory(config, endpointIdentificationAlgorithm);
        FACTORIES.put(key(url), f);
        REGISTERED.set(f);
        last = f;
    }

    private static String key(String url)
    {
        URI u = URI.create(url);
        return key(u.getHost(), u.getPort() == -1 && "ldaps".equalsIgnoreCase(u.getScheme()) ? 636 : u.getPort());
    }

    private static String key(String host, int port)
    {
        return (host == null ? "" : host.toLowerCase()) + ":" + port;
    }

    /** @return a factory (JNDI calls this by reflection) */
    public static SocketFactory getDefault()
    {
        return new SecureCommunicationSocketFactory();
    }

    private SSLSocketFactory factory(String host, int port)
    {
        SSLSocketFactory f = FACTORIES.get(key(host, port));
        if (f == null)
        {
            f = last;
        }
        if (f == null)
        {
            throw new SecurityRuntimeException(SecurityMessageBundle.SECURE_COMM_NO_CLIENT_PROFILE);
        }
        return f;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return last == null ? new String[0] : last.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return last == null ? new String[0] : last.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        SSLSocketFactory f = REGISTERED.get();
        return (f == null ? factory(null, -1) : f).createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return factory(host, port).createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return factory(host, port).createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return factory(host, port).createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return factory(host.getHostName(), port).createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        return factory(address.getHostName(), port).createSocket(address, port, localAddress, localPort);
    }
}
