/*
 * Decorates the root element of a generated XML document. One helper adds the schema-instance
 * namespace and a folder-based schema location. Two overloads append a single comment that lists
 * each object passed in, one formatted line per object, under a header picked by whether any line
 * was written.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
import com.tibco.ep.streambase.configuration.adapter.AdapterGroup;
import com.tibco.ep.streambase.configuration.adapter.JMSAdapter;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;

import java.text.MessageFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLUtil {

    /**
     * The Document argument is not used; with nsFolder "sbconf" the location is the fixed prefix
     * followed by "sbconf/".
     */
    static void addNamespaces( Document d, Element rootElement, String nsFolder ) {
        rootElement.setAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        rootElement.setAttribute( "xsi:noNamespaceSchemaLocation",
                                  "http://www.melnodor.com/schemas/" + nsFolder + "/" );
    }

    /**
     * Lines appear in the order of these loops: engines, the client API listener if set, non-JMS
     * adapters, JMS adapters, JDBC data sources, then custom functions.
     */
    static void addDocumentation( Document d, Element rootElement, SBConfObjects sbConfObjects ) {
        StringBuilder sb = new StringBuilder();
        for( JavaEngine engineConfig : sbConfObjects.getEngineConfigs() ) {
            addConfigInfo( sb, engineConfig );
        }
        if( sbConfObjects.getClientAPIListener() != null ) {
            addConfigInfo( sb, sbConfObjects.getClientAPIListener() );
        }
        for( AdapterGroup adapterGroup : sbConfObjects.getNonJMSAdapters().values() ) {
            addConfigInfo( sb, adapterGroup );
        }
        for( JMSAdapter adapter : sbConfObjects.getJMSAdapters().values() ) {
            addConfigInfo( sb, adapter );
        }
        for( JDBCDataSource dataSource : sbConfObjects.getJDBCDataSources().values() ) {
            addConfigInfo( sb, dataSource );
        }
        for( CustomFunction cf : sbConfObjects.getCustomFunctions().values() ) {
            addConfigInfo( sb, cf );
        }
        // With entries the comment is header 1, a blank line, the entries, then three spaces; with
        // none it is header 2 alone.
        if( sb.length() > 0 ) {
            sb.insert( 0, SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_1 + "\n\n" );
            sb.append( "   " );
        } else {
            sb.insert( 0, SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_2 );
        }
        rootElement.appendChild( d.createComment( sb.toString() ) );
    }

    /**
     * Same layout as the overload above, listing deployments before parameter settings groups.
     */
    static void addDocumentation( Document d, Element rootElement, SBDeployObjects sbDeployObjects ) {
        StringBuilder sb = new StringBuilder();
        for( EventFlowDeployment deployment : sbDeployObjects.getEventFlowDeployments() ) {
            addConfigInfo( sb, deployment );
        }
        for( ParameterSettingsGroup psg : sbDeployObjects.getParameterSettingsGroups() ) {
            addConfigInfo( sb, psg );
        }
        if( sb.length() > 0 ) {
            sb.insert( 0, SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_1 + "\n\n" );
            sb.append( "   " );
        } else {
            sb.insert( 0, SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_2 );
        }
        rootElement.appendChild( d.createComment( sb.toString() ) );
    }

    private static void addConfigInfo( StringBuilder sb, Configuration conf ) {
        // Each line is six spaces of indent, then the pattern filled with group kind, simple class
        // name, group id and version id as arguments 0 to 3.
        sb.append( "      " );
        sb.append( MessageFormat.format( SBEngineMessageBundle.XML_UTIL_GENERATED_HEADER_3, conf.getConfigGroupKind(),
                                         conf.getClass().getSimpleName(), conf.groupId, conf.versionId ) );
        sb.append( "\n" );
    }
}
