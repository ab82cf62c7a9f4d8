/*
 * Pairs a source stream with the windows declared on it, built either from one window-name AST or
 * from a ready list, and reports a location spanning those windows, or else the stream's own.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * a window source declaration, i.e. 
 * 
 * stream S (c integer) source
 *  window A size 3
 *  window B size 5
 * ;
 */
public class SSQLWinSourceDecl implements LocatedItem {
    public final SSQLStream stream;
    private final List<SSQLCreateWindow> windowCreations;

    public SSQLWinSourceDecl(SSQLStream stream, App app, AST windowName)
            throws SSQLException {
        this.stream = stream;
        windowCreations = new ArrayList<SSQLCreateWindow>();
        // Wraps the window-name AST with its source location before creating the single window.
        windowCreations.add(new SSQLCreateWindow(app, LocUtil.wrap(windowName)));
    }

    public SSQLWinSourceDecl(SSQLStream stream, List<SSQLCreateWindow> windowCreations) {
        this.stream = stream;
        // The caller's list is stored as given, so getWindows returns that same list.
        this.windowCreations = windowCreations;
    }

    public SSQLWinSourceDecl(SSQLStream stream, App app)
            throws SSQLException {
        this.stream = stream;
        // Leaves the window list null, so getWindows returns null for declarations built here.
        this.windowCreations = null;
    }

    @Override
    public Location getLocation() {
        // With no window span, the stream's location is used instead.
        return Util.coalesce(Location.superSet(windowCreations), stream.getLocation());
    }

    public List<SSQLCreateWindow> getWindows() {
        return windowCreations;
    }
}
