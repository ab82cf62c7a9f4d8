/*
 * Adds a Java operator for an APPLY JAVA statement. modifyApp looks up each FROM stream, which
 * must exist and have a schema, and each INTO stream, which must exist. It then typechecks the
 * named class with the statement's parameters and requires that the class declares as many outputs
 * as INTO names. Each output stream gets the schema the class reports, and a "java" operator is
 * created. Port and property errors are relocated to the FROM list, the INTO list or the offending
 * parameter.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.operator.internal.PropertyAssignmentException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

public class SSQLApplyJavaStmt extends SSQLStatement {
	
	private final ModuleDispatchDescriptor mdd;
	private final String javaClass;
	private final SSQLParameterList params;
	private final List<LocatedString> from;
	private final List<LocatedString> into;
	private final LocatedString alias;
	
	public SSQLApplyJavaStmt(App app, AST ast,
	                        LocatedString javaClass, SSQLParameterList params,
				            ModuleDispatchDescriptor mdd, LocatedString alias,
				            List<LocatedString> from, List<LocatedString> into)
    {
		setLocation(ast);
		// Stored as a plain string and wrapped again with the statement's location when
		// typechecked.
		this.javaClass = Loc.unwrap(javaClass);
		this.params = params;
		this.mdd = mdd;
		this.from = from;
		this.into = into;
		// The alias is turned into a valid identifier but keeps its source location; with no
		// alias, modifyApp generates a name.
		this.alias = alias == null ? null :
		    LocatedString.wrap(Util.forceValidIdentifier(alias.toString()),
		            alias.getLocation());
	}
	
	@Override
	public void modifyApp(SSQLApplication app) throws StreamBaseException {
		// inputs[i] and inputSchemas[i] belong to from.get(i), in the order the FROM list gave.
		Stream[] inputs = new Stream[from.size()];
		Schema[] inputSchemas = new Schema[from.size()];
		for (int i = 0; i < from.size(); i++) {
		    inputs[i] = app.getStream(from.get(i));
			if (inputs[i] == null) {
				throw new SSQLException(Msg.format(
					"Unknown stream \"{0}\" used as input to Java operator",
					from.get(i)), from.get(i));
			} else if (inputs[i].getSchema() == null) {
				throw new SSQLException(Msg.format(
					"Schema for stream \"{0}\" is undefined",
					from.get(i)), from.get(i));
			}
			inputSchemas[i] = inputs[i].getSchema();
		}
		
		Stream[] outputs = new Stream[into.size()];
		// Outputs only need to exist here; their schemas are set from the operator further down.
		for (int i = 0; i < into.size(); i ++) {
			outputs[i] = app.getStream(into.get(i));
			if (outputs[i] == null) {
				throw new SSQLException(Msg.format(
					"Unknown stream \"{0}\" used as output of Java operator",
					into.get(i)), into.get(i));
			}
		}

		try {
		    // The alias becomes the operator name when given, otherwise a generated "java" name.
		    LocatedString name = alias == null ? app.genName("java", this) : alias;
		    TypecheckErrors errors = new TypecheckErrors();
		    TypecheckInfo info = JavaTypecheckInfo.createTypecheckInfo(name,  
		            app.newExprContext(),
		            app,
		            (TupleItem[]) inputs,
		            LocatedString.wrap(javaClass, getLocation()),  
		            Loc.wrap(true, getLocation()),
		            ClusterAwareIr.ClusterAwareType.START_WITH_MODULE, 
		            false,
		            null,
		            1L,
		            null,
		            StorageMethod.HEAP,
		            StorageMethod.HEAP,
		            params.getParametersAsMap(),  
		            getLocation(),
		            errors);
		    // Only the first gathered error is thrown.
		    errors.throwFirstError();

            // A class declaring two outputs bound with INTO a alone fails with "expected 2, got
            // 1", reported over the whole INTO list.
            if (info.getOutputSchemaCount() != outputs.length) {
                throw new SSQLException(Msg.format(
                        "Wrong number of outputs bound to Java operator (expected {0}, got {1})",
                        Integer.toString(info.getOutputSchemaCount()),
                        Integer.toString(outputs.length)),
                        Location.superSet(into));
            }
            
            for (int i = 0; i < info.getOutputSchemaCount(); i++) {
                // Each output stream's schema is replaced by the one the operator reports for that
                // port index.
                outputs[i].setSchema(info.getOutputSchema(i));
            }

		    createOperator(app, name, "java", info, inputs, outputs, mdd);
			
		} catch (PortMismatchException ex) {
		    // 1 = input port mismatch, 2 = output port mismatch
		    if (ex.getPortMismatchType() == 1) {
		        // Other mismatch types keep whatever location the exception already had.
		        ex.setLocation(Location.superSet(from));
		    } else if (ex.getPortMismatchType() == 2) {
		        ex.setLocation(Location.superSet(into));
		    }
		    throw ex;
		} catch (PropertyAssignmentException ex) {
		    // Failure type 1 points at the parameter name, 2 at its value and 3 at the whole
		    // parameter; any other type leaves the location unchanged.
		    switch (ex.getPropertyAssignmentFailureType()) {
		    case 1:
		        ex.setLocation(params.get(ex.getProperty()).getNameLocation());
		        break;

		    case 2:
                ex.setLocation(params.get(ex.getProperty()).getValueLocation());
                break;

		    case 3:
                ex.setLocation(params.get(ex.getProperty()).getLocation());
                break;
		    default:
		    }
		    throw ex;
		}
	}
}
