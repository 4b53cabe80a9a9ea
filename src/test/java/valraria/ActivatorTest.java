/*
 * Checks two things about the plug-in's preferences. Starting the plug-in must take the install
 * directory, set by the valraria.install system property, into the preference defaults. The
 * ValraRia preference page must show that directory and store both an edited directory and the
 * debug check box. The second test resets what it changed, so later tests see the defaults again.
 */
package valraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import valraria.preferences.ValraRiaPage;

public class ActivatorTest {

	/**
	 * Both tests compare against this path, so the test run must set the property.
	 */
	static final String INSTALL = System.getProperty("valraria.install");

	@Test
	public void startTakesTheInstallFileIntoTheDefaults() {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		assertEquals(INSTALL, prefs.getDefaultString("ptePathPref"));
		assertEquals(INSTALL + File.separator + "help", prefs.getDefaultString("pteHelpDir"));
		assertEquals(INSTALL + File.separator + "Mina", prefs.getDefaultString("pteMinaDir"));
		// The help and Mina defaults are the install path plus a subfolder, and no pteinstall.dat
		// may be left in the user's home.
		assertFalse(new File(System.getProperty("user.home"), "pteinstall.dat").exists());
	}

	@Test
	public void preferencePageStoresDirectoryAndDebugMode() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "valraria.preferences.ValraRiaPage", null, null);
		// Without blocking, open returns at once, so the test can drive the page while the dialog
		// is still showing.
		dialog.setBlockOnOpen(false);
		dialog.open();
		ValraRiaPage page = (ValraRiaPage) dialog.getSelectedPage();
		assertEquals("ValraRia", page.getTitle());
		Text dir = Ui.find(page.getControl(), Text.class, t -> true);
		Button debug = Ui.find(page.getControl(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
		assertEquals(INSTALL, dir.getText());
		assertFalse(debug.getSelection());
		String other = new File(INSTALL, "help").getPath();
		dir.setText(other);
		debug.setSelection(true);
		// setSelection sends no event of its own, so the Selection listener is called by hand for
		// the page to see the change.
		debug.notifyListeners(SWT.Selection, new Event());
		Ui.button(dialog.getShell(), "Apply and Close").notifyListeners(SWT.Selection, new Event());
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		try {
			// After Apply and Close, the dialog's shell is null because the dialog has closed.
			assertTrue(dialog.getShell() == null);
			assertEquals(other, prefs.getString("ptePathPref"));
			assertTrue(prefs.getBoolean("debugModePref"));
		} finally {
			// Putting both keys back to their defaults keeps this test's values from reaching
			// other tests.
			prefs.setToDefault("ptePathPref");
			prefs.setToDefault("debugModePref");
		}
	}
}
