package net.wellenix.android.components.camerareader;

/**
 * Helper class to get version of library in a simple way.
 */
public class Version
{

	/**
	 * Get current version of library.
	 *
	 * @return Returns string with current library version.
	 */
	public static String getVersion()
	{
		// Library version string, returned as a fixed constant.
		return "2.4.0";
	}

}
