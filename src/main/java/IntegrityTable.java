/**
 * The values that GameFlow's integrityKeyN fields must match: entry N for key N. Entries 0..7
 * have no key.
 */
final class IntegrityTable
{
	/**
	 * The leading zeros keep each value at its key's index.
	 */
	static final int[] keys = { 0, 0, 0, 0, 0, 0, 0, 0, 62035, 7027, 32473, 44130, 25362, 29087 };
}
