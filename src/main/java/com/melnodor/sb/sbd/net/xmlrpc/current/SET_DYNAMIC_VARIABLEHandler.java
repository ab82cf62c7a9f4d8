/*
 * Sets a module's dynamic variable by name, either from an XML-RPC request carrying a
 * Base64-encoded tuple or from a JMX call carrying the value as text. Each path finds the owning
 * module, takes the lock of the module's parallel root, confirms the variable exists through
 * getField, converts the value to that variable's type, and stores it. The lock is released in a
 * finally block. XML-RPC resolves the variable path relative to the request path, while JMX treats
 * a name with no module part as belonging to the module "default".
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.text.MessageFormat;
import java.util.concurrent.locks.Lock;

public class SET_DYNAMIC_VARIABLEHandler extends BaseXmlRpcHandler  implements XmlRpcManager.JMXHandler<Object, String[]>{

	public SET_DYNAMIC_VARIABLEHandler(StreamBaseServer server) {
		super(server);
	}

	@Override
	public XmlRpcCommands getMethod() {
		return XmlRpcCommands.SET_DYNAMIC_VARIABLE;
	}

	@Override
	public XmlRpcResponseProcessor.XmlRpcResponse process(final String path, String connectionId,
			XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
		// Exactly two parameters are required: the variable path and the Base64 text of the
		// encoded value.
		expectParameters(request, 2, 2); // no optional args

		Path container = parseContainer(path, (String) request.getParameter(0) );
		String encodedString = (String) request.getParameter(1);
		
		// The module is looked up from the full variable path; the last component of that same
		// path is the variable name.
		com.melnodor.sb.runtime.Module mod = server.getNode().getContainerManager().getContainingModule(container);

		// The lookup and the write both happen under the parallel root's lock, and finally
		// releases it even if the lookup or the decode throws.
		Lock l = mod.getParallelRoot().getLock();
		l.lock();
		try {
			Schema.Field f = getField(mod, container.getLastComponent()); // validate its there.

			// A one-field schema is built around the variable's field so the decoded bytes are
			// read as a tuple holding just that value; the field is fetched back from the new
			// schema so it belongs to the tuple being read.
			Schema smallSchema = new Schema(null, f);
			f = smallSchema.getField(0);
			// Decodes the Base64 text to bytes and reads them as a read-only tuple starting at
			// offset 0.
			Tuple t = smallSchema.createReadOnlyTuple( Base64.decode(encodedString), 0);
			mod.setDynamicVariable(container.getLastComponent(), t.getField(f));
		}
		finally {
			l.unlock();
		}

		return new XmlRpcManager.XmlRpcResponseImpl();
	}

	@Override
	public Object processJMX(String[] dynvar) throws StreamBaseException
	{
		// Exactly two strings are required, the variable path and its value as text; any other
		// count throws before any module is looked up.
		if (dynvar.length != 2) {
			throw new StreamBaseException( Msg.format( "{0} requires 2 parameters - dynName value." , XmlRpcCommands.SET_DYNAMIC_VARIABLE ) );
		} else {
			Path dynvarPath = new Path(dynvar[0]);
			
			Path modulePath = dynvarPath.getAllButLastComponent();
			String name = dynvarPath.getLastComponent();
			// A one-component name such as x leaves an empty module path, so the variable is
			// looked up in the module "default".
			if( Util.isEmpty( modulePath ) ) // If implcitly unqualified text, assume default.
				modulePath = new Path("default");

			com.melnodor.sb.runtime.Module mod = server.getNode().getContainerManager().getModule(modulePath);

			Lock l = mod.getParallelRoot().getLock();
			l.lock();
			try {
				Schema.Field f = getField(mod, name);
				// The text value is converted to the variable's complete data type before it is
				// stored, so a value that doesn't fit the type fails here while the lock is held.
				mod.setDynamicVariable(name, TypeRegistries.swizzleToType(name, f.getCompleteDataType(), dynvar[1]) );  
			}
			finally {
				l.unlock();
			}
		}

		return null; // void operation
	}

	/**
	 * Finds the named field in the schema of the module's dynamic-variables tuple, turning the
	 * TupleException for a missing name into a StreamBaseException that names the variable.
	 */
	private Schema.Field getField(com.melnodor.sb.runtime.Module mod, String name) throws StreamBaseException
	{
		Tuple dynvars = mod.getDynamicVariables();
		Schema.Field f = null;
		try {
			f = dynvars.getSchema().getField(name);
		} catch (TupleException ex) {
			throw new StreamBaseException( MessageFormat.format("Dynamic variable {0} not found", name) );
		}
		return f;
	}
}
