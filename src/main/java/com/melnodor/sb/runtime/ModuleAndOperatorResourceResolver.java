package com.melnodor.sb.runtime;

/**
 * Resolves both modules and operator resources, e.g. from an application archive.
 */
public interface ModuleAndOperatorResourceResolver extends ModuleResolver, OperatorResourceResolver {
}
