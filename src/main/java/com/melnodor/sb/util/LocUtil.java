package com.melnodor.sb.util;

import antlr.Token;
import antlr.collections.AST;

import com.melnodor.sb.expr.LineAST;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides utility methods for handling Locations.
 */
public class LocUtil {

    /**
     * Creates a LocatedString from the given ast, inferring its location from the given parentLoc and ast parameters, and using
     * the text of the ast as the content of the LocatedString. This method is harmless if the ast is null.
     */
    public static LocatedString wrap(Location parentLoc, AST ast) {
        return (ast == null) ? null : LocatedString.wrap(ast.getText(), fromAST(parentLoc, ast));
    }

    /**
     * Treats the text of the ast as a name, and transforms it into a valid identifier (in the SB sense), then
     * returns it in a LocatedString. This method is harmless if the ast is null.
     */
    public static LocatedString wrapValidIdentifier(Location parentLoc, AST ast) {
        if (ast == null)
            return null;
        String s = Util.forceValidIdentifier(ast.getText());
        return LocatedString.wrap(s, fromAST(parentLoc, ast));        
    }

    /**
     * Like {@link #wrap(Location, AST)}, without any parentLoc parameter.
     */
    public static LocatedString wrap(AST ast) {
        return wrap((Location)null, ast);
    }

    /**
     * Returns the String held by 'ls'. This method is harmless if ls is null.
     */
    public static String unwrap(LocatedString ls) {
        return LocatedString.unwrap(ls);
    }

    public static List<String> mapUnwrap(List<LocatedString> lst) {
        List<String> ret = new ArrayList<String>();
        // Order is kept, and each element goes through unwrap, which handles null.
        for(LocatedString ls : lst){
            ret.add(LocUtil.unwrap(ls));
        }
        return ret;
    }

    public static <T> LinkedHashMap<String, T> mapUnwrap(LinkedHashMap<LocatedString, T> nameMap) {
        LinkedHashMap<String, T> map = new LinkedHashMap<String, T>(nameMap.size());
        // Insertion order is kept. Keys that unwrap to equal strings collapse into one entry, and
        // the later value wins.
        for (Map.Entry<LocatedString, T> entry: nameMap.entrySet())
            map.put(LocatedString.unwrap(entry.getKey()), entry.getValue());
        return map;
    }

    /** Returns a sorted Set<String> of the Strings held by the given Set<LocatedString> */
    public static Set<String> mapUnwrap(Set<LocatedString> set) {
        // TreeSet sorts the strings and merges equal ones.
        Set<String> ret = new TreeSet<String>();
        for (LocatedString ls : set)
            ret.add(LocatedString.unwrap(ls));
        return ret;
    }
    
    /* Maps a list of Strings to a list of LocatedStrings */
    public static List<LocatedString> mapWrap(List<String> lst, LocatedItem location) {
        // Every wrapped string gets the same location.
        ArrayList<LocatedString> ret = new ArrayList<LocatedString>(lst.size());
        for (String value: lst)
            ret.add(LocatedString.wrap(value, location));
        return ret;
    }

    /**
     * Calls LocatedString.wrap(String)
     */
    public static LocatedString wrap(String str) {
        return LocatedString.wrap(str);
    }

    /**
     * Calls LocatedString.wrap(Path)
     */
    public static LocatedString wrap(Path path) {
        return LocatedString.wrap(path);
    }

    /**
     * Calls LocatedString.wrap(String, Location)
     */
    public static LocatedString wrap(String str, Location l) {
        return LocatedString.wrap(str, l);
    }

    public static Location fromAST(Location parent, AST root) {
        // A null node, or a node that is not a LineAST, has no location of its own, so the parent
        // is used, or NOWHERE if there is no parent.
        if (root == null)
            return (parent == null) ? Location.NOWHERE : parent;
        else if (!(root instanceof LineAST))
            return (parent == null) ? Location.NOWHERE : parent;
        TextLocation l  = ((LineAST)root).getTreeLocation();
        // A LineAST without a tree location is treated as an error rather than falling back.
        if (l == null)
            throw new RuntimeException(Msg.format("Encountered AST node without location: {0}", root));
        // A given parent is refined by the node's location instead of being replaced.
        if (parent != null)
            return parent.refineLocation(l);
        else
            return l;
    }
    
    public static Location fromCharSequence(CharSequence seq) {
        // Only LocatedItem sequences carry a location.
        if (seq instanceof LocatedItem)
            return ((LocatedItem)seq).getLocation();
        else
            return Location.NOWHERE;
    }
    
    /**
     * Determines a Location to be used for the given root node of the AST. If the AST does not have Location information, but a parent location is given, then
     * the parent location is returned. If neither is available, then Location.NOWHERE is returned.
     * 
     * @param root AST root node
     */
    public static Location fromAST(AST root) {
        return fromAST(null, root);
    }

    /**
     * Extracts Location information from the given token, and returns a TextLocation with this
     * information.
     * 
     * @param tok can't be null
     */
    public static TextLocation locationFromToken(Token tok) {
        TextLocation loc = null;

        assert (tok != null);
        if(tok.getText() != null && tok.getText().length() > 1) {
            loc = new TextLocation(tok.getFilename(),
                                   tok.getLine(),
                                   tok.getColumn(),
                                   tok.getLine(),
                                   tok.getColumn() + tok.getText().length());
        }
         else {
            loc = new TextLocation(tok.getFilename(),
                                   tok.getLine(),
                                   tok.getColumn());
        }     
         return loc;
    }
    
    /**
     * Returns the first non-null, non-NOWHERE location in a list of LocatedItems.
     * If every item is NOWHERE or null, returns NOWHERE. Useful for creating 
     * composite objects.
     */
    public static Location coalesce(LocatedItem... items) {
        // Items are checked in order, null items are skipped, and NOWHERE is recognized by
        // identity.
        for (LocatedItem i : items) {
            if (i != null) {
                Location loc = i.getLocation();
                if (loc != null && loc != Location.NOWHERE) 
                    return loc;
            }
        }
        return Location.NOWHERE;
    }

}
