/*
 * Holds the state of one simulated stream while it runs: a random source, the task state,
 * counters, pacing values, the data-source position and JDBC settings. The random source is seeded
 * from the global seed and the stream name, so with a fixed seed each named stream repeats its
 * sequence from run to run. Most members are plain get/set pairs. Fields marked volatile, and the
 * AtomicLong counter, give reads that see the latest write from another thread. The other fields
 * carry no such marking.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of one simulated stream while it runs: its random source, task state, pacing window,
 * counters, and the settings of its data source. Shared by the stream's thread, its data reader
 * and its distributions.
 */
public class FeedSimGenerationContext {
	/** Seed of the random sources; set by --seed (or to the clock) before a simulation starts. */
	public static long RANDOM_SEED = System.nanoTime();

	/**
	 * May be null; the constructor then hashes the name as 0 and leaves the tuple rate at 0.0.
	 */
	private final SimStream simStream;
	/**
	 * One instance per context. Two streams with the same name and seed get identical sequences.
	 */
	private final Random random;

	/**
	 * Volatile makes each write visible to other threads, but a read followed by a set, such as
	 * incrementing tuplesProcessed, is not atomic.
	 */
	private volatile int simTaskState;
	private volatile long tuplesProcessed;
	private volatile double tupleRate;
	private int rateMethod;
	private int tupleBufferSize;
	/**
	 * AtomicLong lets the reader count lines while other threads read the count without locking.
	 */
	private final AtomicLong dataSourceLinesRead = new AtomicLong();
	private volatile boolean dataSourceDrained;
	private boolean fromDataSource;
	/**
	 * Plain fields without volatile; a write from one thread has no visibility guarantee for
	 * another.
	 */
	private long currentGeneration;
	private double dataSourceOrigin;
	private double windowOffset;
	private volatile double lastTimestampSent;
	private volatile String lastErrorMessage;
	private volatile Throwable lastException;

	/**
	 * Connection settings for a JDBC data source, kept as plain fields with their own getters and
	 * setters.
	 */
	private String jdbcURI;
	private String jdbcClassName;
	private int jdbcFetchSize;
	private String jdbcUserName;
	private String jdbcPassword;
	private String jdbcSql;

	/**
	 * The tuple rate starts at the stream's data rate per second, so the rate methods that set no
	 * rate of their own (average rate) still send at the configured rate.
	 */
	public FeedSimGenerationContext(SimStream simStream) {
		this.simStream = simStream;
		String name = simStream == null ? null : simStream.getName();
		// XOR with 0 leaves the seed unchanged, so an unnamed stream uses RANDOM_SEED as is.
		this.random = new Random(RANDOM_SEED ^ (name == null ? 0 : name.hashCode()));
		// Without processing options the tuple rate stays at 0.0 until setTupleRate is called.
		if (simStream != null && simStream.getProcessingOptions() != null) {
			this.tupleRate = simStream.getProcessingOptions().getDataRatePerSecond();
		}
	}

	public SimStream getSimStream() {
		return simStream;
	}

	public Random getRandom() {
		return random;
	}

	public int getSimTaskState() {
		return simTaskState;
	}

	public void setSimTaskState(int simTaskState) {
		this.simTaskState = simTaskState;
	}

	public long getTuplesProcessed() {
		return tuplesProcessed;
	}

	public void setTuplesProcessed(long tuplesProcessed) {
		this.tuplesProcessed = tuplesProcessed;
	}

	public double getTupleRate() {
		return tupleRate;
	}

	public void setTupleRate(double tupleRate) {
		this.tupleRate = tupleRate;
	}

	public int getRateMethod() {
		return rateMethod;
	}

	public void setRateMethod(int rateMethod) {
		this.rateMethod = rateMethod;
	}

	public int getTupleBufferSize() {
		return tupleBufferSize;
	}

	public void setTupleBufferSize(int tupleBufferSize) {
		this.tupleBufferSize = tupleBufferSize;
	}

	/** Lines (or rows) the data reader has queued so far. */
	public AtomicLong getDataSourceLinesRead() {
		// Returns the shared counter itself; callers update it with its atomic methods, since it
		// has no setter.
		return dataSourceLinesRead;
	}

	public boolean isDataSourceDrained() {
		return dataSourceDrained;
	}

	public void setDataSourceDrained(boolean dataSourceDrained) {
		this.dataSourceDrained = dataSourceDrained;
	}

	public boolean isFromDataSource() {
		return fromDataSource;
	}

	/**
	 * Setter for fromDataSource; note the "Is" in its name, unlike the getter.
	 */
	public void setIsFromDataSource(boolean fromDataSource) {
		this.fromDataSource = fromDataSource;
	}

	public long getCurrentGeneration() {
		return currentGeneration;
	}

	public void setCurrentGeneration(long currentGeneration) {
		this.currentGeneration = currentGeneration;
	}

	public double getDataSourceOrigin() {
		return dataSourceOrigin;
	}

	public void setDataSourceOrigin(double dataSourceOrigin) {
		this.dataSourceOrigin = dataSourceOrigin;
	}

	public double getWindowOffset() {
		return windowOffset;
	}

	public void setWindowOffset(double windowOffset) {
		this.windowOffset = windowOffset;
	}

	public double getLastTimestampSent() {
		return lastTimestampSent;
	}

	public void setLastTimestampSent(double lastTimestampSent) {
		this.lastTimestampSent = lastTimestampSent;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public Throwable getLastException() {
		return lastException;
	}

	public void setLastException(Throwable lastException) {
		this.lastException = lastException;
	}

	public String getJDBCURI() {
		return jdbcURI;
	}

	public void setJDBCURI(String jdbcURI) {
		this.jdbcURI = jdbcURI;
	}

	public String getJDBCClassName() {
		return jdbcClassName;
	}

	public void setJDBCClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

	public int getJDBCFetchSize() {
		return jdbcFetchSize;
	}

	public void setJDBCFetchSize(int jdbcFetchSize) {
		this.jdbcFetchSize = jdbcFetchSize;
	}

	public String getJDBCUserName() {
		return jdbcUserName;
	}

	public void setJDBCUserName(String jdbcUserName) {
		this.jdbcUserName = jdbcUserName;
	}

	public String getJDBCPassword() {
		return jdbcPassword;
	}

	public void setJDBCPassword(String jdbcPassword) {
		this.jdbcPassword = jdbcPassword;
	}

	public String getJDBCsql() {
		return jdbcSql;
	}

	public void setJDBCsql(String jdbcSql) {
		this.jdbcSql = jdbcSql;
	}
}
