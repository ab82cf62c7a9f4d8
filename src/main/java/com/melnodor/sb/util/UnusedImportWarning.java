package com.melnodor.sb.util;

import com.melnodor.sb.runtime.Import;

/** A warning that nothing an import brings in is used. */
public class UnusedImportWarning extends Warning {

    public UnusedImportWarning(Import imp) {
        super(WarningKind.UNUSED_IMPORT, imp, describe(imp));
    }

    private static String describe(Import imp) {
        if (imp.isImportEverything())
            return Msg.format("Nothing imported from {0} is used", imp.getSourceName());
        return Msg.format("Import of {0} from {1} is not used", LocatedString.unwrap(imp.getWhat()), imp.getSourceName());
    }
}
