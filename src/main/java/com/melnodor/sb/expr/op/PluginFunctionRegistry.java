package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Data structure for storing and operating on function info registered by plugins.
 */
public class PluginFunctionRegistry
{

    /** Represents a function signature and return type **/
    public static class Entry {

        /**
         * Part of the registry key through PluginSignature.equals and hashCode.
         */
        public final PluginSignature sig;
        /** Return type as complete data type **/
        public final CompleteDataType ret;
        /** Return type as a CType **/
        public final CType retCType;
        
        private Entry(PluginSignature sig, CompleteDataType ret) {
            this.sig = sig;
            this.ret = ret;
            // The CType form is derived once here so lookups do not have to convert it again.
            this.retCType = CUtil.toCType(ret);
        }
        
        @Override
        public String toString() {
            return ret.toString() + " " + sig;
        }

    }

    /**
     * Map of signatures to entries holding their return types, in declaration order.
     */
    private final LinkedHashMap<PluginSignature, Entry> entries = new LinkedHashMap<PluginSignature, Entry>();
    
    /** Set of referenced function names. This is used to
     * report if a reference is to a non existent function vs
     * no function with the given set of parameters
     */
    private final TreeSet<String> functionNames = new TreeSet<String>();

    /** What this is a registry for; used for error messages */
    private final String what;
    
    public PluginFunctionRegistry(String what) {
        this.what = what;
    }

    /** Adds an entry in this registry.  Throws an exception if this signature is a duplicate **/
    public PluginSignature add(Element element) throws StreamBaseException {
        // The name is required here. Duplicates are judged by name, argument types and return
        // type, while isVarargs is ignored.
        PluginSignature sig = new PluginSignature(element,true);
        if(entries.containsKey(sig)) {
            throw new StreamBaseException(Msg.format("Multiple declarations of {0} \"{1}\" with arguments {2}", what, sig.getName(), Arrays.asList(sig.getArgList())));
        }
        Entry entry = new Entry(sig, sig.getRetType());
        entries.put(sig, entry);
        // Kept alongside entries so find can tell an unknown name apart from a bad argument list.
        functionNames.add(sig.getName());
        return sig;
    }

    /** Find (if one exists) a function given a name and resolved argument types. 
     * @throws ExprException */
    public Entry find(Location loc, String name, CExpr[] args) throws ExprException {
        DataType[] types = new DataType[args.length];
        for(int i = 0; i < types.length; i++) {
            types[i] = args[i].getType().getDataType();
        }
        // Only the complete data types of the arguments take part in the match.
        return find(loc,name,CUtil.toCompleteDataTypes(args));        
    }

    
    /** Find (if one exists) a function given a name and resolved argument types. 
     * @throws ExprException */
    private Entry find(Location loc, String name, CompleteDataType[] argList) throws ExprException {
        // Reports an unknown name before any signature is scanned, so the error message differs
        // from a type mismatch.
        if(!functionNames.contains(name)) { 
                throw new ExprException(loc, Msg.format("Undefined {0} \"{1}\"", what, name));
            }
        // Linear scan in declaration order with exact type equality and no coercion. If two
        // entries differ only in return type, the first one declared wins.
        for(Map.Entry<PluginSignature, Entry> sigAndEntry : entries.entrySet()) {
            Entry entry = sigAndEntry.getValue();
            if(entry.sig.getName().equals(name) && Arrays.equals(entry.sig.getArgList(), argList)) {
                return entry;
            }
        }
        throw new ExprException(loc, Msg.format("{0} \"{1}\" cannot accept argument types {2}", what, name, Arrays.asList(argList)));
        
    }
    
    public String toString() {
        return "PluginFunctionRegistry[" + what + ": " + entries + "]";
    }
}
