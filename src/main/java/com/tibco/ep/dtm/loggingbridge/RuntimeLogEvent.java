/*
 * Holds one runlog record as immutable values, set once by the package-private constructor and
 * read back through getters; the event time is carried as whole seconds plus a separate nanosecond
 * offset.
 */
package com.tibco.ep.dtm.loggingbridge;

/**
 * Class to carry data read from a runlog.
 */
class RuntimeLogEvent
{
    private final long timestampSeconds;
    private final long nanosecondOffset;
    private final int level;
    private final int categoryCode;
    private final int threadID;
    private final int processID;
    private final String fileName;
    private final int lineNumber;
    private final String message;

    /**
     * Callers must pass lineNumber before fileName; this differs from the field order, and
     * swapping them still compiles only if types match, which they do not.
     */
    RuntimeLogEvent(long timestampSeconds, long nanosecondOffset, int level, int categoryCode,
	    int threadID, int processID, int lineNumber, String fileName, String message)
    {
	this.timestampSeconds = timestampSeconds;
	this.nanosecondOffset = nanosecondOffset;
	this.level = level;
	this.categoryCode = categoryCode;
	this.threadID = threadID;
	this.processID = processID;
	this.lineNumber = lineNumber;
	this.fileName = fileName;
	this.message = message;
    }

    long getTimeStampSeconds()
    {
	return (this.timestampSeconds);
    }

    long getNanosecondOffset()
    {
	return (this.nanosecondOffset);
    }

    int getLevel()
    {
	return (this.level);
    }

    int getCategoryCode()
    {
	return (this.categoryCode);
    }


    /**
     * The int thread ID is widened to long on return, as is the process ID below.
     */
    long getThreadID()
    {
	return (this.threadID);
    }

    long getProcessID()
    {
	return (this.processID);
    }

    int getLineNumber()
    {
	return (this.lineNumber);
    }

    String getFileName()
    {
	return (this.fileName);
    }

    String getMessage()
    {
	return (this.message);
    }

}
