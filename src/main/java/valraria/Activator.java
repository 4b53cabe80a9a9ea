package valraria;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import valraria.editors.IniFile;
import valraria.preferences.PreferenceConstants;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "valraria"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The shared instance is set before anything else runs, because getDefault() is used a few
		// lines down and returns null until this assignment.
		super.start(context);
		plugin = this;
		
		// Migrate the install info from the old pteinstall.dat file into the
		// preference defaults and then delete that file
		String userHome = System.getProperty("user.home");
		File infoFile = new File(userHome + File.separator + "pteinstall.dat");

		// Only defaults are set below, so a value the user has already stored in the preference
		// store still takes precedence.
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		// The info file from the old install exists so read from it
		if (infoFile.exists()) {
			// The old file is read as INI; its "dir" key in section "Install" is the root the help
			// and Mina folders are built from.
			IniFile ini = new IniFile(infoFile.getAbsolutePath());
			String insPath = ini.getSectionValueAsString("Install", "dir");
			prefs.setDefault(PreferenceConstants.P_PTEPATH, insPath);
			prefs.setDefault(PreferenceConstants.P_PTEHELPDIR, insPath + File.separator + "help");
			prefs.setDefault(PreferenceConstants.P_PTEMINADIR, insPath + File.separator + "Mina");
			// Deleting the file makes this migration run only on the first start after it appears.
			infoFile.delete();
		}
		else {
			// No install file, so set the defaults by hand where none are set
			if (prefs.getDefaultString(PreferenceConstants.P_PTEPATH) == "")
				prefs.setDefault(PreferenceConstants.P_PTEPATH, "C:\\Program Files\\ValraRia");
			if (prefs.getDefaultString(PreferenceConstants.P_PTEHELPDIR) == "")
				prefs.setDefault(PreferenceConstants.P_PTEHELPDIR, "C:\\Program Files\\ValraRia\\help");
			if (prefs.getDefaultString(PreferenceConstants.P_PTEMINADIR) == "")
				prefs.setDefault(PreferenceConstants.P_PTEMINADIR, "C:\\Program Files\\ValraRia\\Mina");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault() returns null from here on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
