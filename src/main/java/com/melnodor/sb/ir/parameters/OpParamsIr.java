/*
 * Common contract of every params object ParamsFactoryIr creates: shared multiplicity and cluster
 * settings, plus a string map of the params no structured attribute took, which setLegacyParams
 * replaces.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.util.LocatedString;

import java.util.Map;

/**
 * The parameters of an operator: how many instances run, when it runs in a cluster, and the params
 * of its kind. Params no attribute claimed stay as legacy params.
 */
public interface OpParamsIr extends IrObj
{
    MultiplicityIr multiplicity();

    ClusterAwareIr clusterAware();

    Map<String, LocatedString> getLegacyParams();

    void setLegacyParams(Map<String, LocatedString> params);
}
