package nz.co.meldavia.android.util;

import java.util.Random;

public class JSARandomUtil {

	// field
	private static char[] HEX_CHARACTERS;

	// methods
	private static synchronized void initialiseHexCharacters() {
		// Built once under the class lock. Every caller goes through this synchronized method
		// before reading the table.
		if (HEX_CHARACTERS == null) {
			// 36 slots: 10 digits then 26 lowercase letters. Output therefore covers 0-9 and a-z,
			// not only hex digits.
			HEX_CHARACTERS = new char[10 + 26];
	
			for (int i = 0; i < 10; i++) {
				HEX_CHARACTERS[i] = (char)('0' + i);
			}
	
			for (int i = 0; i < 26; i++) {
				HEX_CHARACTERS[10 + i] = (char)('a' + i);
			}
		}
	}

	/**
	 * Generates a random hex string (0-9, a-z)
	 * @param length The length of the string to generate
	 * @return The random string
	 */
	public static String randomHexString(int length) {
		return randomHexString(length, new Random());
	}

	/**
	 * Generates a random hex string (0-9, a-z)
	 * @param length The length of the string to generate
	 * @param random The random object to use
	 * @return The random string
	 */
	public static String randomHexString(int length, Random random) {
		// Lengths below 1 are rejected, so the result always has at least one character.
		if (length < 1) {
			throw new IllegalArgumentException();
		}

		initialiseHexCharacters();

		char[] s = new char[length];

		for (int i = 0; i < length; i++) {
			s[i] = HEX_CHARACTERS[random.nextInt(HEX_CHARACTERS.length)];
		}

		return new String(s);
	}

	/**
	 * Calculate a random integer between the specified bounds (inclusive, exclusive)
	 * @param min The lower bound
	 * @param max The upper bound
	 * @return The random integer
	 */
	public static int randomInt(int min, int max) {
		return nextInt(new Random(), min, max);
	}

	/**
	 * Calculate a random integer between the specified bounds (inclusive, exclusive)
	 * @param min The lower bound
	 * @param max The upper bound
	 * @param exclude integers to exclude from the result
	 * @return The random integer
	 */
	public static int randomInt(int min, int max, int[] exclude) {
		return nextInt(new Random(), min, max, exclude);
	}

	/**
	 * Calculate a random integer between the specified bounds (inclusive, exclusive)
	 * @param random The random object to use
	 * @param min The lower bound
	 * @param max The upper bound
	 * @return The random integer
	 */
	public static int nextInt(Random random, int min, int max) {
		if (random == null || min >= max) {
			throw new IllegalArgumentException();
		}

		// Example: min 5, max 8 gives nextInt(3), which is 0..2, shifted to 5..7. max is never
		// returned.
		return random.nextInt(max - min) + min;
	}

	/**
	 * Calculate a random integer between the specified bounds (inclusive, exclusive)
	 * @param random The random object to use
	 * @param min The lower bound
	 * @param max The upper bound
	 * @param exclude integers to exclude from the result
	 * @return The random integer
	 */
	public static int nextInt(Random random, int min, int max, int[] exclude) {
		if (random == null || min >= max || exclude == null) {
			throw new IllegalArgumentException();
		}

		int n = nextInt(random, min, max);

		// Redraws until the value is not in exclude. At least one value of [min, max) must be left
		// unexcluded, or this never returns.
		while (JSAArrayUtil.contains(exclude, n)) {
			n = nextInt(random, min, max);
		}

		return n;
	}
}
