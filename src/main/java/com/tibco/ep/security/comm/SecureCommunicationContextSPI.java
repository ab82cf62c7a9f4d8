/*
 * Supplies the engine behind a TLS context. The constructor builds and initializes a delegate JVM
 * context from the profile's stores once. Every factory, socket and engine handed out afterwards
 * is adjusted with the SSLParameters computed by parameters(), whose protocol and cipher suite
 * lists come from select(). The server flag decides client mode and client authentication, and
 * engineInit refuses any later re-initialization.
 */
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS context of a secure communication profile: the JVM's TLS implementation with the
 * profile's key and trust stores, and every engine and socket it makes restricted to the
 * profile's protocols and cipher suites (and, on the server side, asking for a client
 * certificate when the profile requires one).
 */
class SecureCommunicationContextSPI extends SSLContextSpi
{
    /**
     * Generic protocol name for SSLContext.getInstance; the versions actually allowed come from
     * the profile through select.
     */
    private static final String PROTOCOL = "TLS";

    private final SecureCommunicationConfig config;
    private final boolean server;
    /**
     * Initialized once in the constructor and shared by every factory and engine of this context.
     */
    private final SSLContext delegate;

    /**
     * @param config the profile
     * @param server true for the server side
     * @throws SecurityRuntimeException if a store cannot be read
     */
    SecureCommunicationContextSPI(SecureCommunicationConfig config, boolean server)
    {
        this.config = config;
        this.server = server;
        try
        {
            delegate = SSLContext.getInstance(PROTOCOL);
            // Null key or trust manager arrays make SSLContext.init fall back to the default ones,
            // which is how a profile without a key or trust store works.
            delegate.init(keyManagers(config), trustManagers(config), new SecureRandom());
        }
        catch (GeneralSecurityException | IOException e)
        {
            // Store, algorithm and password failures are wrapped with the profile name, so the
            // caller sees one unchecked exception.
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_CONTEXT_ERROR,
                config.getName(), e.getMessage()), e);
        }
    }

    /**
     * Reports the delegate's provider; getProtocol reports the fixed protocol name.
     */
    Provider getProvider()
    {
        return delegate.getProvider();
    }

    String getProtocol()
    {
        return PROTOCOL;
    }

    private static KeyStore load(String path, String type, String password) throws GeneralSecurityException, IOException
    {
        KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = Files.newInputStream(Paths.get(path)))
        {
            // Passwords go through decryptIfNeeded, so clear and enciphered values both work; a
            // null password loads the store without checking its integrity.
            ks.load(in, password == null ? null : MasterSecretManager.getInstance().decryptIfNeeded(password).toCharArray());
        }
        return ks;
    }

    private static KeyManager[] keyManagers(SecureCommunicationConfig c) throws GeneralSecurityException, IOException
    {
        if (c.getKeyStore() == null)
        {
            return null;
        }
        KeyStore ks = load(c.getKeyStore(), c.getKeyStoreType(), c.getKeyStorePassword());
        // The key entry password falls back to the store password when the profile gives none.
        String keyPassword = c.getKeyPassword() != null ? c.getKeyPassword() : c.getKeyStorePassword();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // With neither password set, an empty char array is passed rather than null.
        kmf.init(ks, keyPassword == null ? new char[0]
            : MasterSecretManager.getInstance().decryptIfNeeded(keyPassword).toCharArray());
        return kmf.getKeyManagers();
    }

    private static TrustManager[] trustManagers(SecureCommunicationConfig c) throws GeneralSecurityException, IOException
    {
        if (c.getTrustStore() == null)
        {
            return null;
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store password is used only to load the store; trust managers need no key
        // password.
        tmf.init(load(c.getTrustStore(), c.getTrustStoreType(), c.getTrustStorePassword()));
        return tmf.getTrustManagers();
    }

    /** @return the profile's TLS parameters, on top of the defaults */
    SSLParameters parameters(String endpointIdentificationAlgorithm)
    {
        SSLParameters p = delegate.getDefaultSSLParameters();
        // The supported lists bound what an included entry may name; the defaults are used only
        // when the profile includes nothing.
        SSLParameters supported = delegate.getSupportedSSLParameters();
        p.setCipherSuites(select(config.getIncludedCipherSuites(), p.getCipherSuites(), supported.getCipherSuites(),
            config.getExcludedCipherSuitePatterns()));
        p.setProtocols(select(config.getIncludedProtocols(), p.getProtocols(), supported.getProtocols(),
            config.getExcludedProtocolPatterns()));
        // A server side always asks for a client certificate: it needs one when the profile
        // requires it, and otherwise wants one, which still accepts a client without a
        // certificate. A client side sets neither.
        if (server && config.isRequireClientAuthentication())
        {
            p.setNeedClientAuth(true);
        }
        else if (server)
        {
            p.setWantClientAuth(true);
        }
        // Null turns host name checking off; an algorithm such as HTTPS makes the handshake match
        // the peer certificate to the host.
        p.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
        return p;
    }

    /**
     * Explicit includes keep their own order but drop names the delegate does not support; without
     * includes, the defaults are the starting list. Each exclusion pattern then removes every
     * entry it matches as a whole (String.matches). Example: included {A, B, X}, with X
     * unsupported and the pattern B.*, gives {A}. The result may be empty.
     */
    private static String[] select(String[] included, String[] defaults, String[] supported, String[] excludedPatterns)
    {
        List<String> result = new ArrayList<>();
        if (included != null)
        {
            List<String> s = Arrays.asList(supported);
            for (String i : included)
            {
                if (s.contains(i))
                {
                    result.add(i);
                }
            }
        }
        else
        {
            result.addAll(Arrays.asList(defaults));
        }
        if (excludedPatterns != null)
        {
            for (String pattern : excludedPatterns)
            {
                result.removeIf(x -> x.matches(pattern));
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException
    {
        // The delegate is fully set up in the constructor, so a later SSLContext.init on the
        // wrapping context fails instead of replacing the stores.
        throw new KeyManagementException(SecurityMessageBundle.SECURE_COMM_CONTEXT_INITIALIZED);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory()
    {
        // The standard no-argument factory does no host name check.
        return engineGetSocketFactory(null);
    }

    /**
     * @param endpointIdentificationAlgorithm "HTTPS", "LDAPS" or null for no host name check
     * @return a socket factory whose sockets use the profile's parameters
     */
    SSLSocketFactory engineGetSocketFactory(String endpointIdentificationAlgorithm)
    {
        SSLSocketFactory f = delegate.getSocketFactory();
        // The parameters are computed once per factory, and the same object is applied to every
        // socket it makes.
        SSLParameters p = parameters(endpointIdentificationAlgorithm);
        return new SSLSocketFactory()
        {
            // Every socket the factory makes, including unconnected ones, gets the profile's
            // protocols, suites and client authentication settings before the caller can use it.
            private Socket configure(Socket s)
            {
                ((SSLSocket) s).setSSLParameters(p);
                return s;
            }

            @Override
            public String[] getDefaultCipherSuites()
            {
                // Reports the profile's selection rather than the delegate's defaults, so callers
                // see the suites actually offered.
                return p.getCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites()
            {
                // The supported suites are the delegate's full list, not filtered by the profile.
                return f.getSupportedCipherSuites();
            }

            @Override
            public Socket createSocket() throws IOException
            {
                // An unconnected socket is configured too, so a later connect still uses the
                // profile.
                return configure(f.createSocket());
            }

            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
            {
                return configure(f.createSocket(s, host, port, autoClose));
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException
            {
                return configure(f.createSocket(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
            {
                return configure(f.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException
            {
                return configure(f.createSocket(host, port));
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException
            {
                return configure(f.createSocket(address, port, localAddress, localPort));
            }
        };
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory()
    {
        SSLServerSocketFactory f = delegate.getServerSocketFactory();
        // Server sockets never check the client's host name, hence null.
        SSLParameters p = parameters(null);
        return new SSLServerSocketFactory()
        {
            // The parameters are set on the listening socket, and SSLServerSocket applies them to
            // the connections it accepts.
            private java.net.ServerSocket configure(java.net.ServerSocket s)
            {
                ((SSLServerSocket) s).setSSLParameters(p);
                return s;
            }

            @Override
            public String[] getDefaultCipherSuites()
            {
                return p.getCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites()
            {
                return f.getSupportedCipherSuites();
            }

            @Override
            public java.net.ServerSocket createServerSocket() throws IOException
            {
                return configure(f.createServerSocket());
            }

            @Override
            public java.net.ServerSocket createServerSocket(int port) throws IOException
            {
                return configure(f.createServerSocket(port));
            }

            @Override
            public java.net.ServerSocket createServerSocket(int port, int backlog) throws IOException
            {
                return configure(f.createServerSocket(port, backlog));
            }

            @Override
            public java.net.ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress)
                throws IOException
            {
                return configure(f.createServerSocket(port, backlog, ifAddress));
            }
        };
    }

    @Override
    protected SSLEngine engineCreateSSLEngine()
    {
        SSLEngine e = delegate.createSSLEngine();
        // Client mode is the inverse of the server flag, so engines of a client profile start the
        // handshake.
        e.setUseClientMode(!server);
        // Without a peer host no endpoint identification is possible, so this engine never checks
        // host names.
        e.setSSLParameters(parameters(null));
        return e;
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port)
    {
        SSLEngine e = delegate.createSSLEngine(host, port);
        e.setUseClientMode(!server);
        // Host name checking uses the HTTPS rules, and only for a client context whose profile
        // requires it; server engines and other profiles pass null.
        e.setSSLParameters(parameters(!server && config instanceof SecureCommunicationClientConfig
            && ((SecureCommunicationClientConfig) config).isRequireServerHostnameVerification() ? "HTTPS" : null));
        return e;
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext()
    {
        return delegate.getServerSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext()
    {
        return delegate.getClientSessionContext();
    }
}
