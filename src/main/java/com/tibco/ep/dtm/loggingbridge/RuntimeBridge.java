package com.tibco.ep.dtm.loggingbridge;

/**
 * Interface to the runtime JNI code.
 * 
 *          Class is package private, not public.
 */
class RuntimeBridge
{
    /**
     * Every method here is native; calling one before its implementing library is loaded throws
     * UnsatisfiedLinkError.
     */
    static native RuntimeLogEvent read(String engineName, long prevID) throws RuntimeBridgeException;

    static native void destroy(String engineName);

    static native void start(String engineName, long fiTime);
    
    static native void stop(String engineName);
    
    static native int getFilter(int level);
    
    static native void restoreConsoleOutput();
    
    static native String getBootstrapLogName();
    
    static native long getStartingOffset();
    
}
