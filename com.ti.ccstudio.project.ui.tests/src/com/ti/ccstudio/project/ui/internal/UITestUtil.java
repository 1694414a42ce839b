package com.ti.ccstudio.project.ui.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/** Drives real widgets the way a user does: find them, set them, press buttons, wait for the UI. */
public final class UITestUtil {
	private UITestUtil() {
	}

	/** Runs the event loop until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return condition.getAsBoolean();
	}

	public static void spin() {
		waitFor(() -> false, 100);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> findAll(Control root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && filter.test((T) root)) {
			found.add((T) root);
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(findAll(child, type, filter));
			}
		}
		return found;
	}

	public static <T extends Control> T find(Control root, Class<T> type, Predicate<T> filter) {
		List<T> found = findAll(root, type, filter);
		if (found.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " found");
		}
		return found.get(0);
	}

	public static Button button(Control root, String text) {
		return find(root, Button.class, b -> b.getText().replace("&", "").equals(text));
	}

	/** Selects the control as a click does (a check box toggles first). */
	public static void press(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection((button.getStyle() & SWT.RADIO) != 0 || !button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
		spin();
	}
}
