package valraria;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the plug-in's windows the way a user does: the handlers are the widgets' own mouse-up,
 * key and selection listeners, and each dialog runs its own event loop, so a step for a dialog is
 * queued before the action that opens it.
 */
public class Ui {

	/** The first failure of a step that ran inside a window's event loop, rethrown once that window's opener returns. */
	static Throwable failure;

	static void rethrow() {
		Throwable t = failure;
		failure = null;
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t != null)
			throw (Error) t;
	}

	/** Reads a private field of a widget or dialog. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object obj, String name) {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(obj);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A left-button press and release on the control. */
	public static void click(Control control) {
		Event e = new Event();
		e.button = 1;
		control.notifyListeners(SWT.MouseDown, e);
		control.notifyListeners(SWT.MouseUp, e);
		rethrow();
	}

	/** Presses a key, with the modifier keys in stateMask. */
	public static void key(Control control, int keyCode, int stateMask) {
		Event e = new Event();
		e.keyCode = keyCode;
		e.character = keyCode == SWT.CR ? '\r' : 0;
		e.stateMask = stateMask;
		control.notifyListeners(SWT.KeyDown, e);
		control.notifyListeners(SWT.KeyUp, e);
	}

	/** Chooses the menu item with the given text. */
	public static void choose(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
				rethrow();
				return;
			}
		}
		throw new IllegalArgumentException(text);
	}

	/** The first control inside the parent that passes the test. */
	public static <T extends Control> T find(Control parent, Class<T> type, Predicate<T> test) {
		if (type.isInstance(parent) && test.test(type.cast(parent)))
			return type.cast(parent);
		if (parent instanceof Composite) {
			for (Control c : ((Composite) parent).getChildren()) {
				T found = find(c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The button with the given text inside the window. */
	public static Button button(Control parent, String text) {
		return find(parent, Button.class, b -> text.equals(b.getText()));
	}

	/** Runs the step inside the event loop of the next window of that type that opens. */
	public static <T extends Shell> void when(Class<T> type, Consumer<T> step) {
		Display display = Display.getCurrent();
		List<Shell> before = Arrays.asList(display.getShells());
		display.timerExec(20, new Runnable() {
			int tries = 0;

			public void run() {
				for (Shell s : display.getShells()) {
					if (s.getClass() == type && s.isVisible() && !before.contains(s)) {
						try {
							step.accept(type.cast(s));
						} catch (Throwable t) {
							if (failure == null)
								failure = t;
							s.dispose();
						}
						return;
					}
				}
				if (++tries < 500)
					display.timerExec(20, this);
			}
		});
	}

	/** Answers the next message box with the button (SWT.YES, SWT.NO, SWT.OK), and adds its message to the list. */
	public static void answer(int button, List<String> messages) {
		Display display = Display.getCurrent();
		display.timerExec(20, new Runnable() {
			int tries = 0;

			public void run() {
				try {
					Method modal = Display.class.getDeclaredMethod("getModalDialog");
					modal.setAccessible(true);
					Object dialog = modal.invoke(display);
					if (dialog instanceof MessageBox) {
						messages.add(((MessageBox) dialog).getMessage());
						Class<?> os = Display.class.getClassLoader().loadClass("org.eclipse.swt.internal.gtk.OS");
						os.getMethod("g_signal_emit_by_name", long.class, byte[].class, long.class)
								.invoke(null, (Long) get(dialog, "handle"), "response\0".getBytes(), (long) button);
						return;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				if (++tries < 500)
					display.timerExec(20, this);
			}
		});
	}

	/** Runs the events that are waiting. */
	public static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
		}
	}
}
