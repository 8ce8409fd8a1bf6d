package unnamed;

/**
 * STAND-IN for a sound player. The game has no sound (soundEnabled is false), so it only keeps
 * the resource name.
 */
public final class SoundPlayer
{
	private String name;

	public SoundPlayer(String name)
	{
		this.name = name;
	}
}
