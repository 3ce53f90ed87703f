/*
 * Holds fixed build settings as compile-time constants: version name and code, build type, flavor,
 * base package and a debug flag.
 */
package tv.belsario.repackaged;

/**
 * Contains constants from the build configuration.
 */
public final class BelsarioBuildInfo {

	public static final String VERSION_NAME = "6.9.4-test-rc1";
	public static final int VERSION_CODE = 259;
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "secure";
	public static final String BASE_PACKAGE = "tv.belsario";
	public static final boolean IS_DEBUG = false;

}
