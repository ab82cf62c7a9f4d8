/*
 * Two-valued region enum with no fields or methods of its own.
 */
package com.tibco.ep.dtm.ha;

/**
 * Region of the nodes of a dynamic data distribution policy: primary nodes hold active copies and
 * replicas, backup nodes hold further replicas.
 */
public enum RegionType
{
    PRIMARY,
    BACKUP
}
