package com.melvitix.profile;

/**
 * Starts a {@link Profiler} for a named step.
 */
public abstract class ProfilerFactory {

	private ProfilerFactory() {
	}

	public static Profiler start(String name) {
		return new Profiler(name);
	}
}
