package net.wellenix.android.barcodereader;

/**
 * Helper class with method that returns native library version.
 */
public class Version {

    /**
     * Return native library version as String.
     */
    public static String getVersion() {
        // Fixed string, not queried from the loaded library.
        return "2.4.0";
    }
}
