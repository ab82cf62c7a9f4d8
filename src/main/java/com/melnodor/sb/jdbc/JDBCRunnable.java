/*
 * One piece of database work that may throw any exception; JDBCRunner turns its failures into
 * typecheck errors.
 */
package com.melnodor.sb.jdbc;

/**
 * Work against a database that {@link JDBCRunner} runs with a time limit.
 */
public interface JDBCRunnable {

    void run() throws Exception;
}
