/*
 * Turns XML-RPC request documents into request objects and writes request objects back out as XML,
 * using the Apache XML-RPC parser and writer. Each thread builds a SAX reader bound to a request
 * parser, and an XML handler bound to an XmlRpcWriter, the first time it needs them, and reuses
 * them after that. Every parse and write on that thread goes through the same pair. One fixed
 * configuration applies throughout: UTF-8, the default time zone, and extensions off.
 */
package com.melnodor.sb.xmlrpc;

import org.apache.ws.commons.serialize.XMLWriter;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlRpcRequestProcessor {
    /**
     * Adds access to the whole parameter list; the instances made by getRequest return the list
     * they captured when the document was parsed.
     */
    public static interface XmlRpcRequest extends org.apache.xmlrpc.XmlRpcRequest {
        public List  getParams();
    }

    private XmlRpcRequestProcessor() {}

    /**
     * The parser and the writer both use these settings, and serialize uses this encoding as the
     * charset when it turns an OutputStream into a Writer.
     */
    private static class XmlRpcStreamConfigImpl implements XmlRpcStreamConfig {
        @Override
        public String getEncoding() {
            return "UTF-8";
        }
        @Override
        public TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }
        @Override
        public boolean isEnabledForExtensions() {
            return false;
        }
    }

    /**
     * Every parsed request hands out this one shared instance from getConfig.
     */
    private static class XmlRpcRequestConfigImpl implements XmlRpcRequestConfig {
        @Override
        public TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }
        @Override
        public boolean isEnabledForExtensions() {
            return false;
        }
    }

    private static class ParserInfo {
        final XmlRpcRequestParser parser;
        final XMLReader reader;
        ParserInfo(XmlRpcRequestParser parser, XMLReader reader) {
            this.parser = parser;
            this.reader = reader;
        }
    }

    /**
     * Built the first time each thread calls get(). By then class initialization has assigned
     * streamConfig and typeFactory, so it is fine that they are declared further down. If the SAX
     * reader cannot be created, get() throws an unchecked RuntimeException.
     */
    private static ThreadLocal<ParserInfo> parserInfo = new ThreadLocal<ParserInfo>() {
        @Override
        protected synchronized ParserInfo initialValue() {
            XmlRpcRequestParser parser = new XmlRpcRequestParser(streamConfig, typeFactory);
            XMLReader xr;
            try {
                xr = SAXParsers.newXMLReader();
            } catch (XmlRpcException e) {
                throw new RuntimeException(e);
            }
            try {
                // External entities are switched off so a parsed document cannot pull in outside
                // content. If the reader rejects the first flag, the second is skipped and the
                // reader keeps its defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the reader does not support these features; keep its defaults
            }
            xr.setContentHandler(parser);
            return new ParserInfo(parser, xr);
        }
    };

    public static XmlRpcRequest getRequest(String content) throws XmlRpcException {
        return getRequest(new InputSource(new StringReader(content)));
    }

    public static XmlRpcRequest getRequest(InputStream request) throws XmlRpcException {
        return getRequest(new InputSource(request));
    }

    /**
     * Both other overloads end here. A SAXException that carries an XmlRpcException is unwrapped,
     * so callers see the parser's own error. Any other SAX or I/O failure is wrapped, keeping its
     * message.
     */
    public static XmlRpcRequest getRequest(InputSource in) throws XmlRpcException {
        final ParserInfo info = parserInfo.get();
        try {
            info.reader.parse(in);
        } catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null  &&  ex instanceof XmlRpcException) {
                throw (XmlRpcException) ex;
            }
            throw new XmlRpcException(e.getMessage(), e);
        } catch (IOException e) {
            throw new XmlRpcException(e.getMessage(), e);
        }
        // The params and method name are captured now, so later parses on this thread do not
        // change them.
        final String methodName = info.parser.getMethodName();
        // With no <params> element the list is the immutable empty list, so getParameterCount
        // returns 0 rather than failing.
        final List params = info.parser.getParams() == null ? java.util.Collections.emptyList() : info.parser.getParams(); // <params> is optional
        // Holds only the captured values and the shared requestConfig, so it stays valid after
        // later parses on this thread.
        return new XmlRpcRequest() {
            @Override
            public XmlRpcRequestConfig getConfig() {
                return requestConfig;
            }
            @Override
            public String getMethodName() {
                return methodName;
            }
            @Override
            public int getParameterCount() {
                return params.size();
            }
            @Override
            public Object getParameter(int index) {
                return params.get(index);
            }
            @Override
            public List getParams() {
                return params;
            }
        };
    }

    private static class WriterInfo {
        final XMLWriter handler;
        final XmlRpcWriter writer;
        WriterInfo(XMLWriter handler, XmlRpcWriter writer) {
            this.handler = handler;
            this.writer = writer;
        }   
    }

    /**
     * The handler starts on a BufferOutputStream; serialize points it at the caller's Writer
     * before anything is written.
     */
    private static ThreadLocal<WriterInfo> writerInfo = new ThreadLocal<WriterInfo>() {
        @Override
        protected synchronized WriterInfo initialValue() {
            DefaultXMLWriterFactory writerFactory = new DefaultXMLWriterFactory();
            XMLWriter handler;
            try {
                handler = (XMLWriter) writerFactory.getXmlWriter(streamConfig, new BufferOutputStream());
            } catch (XmlRpcException e) {
                throw new RuntimeException(e);
            }
            XmlRpcWriter writer = new XmlRpcWriter(streamConfig, handler, typeFactory);
            return new WriterInfo(handler, writer);
        }
    };

    /**
     * Wraps the bytes in a buffered writer that uses streamConfig's charset (UTF-8); the Writer
     * overload then passes this wrapper to Util.close.
     */
    public static void serialize(XmlRpcRequest request, OutputStream out) throws XmlRpcException {
        try {
            serialize(request, new BufferedWriter(new OutputStreamWriter(out, streamConfig.getEncoding())));
        } catch (UnsupportedEncodingException e) {
            throw new XmlRpcException(e.getMessage(), e);
        }
    }

    /**
     * Points this thread's handler at out and then writes the method call. out goes to Util.close
     * in the finally block whether writing succeeds or fails, so this call takes ownership of the
     * writer.
     */
    public static void serialize(XmlRpcRequest request, Writer out) throws XmlRpcException {
        final WriterInfo wi = writerInfo.get();
        try {
            wi.handler.setWriter(out);
            wi.writer.write(request);
        } catch (SAXException e) {
            throw new XmlRpcException(e.getMessage(), e);
        } finally {
            Util.close(out);
        }
    }

    private static final XmlRpcStreamConfig streamConfig = new XmlRpcStreamConfigImpl();
    private static final XmlRpcRequestConfig requestConfig = new XmlRpcRequestConfigImpl();
    /**
     * The type factory of a fresh XmlRpcClient maps values to and from XML-RPC types for both the
     * parser and the writer.
     */
    private static final TypeFactory typeFactory = new XmlRpcClient().getTypeFactory();
}
