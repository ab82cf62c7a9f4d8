/*
 * Reads a plugin function declaration from a DOM element: a name attribute, the arg elements under
 * args, a return element and an optional isVarargs flag. Each type element becomes a
 * CompleteDataType by looking up its type attribute in a registry of functors, one per data type.
 * Simple types share a default functor, while tuple, list and function types read nested
 * definitions. Signatures compare and hash by name, argument types and return type, so they can
 * serve as map keys.
 */
package com.melnodor.sb.expr.op;

import org.apache.commons.lang3.BooleanUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A simple class for parsing the XML that represents a plugin function signature.
 */
public class PluginSignature {
    private final String name;
    private final CompleteDataType[] args;
    private final CompleteDataType retType;
    private final boolean isVarargs;

    /**
     * Gathers every arg element under argsElement in document order and converts each through
     * getCompleteDataType; an args element with no arg yields an empty array.
     */
    private static CompleteDataType[] parseArgsXML(Element argsElement)
        throws StreamBaseException
    {
        NodeList argElements = argsElement.getElementsByTagName("arg");
        List<CompleteDataType> args = new ArrayList<CompleteDataType>(argElements.getLength());
        for (int i = 0; i < argElements.getLength(); i++) {
            Element argElement = (Element)argElements.item(i);
            args.add(getCompleteDataType(argElement));
        }
        return args.toArray(new CompleteDataType[args.size()]);
    }

    
    /**
     * Reads the name attribute as not required.
     */
    public PluginSignature(Element everythingElement) throws StreamBaseException {
        this(everythingElement, false);
    }
    /**
     * requiresName selects whether the name attribute is read as required or not required;
     * argument and return types are parsed either way.
     */
    public PluginSignature(Element everythingElement, boolean requiresName)  throws StreamBaseException {
        Element argsElement = Xml.onlyTag(everythingElement, "args");
        Element retElement = Xml.onlyTag(everythingElement, "return");
        this.name = Xml.attribute(everythingElement, "name", requiresName? Xml.REQUIRED : Xml.NOT_REQUIRED);
        this.args = parseArgsXML(argsElement);
        this.isVarargs = parseIsVarargs(everythingElement);
        this.retType = getCompleteDataType(retElement);

    }
    
