/*
 * Three bit-mask constants; STATE_SIX is 2 | 4, so it contains STATE_TWO's bit.
 */
package vallevel;

public final class Flags {

	public final static int STATE_ONE = 1 << 0;
	public final static int STATE_TWO = 1 << 1;
	public final static int STATE_SIX = 1 << 1 | 1 << 2;

}
