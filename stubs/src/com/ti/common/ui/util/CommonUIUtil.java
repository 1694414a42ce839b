/*
 * Stand-in for the IDE's common UI helpers (com.ti.common.ui.util.CommonUIUtil): SWT layout helpers
 * and XCombo, a combo wrapper whose items map display text to a value through widget data.
 */
package com.ti.common.ui.util;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public final class CommonUIUtil {

	/** Most items a drop-down list shows without scrolling. */
	public static final int MAX_VISIBLE_ITEMS = 15;

	private CommonUIUtil() {
	}

	/**
	 * A combo whose items are display texts; the value of an item is kept as widget data under the
	 * item's text (setData(text, value) / getData(text)).
	 */
	public static class XCombo {
		private final Combo combo;
		private final boolean autoVisibleItemCount;

		public XCombo(Composite parent, int style, boolean autoVisibleItemCount) {
			this.combo = new Combo(parent, style);
			this.autoVisibleItemCount = autoVisibleItemCount;
		}

		public Combo getControl() {
			return combo;
		}

		private boolean isReadOnly() {
			return (combo.getStyle() & SWT.READ_ONLY) != 0;
		}

		public void add(String item) {
			combo.add(item);
			itemsChanged();
		}

		public void add(String item, int index) {
			combo.add(item, index);
			itemsChanged();
		}

		public void removeAll() {
			combo.removeAll();
		}

		private void itemsChanged() {
			if (autoVisibleItemCount) {
				combo.setVisibleItemCount(computeListHeight(combo.getItemCount()));
			}
		}

		/** The shown text; for a read-only combo the selected item's text, "" when none is selected. */
		public String getText() {
			if (isReadOnly()) {
				int i = combo.getSelectionIndex();
				return i >= 0 ? combo.getItem(i) : ""; //$NON-NLS-1$
			}
			return combo.getText();
		}

		/**
		 * Shows the text. A read-only combo selects the item with that text; a text that is no item
		 * clears the selection, so getText() then returns "".
		 */
		public void setText(String text) {
			if (isReadOnly()) {
				int i = text == null ? -1 : combo.indexOf(text);
				if (i >= 0) {
					combo.select(i);
				} else {
					combo.deselectAll();
				}
			} else {
				combo.setText(text == null ? "" : text); //$NON-NLS-1$
			}
		}

		public void select(int index) {
			combo.select(index);
		}

		public int getSelectionIndex() {
			return combo.getSelectionIndex();
		}

		public int getItemCount() {
			return combo.getItemCount();
		}

		public void setVisibleItemCount(int count) {
			combo.setVisibleItemCount(count);
		}

		public void setData(String key, Object value) {
			combo.setData(key, value);
		}

		public Object getData(String key) {
			return combo.getData(key);
		}

		public void addModifyListener(ModifyListener listener) {
			combo.addModifyListener(listener);
		}

		public void addSelectionListener(SelectionListener listener) {
			combo.addSelectionListener(listener);
		}
	}

	public static XCombo createCombo(Composite parent, int style) {
		return createCombo(parent, style, false);
	}

	/**
	 * @param autoVisibleItemCount when true the drop-down list grows with the items added (up to
	 *            MAX_VISIBLE_ITEMS)
	 */
	public static XCombo createCombo(Composite parent, int style, boolean autoVisibleItemCount) {
		return new XCombo(parent, style, autoVisibleItemCount);
	}

	/**
	 * Grid data filling the cell; a horizontally grabbing control gets a preferred width of 20
	 * characters so that a long text does not widen the page.
	 */
	public static GridData createGridData(Control control, boolean grabHorizontal, boolean grabVertical) {
		GridData gd = new GridData(SWT.FILL, grabVertical ? SWT.FILL : SWT.CENTER, grabHorizontal, grabVertical);
		if (grabHorizontal) {
			gd.widthHint = new PixelConverter(control).convertWidthInCharsToPixels(20);
		}
		return gd;
	}

	/** Width hint of a push button: its preferred width, at least the dialog button width. */
	public static int computeWidthHint(Button button) {
		int minimum = new PixelConverter(button).convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		return Math.max(minimum, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
	}

	/** Number of visible drop-down items for a list of itemCount items: 1..MAX_VISIBLE_ITEMS. */
	public static int computeListHeight(int itemCount) {
		return Math.max(1, Math.min(itemCount, MAX_VISIBLE_ITEMS));
	}

	/** Adds an empty row: a label spanning all columns of the parent's grid layout. */
	public static void createSpace(Composite parent) {
		Label space = new Label(parent, SWT.NONE);
		Layout layout = parent.getLayout();
		int columns = layout instanceof GridLayout ? ((GridLayout) layout).numColumns : 1;
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, columns, 1);
		gd.heightHint = new PixelConverter(space).convertHeightInCharsToPixels(1) / 2;
		if (layout instanceof GridLayout || layout == null) {
			space.setLayoutData(gd);
		}
	}

	/**
	 * Lays the composite out again after its content changed, and enlarges the shell when the content
	 * no longer fits. Null or disposed composites are ignored. The parents are left alone: a page
	 * still being created gets its size (and so its layout) from its dialog afterwards.
	 */
	public static void repack(Composite composite) {
		if (composite == null || composite.isDisposed()) {
			return;
		}
		composite.layout(true, true);
		Shell shell = composite.getShell();
		Point size = shell.getSize();
		Point preferred = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		if (shell.isVisible() && (preferred.x > size.x || preferred.y > size.y)) {
			shell.setSize(Math.max(size.x, preferred.x), Math.max(size.y, preferred.y));
			shell.layout(true, true);
		}
	}

	/** Selects and reveals the resource in the window's navigation views. */
	public static void selectAndReveal(IResource resource, IWorkbenchWindow window) {
		if (resource == null || window == null) {
			return;
		}
		BasicNewResourceWizard.selectAndReveal(resource, window);
	}
}
