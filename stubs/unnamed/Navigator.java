package unnamed;

/**
 * STAND-IN for the score service, which cannot be had: the game hands the score over here and
 * goes on. open records the last score it is given (and prints it); there is no network.
 */
public final class Navigator
{
	public static int lastState = -1;
	public static int lastScore = -1;

	public static void open(int state, int score)
	{
		lastState = state;
		lastScore = score;
		System.out.println("Navigator stand-in: score " + score + " (state " + state + ")");
	}
}
