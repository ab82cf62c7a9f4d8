package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ModuleMetadataIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * The InputStream version provides a way to extract metadata without
 * parsing the whole file. Consumers should be aware that no validation of
 * the whole file will be performed.
 * 
 * Exceptions encountered while parsing are not thrown; a debug message is
 * recorded instead.
 * 
 * If exceptions are encountered, empty metadata are returned.
 */
public class ModuleMetaData
{

    public static ModuleMetadataIr parseFromEventFlow(InputStream in)
    {
        // An empty AppIr serves as the holder for the parsed metadata
        AppIr appIr = new AppIr(Location.NOWHERE);
        try
        {
            Element root = Xml.parse(in).getDocumentElement();
            // Parsing stops once a ModuleMetadataIr has been visited, so the rest of the file is
            // neither turned into IR nor validated.
            XmlVisitorIr.In.visit(root, appIr, new XmlVisitorIr.ParsingStop()
            {
                @Override
                public boolean shouldStopAfterParsing(IrObj irObj)
                {
                    return irObj instanceof ModuleMetadataIr;
                }
            });
        }
        catch (Exception e)
        {
            // Failures are only logged at debug level and never reach the caller, who cannot tell
            // a failed parse from a file without metadata.
            Msg.debug("Error attempting to locate metadata for EventFlow file input stream:", e);
        }
        // Reached on success and on failure alike; after an exception this returns whatever the
        // holder collected before it.
        return appIr.metadata();
    }

    public final static String PROPERTY_MODULE_DESCRIPTION = "description";
    public final static String PROPERTY_APP_VERSION = "app-version";
    public final static String PROPERTY_ICON_PALETTE_LARGE = "icon-palette-32x32";
    public final static String PROPERTY_ICON_CANVAS_OVERLAY = "icon-canvas-overlay-24x24";
    public final static String PROPERTY_ICON_CANVAS = "icon-canvas-24x24-or-48x48";
    public final static String PROPERTY_ICON_PALETTE_SMALL = "icon-palette-16x16";
}
