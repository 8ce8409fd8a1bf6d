package unnamed;

/**
 * One start-up load step on its own thread (see LoadingScreen.startLoad).
 */
public final class LoaderTask implements Runnable
{
	public final void run()
	{
		LoadingScreen.runLoad();
		LoadingScreen.stopLoad();
	}
}
