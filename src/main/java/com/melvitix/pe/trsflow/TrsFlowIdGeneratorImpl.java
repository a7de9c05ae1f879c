package com.melvitix.pe.trsflow;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Makes flow ids that cannot be guessed from another one: the time in base 36 and a random part.
 */
public class TrsFlowIdGeneratorImpl implements TrsFlowIdGenerator {

	private static Random random = new SecureRandom();

	public String generate() {
		return Long.toString(System.currentTimeMillis(), 36)
				+ Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}
}
