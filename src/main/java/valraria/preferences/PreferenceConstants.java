/*
 * Defines the string keys under which plug-in settings are saved and looked up in the preference
 * store.
 */
package valraria.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 * Read and written by the directory field editor on the ValraRia preference page.
	 */
	public static final String P_PTEPATH = "ptePathPref";
	public static final String P_PTEHELPDIR = "pteHelpDir";
	public static final String P_PTEMINADIR = "pteMinaDir";
	/**
	 * Holds the boolean from the debug-mode checkbox on the same page.
	 */
	public static final String P_DEBUGMODE = "debugModePref";
	public static final String P_LASTDIR = "lastDirPref";
}
