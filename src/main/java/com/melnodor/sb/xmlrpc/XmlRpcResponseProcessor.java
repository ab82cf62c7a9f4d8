/*
 * Parses XML-RPC response documents into response objects, writes responses out as either a result
 * or a fault, and builds fault-only responses from a StreamBaseException. Parsing and writing use
 * per-thread reader/parser and handler/writer pairs from the Apache XML-RPC library, built the
 * first time each thread needs them. All of them share one UTF-8 configuration with gzip,
 * extensions and exceptions turned off. A parsed response does not copy its data; it reads
 * straight from its thread's parser, so it always reflects the most recent parse on that thread.
 */
package com.melnodor.sb.xmlrpc;

import org.apache.ws.commons.serialize.XMLWriter;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import com.melnodor.sb.StreamBaseException;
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
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlRpcResponseProcessor {
    /**
     * Two kinds of object implement this. Parse results forward every call to the thread's parser,
     * and createErrorResponse returns a fixed fault whose setters throw.
     */
    public static interface XmlRpcResponse {
        public void setResult(final Object result);
        public void setResult(final Object[] results);
        public Object getResult() throws XmlRpcException;
        public int getErrorCode();
        public String getErrorMessage();
        public boolean isSuccess();
    }

    private XmlRpcResponseProcessor() {}

    /**
     * The parser and the writer both require this request-style config type, and here it serves as
     * the response settings. Its encoding is also the charset serialize uses for byte streams.
     */
    private static class XmlRpcStreamRequestConfigImpl implements XmlRpcStreamRequestConfig {
        @Override
        public boolean isGzipCompressing() {
            return false;
        }
        @Override
        public boolean isGzipRequesting() {
            return false;
        }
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
        @Override
        public boolean isEnabledForExceptions() {
            return false;
        }
    }

    private static class ParserInfo {
        final XmlRpcResponseParser parser;
        final XMLReader reader;
        ParserInfo(XmlRpcResponseParser parser, XMLReader reader) {
            this.parser = parser;
            this.reader = reader;
        }
    }

    /**
     * Built on each thread's first get(), after class initialization, so responseConfig and
     * typeFactory, declared below, are already set. If the SAX reader cannot be made, get() throws
     * a RuntimeException.
     */
    private static ThreadLocal<ParserInfo> parserInfo = new ThreadLocal<ParserInfo>() {
        @Override
        protected synchronized ParserInfo initialValue() {
            XmlRpcResponseParser parser = new XmlRpcResponseParser(responseConfig, typeFactory);
            XMLReader xr;
            try {
                xr = SAXParsers.newXMLReader();
            } catch (XmlRpcException e) {
                throw new RuntimeException(e);
            }
            try {
                // With external entities disabled, the document cannot pull in outside content. If
                // the first flag is rejected, the second is never tried.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the reader does not support these features; keep its defaults
            }
            xr.setContentHandler(parser);
            return new ParserInfo(parser, xr);
        }
    };

    public static XmlRpcResponse getResponse(String request) throws XmlRpcException {
        return getResponse(new InputSource(new StringReader(request)));
    }

    public static XmlRpcResponse getResponse(InputStream request) throws XmlRpcException {
        return getResponse(new InputSource(request));
    }

    /**
     * Parses into this thread's shared parser. An XmlRpcException carried inside a SAXException is
     * rethrown as it is; other SAX and I/O errors are wrapped with their message.
     */
    public static XmlRpcResponse getResponse(InputSource in) throws XmlRpcException {
        final ParserInfo pi = parserInfo.get();
        try {
            pi.reader.parse(in);
        } catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null  &&  ex instanceof XmlRpcException) {
                throw (XmlRpcException) ex;
            }
            throw new XmlRpcException(e.getMessage(), e);
        } catch (IOException e) {
            throw new XmlRpcException(e.getMessage(), e);
        }
        // Each method reads or writes pi.parser at the moment it is called. After another
        // getResponse on the same thread, an earlier response reports the new document's result
        // and error fields, so read what you need before parsing again.
        return new XmlRpcResponse() {
            @Override
            public int getErrorCode() {
                return pi.parser.getErrorCode();
            }
            @Override
            public String getErrorMessage() {
                return pi.parser.getErrorMessage();
            }
            @Override
            public Object getResult() throws XmlRpcException {
                return pi.parser.getResult();
            }
            @Override
            public boolean isSuccess() {
                return pi.parser.isSuccess();
            }
            // Both setters store the value into the shared parser, so every response object this
            // thread's getResponse has returned will see it.
            @Override
            public void setResult(final Object[] result) {
                pi.parser.setResult(result);
            }
            @Override
            public void setResult(final Object result) {
                pi.parser.setResult(result);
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
     * The handler starts on a BufferOutputStream; serialize redirects it to the real Writer on
     * each call.
     */
    private static ThreadLocal<WriterInfo> writerInfo = new ThreadLocal<WriterInfo>() {
        @Override
        protected synchronized WriterInfo initialValue() {
            DefaultXMLWriterFactory writerFactory = new DefaultXMLWriterFactory();
            XMLWriter handler;
            try {
                handler = (XMLWriter) writerFactory.getXmlWriter(responseConfig, new BufferOutputStream());
            } catch (XmlRpcException e) {
                throw new RuntimeException(e);
            }
            XmlRpcWriter writer = new XmlRpcWriter(responseConfig, handler, typeFactory);
            return new WriterInfo(handler, writer);
        }
    };

    /**
     * Wraps the bytes in a buffered writer using responseConfig's charset, then hands it to the
     * Writer overload, which passes it to Util.close.
     */
    public static void serialize(XmlRpcResponse response, OutputStream out) throws XmlRpcException {
        try {
            serialize(response, new BufferedWriter(new OutputStreamWriter(out, responseConfig.getEncoding())));
        } catch (UnsupportedEncodingException e) {
            throw new XmlRpcException(e.getMessage(), e);
        }
    }

    /**
     * Chooses what to write from the error fields alone, not from isSuccess. A code of 0 with a
     * message that Util.isEmpty accepts writes getResult() as a normal response. Code 5, or code 0
     * with the message "bad", writes a fault carrying that code and message. out goes to
     * Util.close in the finally block in every case.
     */
    public static void serialize(XmlRpcResponse response, Writer out) throws XmlRpcException {
        final WriterInfo wi = writerInfo.get();
        try {
            wi.handler.setWriter(out);
            if (Util.isEmpty(response.getErrorMessage())  &&  response.getErrorCode() == 0) {
                wi.writer.write(responseConfig, response.getResult());
            } else {
                wi.writer.write(responseConfig, response.getErrorCode(), response.getErrorMessage());
            }
        } catch (SAXException e) {
            throw new XmlRpcException(e.getMessage(), e);
        } finally {
            Util.close(out);
        }
    }

    /**
     * A single instance shared by both thread locals and by both serialize paths.
     */
    private static final XmlRpcStreamRequestConfig responseConfig = new XmlRpcStreamRequestConfigImpl();

    /**
     * The type factory of a new XmlRpcClient decides how values map to XML-RPC types, both when
     * parsing and when writing.
     */
    private static final TypeFactory typeFactory = new XmlRpcClient().getTypeFactory();

    /**
     * Builds a fault-only response. The code is fixed when the response is made, the message comes
     * from calling exception.asXmlString() each time it is read, the result is null and isSuccess
     * is false. It holds no parser state, so later parses do not change it, and both setters throw
     * IllegalStateException. When passed to serialize, a nonzero errorCode always takes the fault
     * branch.
     */
    public static XmlRpcResponse createErrorResponse(final int errorCode, final StreamBaseException exception) {
        return new XmlRpcResponse() {
            @Override
            public int getErrorCode() {
                return errorCode;
            }
            @Override
            public String getErrorMessage() {
                return exception.asXmlString();
            }
            @Override
            public Object getResult() throws XmlRpcException {
                return null;
            }
            @Override
            public boolean isSuccess() {
                return false;
            }
            @Override
            public void setResult(final Object[] result) {
                throw new IllegalStateException("Unable to setResult on Error Response");
            }
            @Override
            public void setResult(final Object object) {
                throw new IllegalStateException("Unable to setResult on Error Response");
            }
        };
    }
}
