/*
 * Stand-in for the IDE's resource explorer (com.ti.ccstudio.resource.explorer): not the real explorer,
 * only a plain view that obtains the project delegate the way the IDE does (the first "delegate" of
 * the extension point host.stubs.projectDelegates) and lets a user make each of its calls and see the answer.
 */
package com.ti.ccstudio.resource.explorer.internal;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import com.ti.ccstudio.resource.explorer.IProjectDelegate;
import com.ti.ccstudio.resource.explorer.IProjectDelegate.IProjectListener;
import com.ti.common.project.core.internal.StubsPlugin;

/**
 * createPartControl builds the input fields and one button per delegate call, then creates the
 * delegate from the extension registry. With no delegate the buttons are disabled and a message
 * shown; otherwise the view registers its listener, which dispose removes again. Each button runs
 * its call on the UI thread and appends the formatted answer to the output. Listener callbacks are
 * moved to the display thread, where they call getImportedProjects and update a running count on
 * the change label.
 */
public class ResourceExplorerView extends ViewPart {
	public static final String ID = "com.ti.ccstudio.resource.explorer.internal.ResourceExplorerView";
	public static final String EXTENSION_POINT = StubsPlugin.PLUGIN_ID + ".projectDelegates";

	private IProjectDelegate delegate;
	private final IProjectListener listener = this::projectChanged;
	private int changes;
	private Text name;
	private Text device;
	private Text isa;
	private Text path;
	private Text openFile;
	private Text connection;
	private Button askLocation;
	private Label changeLine;
	private Text output;

	/** Creates the delegate of the first registered "delegate" element; null when there is none. */
	public static IProjectDelegate createDelegate() throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if ("delegate".equals(element.getName())) {
				return (IProjectDelegate) element.createExecutableExtension("class");
			}
		}
		return null;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		name = field(parent, "Project name:");
		device = field(parent, "Device:");
		isa = field(parent, "ISA family:");
		path = field(parent, "Example folder, source folder or spec file:");
		openFile = field(parent, "File to open (project relative):");
		connection = field(parent, "Connection:");
		askLocation = new Button(parent, SWT.CHECK);
		askLocation.setText("Ask for the project location");
		askLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new RowLayout());
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		button(buttons, "Import Example", () -> delegate.importProject(path(path), path(openFile), askLocation.getSelection()));
		button(buttons, "Create from Folder", () -> delegate.createProject(name.getText().trim(), device.getText().trim(),
				path(path), path(openFile), askLocation.getSelection()));
		button(buttons, "Create from Spec", () -> delegate.createProjectFromSpec(path(path), name.getText().trim(),
				device.getText().isBlank() ? null : device.getText().trim(), askLocation.getSelection()));
		button(buttons, "Build", () -> {
			delegate.buildProject(name.getText().trim());
			return "done";
		});
		button(buttons, "ISA Families", () -> delegate.getIntalledISAFamily());
		button(buttons, "Devices", () -> delegate.getDeviceVariants(isa.getText().trim()));
		button(buttons, "Imported Projects", () -> delegate.getImportedProjects());
		button(buttons, "Built Projects", () -> {
			// as the explorer asks: the imported projects first, which the built ones are pruned against
			delegate.getImportedProjects();
			return delegate.getBuiltProjects();
		});
		button(buttons, "Connections", () -> delegate.getAvailableConnections(name.getText().trim()));
		button(buttons, "Get Connection", () -> delegate.getConnection(name.getText().trim()));
		button(buttons, "Set Connection", () -> {
			delegate.setConnection(name.getText().trim(), connection.getText().trim());
			return "done";
		});

		changeLine = new Label(parent, SWT.NONE);
		changeLine.setText("onProjectChanged: not called yet");
		changeLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		output = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		try {
			delegate = createDelegate();
		} catch (CoreException | ClassCastException x) {
			StubsPlugin.getDefault().getLog().error("Cannot create the project delegate", x);
		}
		if (delegate == null) {
			output.setText("No project delegate is registered at " + EXTENSION_POINT);
			buttons.setEnabled(false);
		} else {
			delegate.addProjectListener(listener);
		}
	}

	private static Text field(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private static IPath path(Text text) {
		return text.getText().isBlank() ? null : IPath.fromOSString(text.getText().trim());
	}

	/** A button that makes the call and appends "label: answer" to the output. */
	private void button(Composite parent, String label, Supplier<Object> call) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.addListener(SWT.Selection, e -> {
			Object answer = call.get();
			if (!output.isDisposed()) {
				output.append(label + ": " + format(answer) + "\n");
			}
		});
	}

	private static String format(Object answer) {
		if (answer instanceof String[]) {
			return ((String[]) answer).length == 0 ? "(none)" : String.join(", ", (String[]) answer);
		}
		if (answer instanceof IProject) {
			IProject project = (IProject) answer;
			return project.getName() + " at " + project.getLocation();
		}
		return answer == null ? "(none)" : answer.toString();
	}

	/** Told on any thread: re-reads the imported projects, as the explorer does, and shows the call on the change line. */
	private void projectChanged() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			if (!changeLine.isDisposed()) {
				delegate.getImportedProjects();
				changeLine.setText("onProjectChanged: called " + ++changes + " times, last at "
						+ LocalTime.now().truncatedTo(ChronoUnit.SECONDS));
			}
		});
	}

	@Override
	public void setFocus() {
		name.setFocus();
	}

	@Override
	public void dispose() {
		if (delegate != null) {
			delegate.removeProjectListener(listener);
		}
		super.dispose();
	}
}
