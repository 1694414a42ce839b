/*
 * Tests the value option editor on a shell of its own: the editor is initialised from a metadata
 * string, loaded from a preference store under the key "opt", and then its text field is set and
 * store() is called so the flag it composed can be read back. Metadata with supportsFlagMode gives
 * a check box as the label control; without it the label is a plain Label.
 */
package com.ti.ccstudio.project.ui.internal.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.internal.UITestUtil;

/** The value option editor: its metadata and the flag it composes from command and text. */
public class ValueOptionEditorTest {
	/** An option that only has a name. */
	private static final IOption OPTION = (IOption) Proxy.newProxyInstance(IOption.class.getClassLoader(),
			new Class<?>[] { IOption.class }, (proxy, method, args) -> "Optimization level");

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh shell; disposing it in
	 * tearDown disposes every composite and control the test made.
	 */
	private final Shell shell = new Shell();
	private final PreferenceStore store = new PreferenceStore();

	@After
	public void tearDown() {
		shell.dispose();
	}

	private ValueOptionEditor editor(String metaData, String storedValue) {
		Composite parent = new Composite(shell, SWT.NONE);
		ValueOptionEditor editor = new ValueOptionEditor();
		// init has to accept the metadata first; with null metadata it returns false and creates
		// no controls, as the next test asserts.
		assertTrue(editor.init(OPTION, metaData, "opt", parent));
		// The value goes into the store before setPreferenceStore and load, so load shows it in
		// the widgets.
		store.setValue("opt", storedValue);
		editor.setPreferenceStore(store);
		editor.load();
		return editor;
	}

	private static Text text(ValueOptionEditor editor) {
		// The label control and the text field share a parent; the first Text below it is the
		// field.
		return UITestUtil.find(editor.getAdjustedLabelControl().getParent(), Text.class, t -> true);
	}

	private String store(ValueOptionEditor editor, String text) {
		text(editor).setText(text);
		// store() writes the composed flag under "opt", which is read back as the result.
		editor.store();
		return store.getString("opt");
	}

	@Test
	public void withoutMetadataNoControlsAreCreated() {
		Composite parent = new Composite(shell, SWT.NONE);
		assertFalse(new ValueOptionEditor().init(OPTION, null, "opt", parent));
		assertEquals(0, parent.getChildren().length);
	}

	@Test
	public void flagModeChecksTheBoxForAStoredCommandAndComposesLongFlagsWithEquals() {
		ValueOptionEditor editor = editor("command=--opt_level; supportsFlagMode=true;", "3");
		Button box = (Button) editor.getAdjustedLabelControl();
		assertTrue((box.getStyle() & SWT.CHECK) != 0);
		assertEquals("Optimization level", box.getText());
		assertTrue(box.getSelection()); // "3" is read as "--opt_level=3"
		assertEquals("3", text(editor).getText());

		// A long command joins the text with "=": "2" gives "--opt_level=2", empty text gives the
		// bare command, and an unchecked box stores "" whatever the text is.
		assertEquals("--opt_level=2", store(editor, "2"));
		assertEquals("--opt_level", store(editor, ""));
		UITestUtil.press(box);
		assertFalse(text(editor).getEnabled());
		assertEquals("", store(editor, "4"));

		// the page enables the editor: the unchecked box keeps the text off, and no plain label is added
		Composite parent = box.getParent();
		editor.setEnabled(true, parent);
		assertFalse(text(editor).getEnabled());
		assertTrue(UITestUtil.findAll(parent, Label.class, l -> true).isEmpty());
		editor.setEnabled(false, parent);
		assertFalse(box.getEnabled());
	}

	@Test
	public void withoutFlagModeALabelAndShortCommandsAreJoinedDirectly() {
		// A short command is joined directly, "3" giving "-O3", and empty text stores "" rather
		// than "-O".
		ValueOptionEditor editor = editor("command=-O;", "");
		assertTrue(editor.getAdjustedLabelControl() instanceof Label);
		assertEquals("", text(editor).getText());
		assertEquals("-O3", store(editor, "3"));
		assertEquals("", store(editor, ""));
	}
}
