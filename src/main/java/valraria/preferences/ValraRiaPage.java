package valraria.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import valraria.Activator;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself. <p> This page
 * is used to modify preferences only. They are stored in the preference store
 * that belongs to the main plug-in class. That way, preferences can be accessed
 * directly via the preference store.
 */

public class ValraRiaPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public ValraRiaPage() {
		// GRID style lays the field editors out in aligned columns, sized to the editor needing
		// the most.
		super(FieldEditorPreferencePage.GRID);
		// Field editors load and save through this store, the one the plug-in's preferences are
		// read from.
		setPreferenceStore( Activator.getDefault().getPreferenceStore() );
		// The image path resolves relative to this class, so pte_32.png must sit in the same
		// package.
		setImageDescriptor( ImageDescriptor.createFromFile( ValraRiaPage.class, "pte_32.png" ) );
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common
	 * GUI blocks needed to manipulate various types of preferences. Each field
	 * editor knows how to save and restore itself.
	 */
	public void createFieldEditors() {
		// Only these two keys get editors; the other constants are not shown on this page.
		addField( 
				new DirectoryFieldEditor( PreferenceConstants.P_PTEPATH,
						"ValraRia Directory:", getFieldEditorParent() ) );

		addField( 
				new BooleanFieldEditor( PreferenceConstants.P_DEBUGMODE,
						"Debug Mode. (Adds debug output to generated code.)", 
						getFieldEditorParent() ) );
	}

	public void init(IWorkbench workbench) {
		setDescription("\t\t\tValraRia by Dana Moreau");
		setTitle( "ValraRia" );
	}
}
