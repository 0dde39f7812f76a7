package progress.message.zclient;

/**
 * used for storing/retrieving version information
 *
 */
final class VersionInfo {

    /**
     * revision number of this software package
     */
    static final byte revision = 23;

    /**
     * MAJOR_VERSION is the major version of this software package
     */
    static final short MAJOR_VERSION = 3;

    /**
     * MINOR_VERSION is the minor version of this software package
     */
    static final byte MINOR_VERSION = 5;

    /**
     * BUILD_NUMBER is the build number of this software package
     */
    static final int BUILD_NUMBER = 152;

    /**
     * Built from the two constants, e.g. "3.5"; not final, so it can be reassigned.
     */
    static String VERSION_STRING = MAJOR_VERSION + "." + MINOR_VERSION;
    static final int VERSION_ID = 2000501;

    static final int patchVersion = 0;

    public static void main(String[] args) {
        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        System.out.println("MINOR_VERSION=" + MINOR_VERSION);
        System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
    }
}
