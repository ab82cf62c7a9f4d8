package com.melnodor.sb.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.operator.Operator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * This handles StreamBase binary files, plain or gzipped.
 *
 */
public class SBBinaryInputStream extends InputStream {
	
  protected String path = null;
  protected DataInputStream dataIn = null;
  private char[] line = null;
  private int pos = 0;
  private Schema fileSchema = null;
  private ByteOrder byteOrder = null;
  private int rowCount = 0;
  private byte[] buffer = new byte[1024];
    
  /** Don't call this, use the public constructor */
  protected SBBinaryInputStream() {
    // Empty constructor so protected classes can use our methods 
    // without being required to use any of our constructors.
  }

  /**
   * Opens the path as a file and sets up the streams for use.
   * @param path path to the file
   * @throws StreamBaseException if the file cannot be read
   * @deprecated use public SBBinaryInputStream(Operator op, String path) instead
   */
  @Deprecated
  public SBBinaryInputStream(String path) throws StreamBaseException, FileNotFoundException {
    setupInputStream(new FileInputStream(new File(path)), path);
  }
 
  /**
   * Opens the path as a file and sets up the streams for use.
   * @param op The operator where this stream is for - used for retrieving files in the resources
   * @param path path to the file
   * @throws StreamBaseException if the file cannot be read
   */
  public SBBinaryInputStream(Operator op, String path) throws StreamBaseException, FileNotFoundException {
    File file = new File(path);
    if (!file.isAbsolute()) {
      setupInputStream(op.getResourceContents(path), path);
    } else {
      if (!file.exists()) {
        throw new FileNotFoundException(path);
      }
      setupInputStream(new FileInputStream(file), path);
    }
  }

  /**
   * Sets up the streams for use on the given input stream
   * @param is InputStream to use
   * @throws StreamBaseException if the file cannot be read
   */
  public SBBinaryInputStream(InputStream is, String path) throws StreamBaseException {
    setupInputStream(is, path);
  }

  /**
   * Sets up the input streams
   * @param path - the path associated with the inputstream.  Used for logging
   * @param is - the input stream.
   * @throws StreamBaseException
   */
  private void setupInputStream(InputStream is, String path) throws StreamBaseException {
    this.path = path;
    try {
      dataIn = getInputStream(is);
    } catch (IOException e) {
      throw new StreamBaseException(e);
    }
  }

  /**
   * Read the next character from the stream's assigned file.
   * @return int - the character read, or -1 if the end of the stream has been reached
   * @throws IOException if there is an error reading from the stream
   */
  public int read() throws IOException {
    // This exposes tuples as text: each tuple's toString() characters, followed by one '\n'. A
    // null or empty line ends the stream.
    if(line == null) {
      try {
        String s = readLine();
        if (s == null) {
          return -1;
        }
        line = s.toCharArray();
        if (line.length == 0) {
          return -1;
        }
      } catch (StreamBaseException e) {
        // Read errors are logged and reported as end of stream, because read() cannot throw
        // StreamBaseException.
        Msg.debug(e);
        return -1;
      }
    } else if (pos == line.length) {
      pos = 0;
      line = null;
      return '\n';
    }

    return (int) line[pos++];

  }

  /**
   * Reads a single line of text from the file.  i.e. reads one tuple
   **/
  public String readLine() throws IOException, StreamBaseException {
    Tuple t = readTuple();
    if (t == null) {
      return null;
    }
    return t.toString();
  }


  /**
   * Resets the underlying stream to its mark and clears the row count
   */
  public void reset() throws IOException {
    if (dataIn != null) {
      dataIn.reset();
    }
    rowCount = 0;
  }

  /**
   *  Closes the file associated with the stream
   */
  public void close() throws IOException {
    dataIn.close();
  }

  /**
   * Returns the schema associated with the binary file
   * @return Schema read from the binary file
   * @throws IOException if there are problems reading from the file
   * @throws StreamBaseException
   */
  public Schema getSchema() throws IOException, StreamBaseException {
    if (fileSchema != null) {
      return fileSchema;
    }

    readBinaryHeader(dataIn);
    reset();
    return fileSchema;
  }

  /**
   * Read a singe tuple from the stream
   * @return Tuple - the tuple read from the stream, null if the stream is empty
   * @throws IOException if there are problems reading from the file
   * @throws StreamBaseException
   */
  public Tuple readReadonlyTuple() throws IOException, StreamBaseException {
    return readTuple(true);
  }

  /**
   * Read a singe tuple from the stream
   * @return Tuple - the tuple read from the stream, null if the stream is empty
   * @throws IOException if there are problems reading from the file
   * @throws StreamBaseException
   */
  public Tuple readTuple() throws IOException, StreamBaseException {
    return readTuple(false);
  }

