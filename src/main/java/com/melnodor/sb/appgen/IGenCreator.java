/*
 * Lazily produces an application item's generator when it is first requested.
 */
package com.melnodor.sb.appgen;

/**
 * Creates the generator of an application item on first use (see AppGenUtil.getGen), so items
 * whose code is never asked for get no generator.
 */
public interface IGenCreator {
    Object create();
}
