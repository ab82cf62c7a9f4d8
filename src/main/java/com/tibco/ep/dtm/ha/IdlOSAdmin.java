/*
 * Reports the availability zones holding the local node, named by the node-name system property,
 * as one comma-separated string for the admin bean.
 */
package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.ktvmadmin.node.HighAvailability;

/*
    Customize HighAvailability beans
 */

public class IdlOSAdmin extends HighAvailability {
    @Override
    public String
    getNodeAvailabilityZones() {
        StringBuilder sb = new StringBuilder();
        for (String zoneName :
                AvailabilityZone.getNodeAvailabilityZones(
                        System.getProperty("com.lanbeto.platform.node.name"))) {
            // A comma goes only between names, so zones a and b give "a,b" and no zones give "".
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(zoneName);
        }
        return sb.toString();
    }
}
