/*
 * Stand-in for the IDE's injected MSP430 memory protection page
 * (com.ti.common.project.ui.internal.properties.Msp430MemoryConfigurationPropertiesPage): an extra
 * tab of a ConfigurationPropertiesPage. Its type is CommonProjectUIMessages
 * .configurationPropertiesPage_msp430Mpu_type or _msp430Ipe_type; its body composite is created on
 * demand once the page was added to a ConfigurationPropertiesPage (addInjectedPage).
 */
package com.ti.common.project.ui.internal.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class Msp430MemoryConfigurationPropertiesPage {

	private final String type;
	private ConfigurationPropertiesPage container;
	private Composite parent;
	private Composite body;
	private String errorMessage;

	public Msp430MemoryConfigurationPropertiesPage(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/** Tab text. */
	public String getTitle() {
		return type;
	}

	void attach(ConfigurationPropertiesPage container, Composite parent) {
		this.container = container;
		this.parent = parent;
	}

	/** The page body; null while the page is not added to a page that shows controls. */
	public Composite getControl() {
		if ((body == null || body.isDisposed()) && parent != null && !parent.isDisposed()) {
			body = new Composite(parent, SWT.NONE);
			body.setLayout(new GridLayout());
		}
		return body;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** Always null: the stand-in page has no warnings of its own. */
	public String getWarningMessage() {
		return null;
	}

	/** Shows this page's messages (and validity) on the containing page. */
	public void synchronize() {
		if (container != null) {
			container.updateMessages();
		}
	}

	public void dispose() {
		if (body != null && !body.isDisposed()) {
			body.dispose();
		}
		body = null;
		parent = null;
		container = null;
	}
}
