package valraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import valraria.preferences.ValraRiaPage;

public class ActivatorTest {

	static final String INSTALL = System.getProperty("valraria.install");

	@Test
	public void startTakesTheInstallFileIntoTheDefaults() {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		assertEquals(INSTALL, prefs.getDefaultString("ptePathPref"));
		assertEquals(INSTALL + File.separator + "help", prefs.getDefaultString("pteHelpDir"));
		assertEquals(INSTALL + File.separator + "Mina", prefs.getDefaultString("pteMinaDir"));
		assertFalse(new File(System.getProperty("user.home"), "pteinstall.dat").exists());
	}

	@Test
	public void preferencePageStoresDirectoryAndDebugMode() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "valraria.preferences.ValraRiaPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		ValraRiaPage page = (ValraRiaPage) dialog.getSelectedPage();
		assertEquals("ValraRia", page.getTitle());
		Text dir = find(page.getControl(), Text.class, SWT.NONE);
		Button debug = find(page.getControl(), Button.class, SWT.CHECK);
		assertEquals(INSTALL, dir.getText());
		assertFalse(debug.getSelection());
		String other = new File(INSTALL, "help").getPath();
		dir.setText(other);
		debug.setSelection(true);
		debug.notifyListeners(SWT.Selection, new Event());
		Ui.button(dialog.getShell(), "Apply and Close").notifyListeners(SWT.Selection, new Event());
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		try {
			assertTrue(dialog.getShell() == null);
			assertEquals(other, prefs.getString("ptePathPref"));
			assertTrue(prefs.getBoolean("debugModePref"));
		} finally {
			prefs.setToDefault("ptePathPref");
			prefs.setToDefault("debugModePref");
		}
	}

	/** The first control of the type, with the style bit when one is given. */
	static <T extends Control> T find(Control control, Class<T> type, int style) {
		if (type.isInstance(control) && (style == SWT.NONE || (control.getStyle() & style) != 0))
			return type.cast(control);
		if (control instanceof Composite) {
			for (Control c : ((Composite) control).getChildren()) {
				T found = find(c, type, style);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