  /**
   * Read a singe tuple from the stream
   * @param readOnly - should the tuple be readonly ot mutable
   * @return Tuple - the tuple read from the stream, null if the stream is empty
   * @throws IOException if there are problems reading from the file
   * @throws StreamBaseException
   */
  public Tuple readTuple(boolean readOnly) throws IOException, StreamBaseException {

    // The header is normally read during construction; this covers instances where fileSchema is
    // still unset.
    if (fileSchema == null) {
      readBinaryHeader(dataIn);
    }
    Tuple tuple;
    try {
      // read next tuple
      int tupleSize = dataIn.readInt();
      // A size outside 1..1073741824 (1 GiB) is treated as corrupt input instead of being
      // allocated.
      if (tupleSize <= 0  ||  tupleSize > 1073741824) {
        throw new StreamBaseException("Tuple size " + tupleSize + " is unreasonable.  Reached after " + rowCount
            + " lines in file " + path);
      }
      // The buffer grows to the largest tuple seen and is reused; it never shrinks.
      if (tupleSize > buffer.length) {
        buffer = new byte[tupleSize];
      }

      int bytesRead = readFully(dataIn, buffer, tupleSize);

      // A stream that ends partway through a tuple returns null, the same as a clean end of file.
      if(bytesRead < 0) {
        return null;
      }

      if (readOnly) {
        tuple = fileSchema.createReadOnlyTuple(buffer, 0, byteOrder);
      } else {
        tuple = fileSchema.createTuple(buffer, 0, byteOrder);
      }

    } catch (EOFException e) {
      // An EOFException from readInt at a tuple boundary is the normal end of data, not an error.
      Msg.debug("EOF reached after " + rowCount + " lines in file " + path);
      return null;
    } catch (IndexOutOfBoundsException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format("Problem parsing tuple", e));
    } catch (IllegalArgumentException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format("Unexpected exception", e));
    } 

    // rowCount counts only the tuples returned and is used in diagnostic messages.
    rowCount++;
    return tuple;
  }

  /**
   * Get the input stream of the file.  If the file is a GzipInputStream
   * then return a Gzip stream wrapping the BufferedInputstream.  Else
   * returns a data inputstream of the bufferedimput stream.
   * @param inS - the input file to wrap.
   * @return - either a DatainStream or a GzipInputStream around a mark/reset able DatainStream
   * @throws IOException
   * @throws StreamBaseException
   */
  protected DataInputStream getInputStream(InputStream inS) throws IOException, StreamBaseException{
    BufferedInputStream baseStream = new BufferedInputStream(inS);
    DataInputStream privateDIn = new DataInputStream(baseStream);
    // Mark before probing the header so that, if the plain read fails, reset() can rewind to the
    // first byte and the same bytes can be re-read as gzip.
    privateDIn.mark(10 * 1024 * 1024);
    try {
      // On success this consumes the header and sets fileSchema and byteOrder on this instance, so
      // the returned stream is already positioned at the first tuple.
      readBinaryHeader(privateDIn);
    } catch (StreamBaseException e) {
      // this may be a gzipped inputstream
      privateDIn.reset();
      try {
        // The gzip stream wraps the rewound stream, so decompression starts from the first byte of
        // the input.
        privateDIn = new DataInputStream(new BufferedInputStream(new GZIPInputStream(privateDIn)));
      } catch (IOException e1) {
        Msg.debug(e1);
        throw new StreamBaseException(Msg.format("Unable to read header in file: {0}.", path));
      }
      // now that it is a gzipped stream try to get the header
      // this will throw an exception if you can't find it
      readBinaryHeader(privateDIn);
    }
    // Mark the first tuple so that reset() rewinds past the header that has already been read.
    privateDIn.mark(10 * 1024 * 1024);
    return privateDIn;
  }

  private int readFully(InputStream in, byte[] buffer, int readSize) throws IOException {
    int bytesRead = 0;
    int read = 0;
    // Loop because a single read may return fewer bytes than requested. -1 means the stream ended
    // before readSize bytes arrived.
    while (bytesRead < readSize && bytesRead < buffer.length) {
      read = in.read(buffer, bytesRead, readSize - bytesRead);
      if (read == -1) {
        return -1;
      }
      bytesRead += read;
    }
    return bytesRead;
  }

  /** Reads the binary file header and sets the fileSchema variable
   * @param dIn The DataInputStream
   */
  protected void readBinaryHeader(DataInputStream dIn) throws IOException, StreamBaseException {
    
    try {
      int protocolVersion = dIn.readInt();
      if(protocolVersion != Protocol.PROTOCOL_VERSION) {
        String msg = 
          Msg.format("StreamBase binary file Protocol version mismatch in file {0}.  Expected: {1} got: {2}", 
              path, 
              Protocol.PROTOCOL_VERSION, 
              protocolVersion);
        throw new StreamBaseException(msg);
      }

      // A flag of 1 means big-endian; any other value means little-endian.
      byteOrder = (dIn.readInt() == 1) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
      int schemaBytesSize = dIn.readInt();

      // The schema length must be in 1..MAX_SCHEMA_SIZE; otherwise the header is rejected before
      // allocating the array.
      if (schemaBytesSize <= 0  || 
          schemaBytesSize > MAX_SCHEMA_SIZE
      ) {
        throw new StreamBaseException(Msg.format("Unable to read header in file: {0}.  Schema size is unreasonable: {1}", 
            path, schemaBytesSize));
      }
     
      byte[] schemaBytes = new byte[schemaBytesSize];
      int bytesRead = readFully(dIn, schemaBytes, schemaBytes.length);

      if(bytesRead < 0) {
        throw new StreamBaseException(Msg.format("Unable to read header in file: {0}", path));
      }

      // The schema bytes are decoded with the platform default charset and then parsed as XML.
      fileSchema  = new Schema(Xml.parseString(new String(schemaBytes)).getDocumentElement());
    } catch (IOException e) {
      // Wrapping IO errors as StreamBaseException lets getInputStream treat them as "not a plain
      // file" and retry as gzip.
      throw new StreamBaseException(Msg.format("Exception caught while trying to read header: {0} in file: {1}", e, path), e);
    }
  }

  /** Maximum size of a schema record in bytes */
  public static final int MAX_SCHEMA_SIZE = 10 * 1024 * 1024;
}
