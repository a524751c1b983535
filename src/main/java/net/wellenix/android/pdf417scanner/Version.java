/*
 * Reports the library version as a fixed string.
 */
package net.wellenix.android.pdf417scanner;

public class Version {
    public static String getVersion() {
        return "2.4.0";
    }
}
