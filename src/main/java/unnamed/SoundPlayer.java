package unnamed;

/**
 * Start-up sound player. The game has no sound (LogoCanvas.soundEnabled is false), so it only
 * keeps the resource name.
 */
public final class SoundPlayer
{
	private String name;

	public SoundPlayer(String name)
	{
		this.name = name;
	}
}