    @Override
    public int hashCode() {
        // Built from the same three parts equals compares, so equal signatures give equal hashes.
        return name.hashCode() ^ Arrays.hashCode(args) ^ retType.hashCode();             
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof PluginSignature)) { 
            return false;
        }
        PluginSignature other = (PluginSignature)obj;
        // Argument arrays are compared element by element, so order matters: (int, string) and
        // (string, int) are different signatures.
        return name.equals(other.name) && Arrays.equals(args, other.args) && retType.equals(other.retType);
    }
    
    @Override
    public String toString () {
        return name +  Arrays.toString(args);
    }
    
    public boolean isVarargs() {
        return isVarargs;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Returns the same array as getArgArray.
     */
    public CompleteDataType[] getArgList() {
        return args;
    }

    public CompleteDataType[] getArgArray() {
        return args;
    }

    public CompleteDataType getRetType() {
        return retType;
    }
    
    /**
     * Converts the argument types to CTypes anew on each call.
     */
    public CType[] getCTypes() {
        return CUtil.toCTypes(args);    
    }

    
    // And now...all of the parsing methods for plugin format signatures.
    /**
     * Translates a schema field definition into a complete data type.
     * @param elt The schema field to translate.
     * @return The complete data type for the specified schema field.
     * @throws StreamBaseException
     */
    public static CompleteDataType getCompleteDataType(Element elt)
        throws StreamBaseException
    {
        // The type attribute is required; a name DataType does not recognize is reported here
        // before the registry lookup, and a recognized one selects the functor that builds the
        // full type.
        String typeString = Xml.attribute(elt, "type", Xml.REQUIRED);
        DataType type = DataType.forName(typeString);
        if(type == null) {
            throw new StreamBaseException(Msg.format("Invalid data type \"{0}\"", typeString));
        }
        return getDataType.get(type).getDataType(type, elt);
    }
    
    public static boolean parseIsVarargs(Element elt)
          throws XmlParsingException
      {
          String isVarargs = Xml.attribute(elt, "isVarargs", Xml.NOT_REQUIRED);
          // An absent attribute means false; a present one goes through BooleanUtils.toBoolean,
          // which accepts values such as true, yes or on in any case and treats anything else as
          // false.
          return isVarargs == null ? false : BooleanUtils.toBoolean(isVarargs);
      }
    
    /**
     * A functor for getting complete data types from XML type elements; the default
     * handles simple types, while subclasses handle types with embedded definitions.
     */
    private static class GetDataType implements DataType.Registry.Functor {
        /**
         * Default for types that need no nested description: the element is ignored and only the
         * data type matters.
         */
        CompleteDataType getDataType(DataType type, Element elt)
            throws StreamBaseException
        {
            return CompleteDataType.forSimpleType(type);
        }
    }
    
    // Registry for getting complete data types.  
    private static DataType.Registry<GetDataType> getDataType =
        new DataType.Registry<GetDataType>(
            new GetDataType(), // A safe default when data types are added.
            DataType.BOOL,
            DataType.BLOB,
            DataType.DOUBLE,
            DataType.INT,
            DataType.LONG,
            DataType.STRING,
            DataType.TIMESTAMP
        );
        static {
            // Types with nested definitions replace the default here: tuple reads a schema child,
            // list an element-type child, function both schema and return children, and capture is
            // rejected.
            getDataType.register(
                DataType.TUPLE,
                new GetDataType() {
                    CompleteDataType getDataType(DataType type, Element elt)
                        throws StreamBaseException
                    {
                        // The nested schema is built using the platform's native byte order.
                        Element schemaElt = Xml.onlyTag(elt, "schema");
                        Schema schema = SchemaUtil.createSchema(
                            schemaElt, ByteOrder.nativeOrder(), null);
                        return CompleteDataType.forTuple(schema);
                    }
                }
            );
            getDataType.register(
                DataType.LIST,
                new GetDataType() {
                    CompleteDataType getDataType(DataType type, Element elt)
                        throws XmlInterpretationException
                    {
                        // A list type is complete only with its element type, read from the nested
                        // element-type child.
                        Element elementTypeElt = Xml.onlyTag(elt, "element-type");
                        return CompleteDataType.forList(SchemaUtil.createType(elementTypeElt));
                    }
                }
            );
            getDataType.register(
                DataType.FUNCTION,
                new GetDataType() {
                    CompleteDataType getDataType(DataType type, Element elt)
                        throws StreamBaseException
                    {
                        Element schemaElt = Xml.onlyTag(elt, "schema");
                        Schema schema = SchemaUtil.createSchema(
                            schemaElt, ByteOrder.nativeOrder(), null);
                        // A function type needs both its parameter schema and its own nested
                        // return type, separate from the signature's return element.
                        Element returnTypeElt = Xml.onlyTag(elt, "return");
                        CompleteDataType returnType = SchemaUtil.createType(returnTypeElt);
                        return CompleteDataType.forFunction(schema, returnType);
                    }
                }
            );
            getDataType.register(
                DataType.CAPTURE,
                new GetDataType() {
                    CompleteDataType getDataType(DataType type, Element elt)
                        throws XmlInterpretationException
                    {
                        // Declaring a capture type in a plugin signature always fails, with an
                        // unchecked exception rather than a StreamBaseException.
                        throw new RuntimeException("Capture fields for plugins are not supported at this time");
                    }
                }
            );
            // Called after the last register call, once every special-case functor is in place.
            getDataType.finishedRegistering();
        }
}
