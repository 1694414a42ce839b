/*
 * Stand-in for the IDE's properties page viewer base
 * (com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer): holds the page's
 * selectors/contributions as change listeners and broadcasts property changes to all of them.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.ArrayList;
import java.util.List;

public class BasePropertiesPageViewer {

	/** What a selector or contribution hears from the viewer. */
	public interface IChangeListener {
		/** A property (e.g. a selector's PROP__ id) changed. */
		void handleChange(String property);

		/** The device changed: forget initial values that depend on it. */
		void forgetInitialValues_deviceSpecific();

		/** The toolchain changed: forget initial values that depend on it. */
		void forgetInitialValues_toolChainSpecific();
	}

	private final List<IChangeListener> listeners = new ArrayList<IChangeListener>();
	private boolean basicMode;

	public void addChangeListener(IChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeChangeListener(IChangeListener listener) {
		listeners.remove(listener);
	}

	/** The listeners in registration order (a copy). */
	public List<IChangeListener> getChangeListeners() {
		return new ArrayList<IChangeListener>(listeners);
	}

	/** Basic mode hides the advanced rows (linker command file, runtime library). */
	public boolean isBasicMode() {
		return basicMode;
	}

	public void setBasicMode(boolean basicMode) {
		this.basicMode = basicMode;
	}

	public void notifyChange(String property) {
		notifyChange(property, false, false);
	}

	/**
	 * Tells every listener first to forget the initial values that the change invalidates, then
	 * that the property changed.
	 */
	public void notifyChange(String property, boolean deviceChanged, boolean toolChainChanged) {
		List<IChangeListener> current = getChangeListeners(); // listeners may (un)register meanwhile
		if (deviceChanged) {
			for (IChangeListener l : current) {
				l.forgetInitialValues_deviceSpecific();
			}
		}
		if (toolChainChanged) {
			for (IChangeListener l : current) {
				l.forgetInitialValues_toolChainSpecific();
			}
		}
		for (IChangeListener l : current) {
			l.handleChange(property);
		}
		changed(property);
	}

	/** Called after all listeners handled a change; does nothing here. */
	protected void changed(String property) {
	}
}
