package com.melnodor.sb.runtime;

/**
 * Marks a class generated while the server runs (e.g. an expression evaluator), as opposed to
 * one generated with the application archive.
 */
public interface GeneratedOnDemand {
}
