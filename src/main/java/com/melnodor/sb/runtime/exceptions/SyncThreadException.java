/*
 * Wraps a failure from a scheduled ModuleRunnable task as an EvalException whose message names the
 * task's runtime class.
 */
package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.util.Msg;

public class SyncThreadException extends EvalException {
	private static final long serialVersionUID = -135131064820606355L;

	public SyncThreadException(ModuleRunnable mr, Throwable t) {
		// mr must not be null, because its class name is read to build the message; t becomes the
		// cause.
		super(Msg.format("Exception in scheduled task {0}", mr.getClass().getName()), t);
	}
}
