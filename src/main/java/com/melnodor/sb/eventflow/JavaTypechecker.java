/*
 * Reads the class name, instance parameters, cluster-awareness settings and parallel queue storage
 * from the operator's parameters. It hands them all to JavaTypecheckInfo.createTypecheckInfo,
 * which loads and checks the class. The required output count is only known from that result, so
 * requireOutputs comes last, and any failure returns a FailedTypecheckInfo rather than null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for a Java operator: parameter class names the user's operator class, whose
 * instance parameters are set from the operator's other properties; the class itself says how
 * many ports it has and what it outputs (JavaTypecheckInfo loads it and runs its typecheck).
 */
@TypeChecker("java")
public class JavaTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        JavaParamsIr params = (JavaParamsIr) ctxt.getOperatorIr().getOpParams();
        Loc<String> className = params.className().getLocated();
        // A missing or empty class name stops here, before anything tries to use the name.
        if (!errorIfTrue(className == null || Util.isEmpty(Loc.unwrap(className)), getLocation(),
                Msg.format("Java operator {0} names no class", ctxt.getName())))
            return new FailedTypecheckInfo();
        // Copied into a LinkedHashMap, which keeps the entries in the order the source map gives
        // them.
        Map<LocatedString, LocatedString> instanceParams = new LinkedHashMap<LocatedString, LocatedString>();
        for (Map.Entry<LocatedString, LocatedString> e : params.instanceParams().entrySet())
            instanceParams.put(e.getKey(), e.getValue());

        ClusterAwareIr clusterAware = params.clusterAware();
        ClusterAwareIr.ClusterAwareType type = clusterAware.clusterAwareType().get();
        List<String> partitions = clusterAware.clusterAwareActivePartitions().getStrings();
        Integer activeNodes = clusterAware.clusterAwareActiveNodes().get();
        StorageMethod queueMethod = params.multiplicity().parallelRegionQueueStorageMethod().get();

        // The autostart flag is true for every cluster-aware type except DONT_AUTOSTART. A missing
        // active-node count becomes 1, missing partitions stay null, and a missing queue storage
        // method becomes NONE.
        TypecheckInfo info = JavaTypecheckInfo.createTypecheckInfo(ctxt.getName(), ctxt.newExprContext(), app,
                ctxt.getInputTupleItems(), LocatedString.wrap(Loc.unwrap(className), className),
                Loc.wrap(type != ClusterAwareIr.ClusterAwareType.DONT_AUTOSTART, getLocation()),
                type, false, clusterAware.clusterAwareActiveAvailabilityZone().get(),
                activeNodes == null ? 1L : activeNodes.longValue(),
                partitions == null ? null : partitions.toArray(new String[partitions.size()]),
                getStorageMethod(), queueMethod == null ? StorageMethod.NONE : queueMethod,
                instanceParams, getLocation(), getErrors());
        if (info == null)
            return new FailedTypecheckInfo();
        // Set from the output schema count of the info built from the loaded class.
        requireOutputs(info.getOutputSchemaCount());
        return info;
    }
}
