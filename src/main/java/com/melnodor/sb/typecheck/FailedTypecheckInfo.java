/*
 * Represents an operator whose typecheck failed. It is marked as having errors from the moment it
 * is constructed, orFailed turns a null typecheck result into one, and asking it for a generator
 * throws.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;

/**
 * What an operator typechecker returns when the operator has errors and no real result can be
 * built: no output schemas, and always marked as having errors. An application holding one is
 * never generated.
 */
public class FailedTypecheckInfo extends TypecheckInfo {

    public FailedTypecheckInfo() {
        // The flag is set in the constructor, so every instance reports errors without callers
        // having to mark it.
        setHasErrors(true);
    }

    /** info itself, or a FailedTypecheckInfo when it is null. */
    public static TypecheckInfo orFailed(TypecheckInfo info) {
        return info != null ? info : new FailedTypecheckInfo();
    }

    @Override
    public OpGenerator createGenerator() {
        // Generation is refused with IllegalStateException, so reaching this means an operator
        // with errors was not stopped earlier.
        throw new IllegalStateException("An operator with typecheck errors cannot be generated");
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.NONE;
    }
}
