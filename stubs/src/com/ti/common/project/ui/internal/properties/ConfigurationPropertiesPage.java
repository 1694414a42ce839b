/*
 * Stand-in for the IDE's configuration properties page
 * (com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage): a property page for the
 * active build configuration of a project. Its contributions (added with addContribution or
 * declared in the extension point host.stubs.configurationPropertiesPageContributions, element
 * "contribution", attribute "class") build their controls on the "Main" tab; injected pages get a
 * tab of their own. OK/Apply saves the contributions into the configuration and writes the project
 * description; a change of device family instead creates a duplicate project (createDuplicateProject),
 * and a change of toolchain saves into a new configuration (generateNewConfigurationName).
 */
package com.ti.common.project.ui.internal.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.CProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.StubsPlugin;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

public class ConfigurationPropertiesPage extends PropertyPage {

	public static final String EXTENSION_POINT_CONTRIBUTIONS = StubsPlugin.PLUGIN_ID
			+ ".configurationPropertiesPageContributions"; //$NON-NLS-1$

	protected final ConfigurationPropertiesPageViewer pageViewer = new ConfigurationPropertiesPageViewer(this);

	private final IProject project;
	private ICProjectDescription projectDescription;
	private TabFolder folder;
	private Composite mainArea;
	private final Map<Msp430MemoryConfigurationPropertiesPage, TabItem> injectedPages = new LinkedHashMap<Msp430MemoryConfigurationPropertiesPage, TabItem>();

	public ConfigurationPropertiesPage(IProject project) {
		this.project = project;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry == null ? new IConfigurationElement[0]
				: registry.getConfigurationElementsFor(EXTENSION_POINT_CONTRIBUTIONS);
		for (IConfigurationElement e : elements) {
			try {
				Object o = e.createExecutableExtension("class"); //$NON-NLS-1$
				if (o instanceof IConfigurationPropertiesPageContribution) {
					pageViewer.addContribution((IConfigurationPropertiesPageContribution) o);
				}
			} catch (CoreException x) {
				Platform.getLog(ConfigurationPropertiesPage.class).log(x.getStatus());
			}
		}
	}

	/** The viewer whose contributions make up the page. */
	public ConfigurationPropertiesPageViewer getPageViewer() {
		return pageViewer;
	}

	/** Adds a contribution; call before the page's controls are created. */
	public void addContribution(IConfigurationPropertiesPageContribution contribution) {
		pageViewer.addContribution(contribution);
	}

	private IResource getResource() {
		IAdaptable element = getElement();
		return element == null ? null : element.getAdapter(IResource.class);
	}

	/** True when the page is shown for a project (not for a folder or a file). */
	public boolean isForProject() {
		IResource r = getResource();
		return r != null ? r.getType() == IResource.PROJECT : project != null;
	}

	public IProject getProject() {
		IResource r = getResource();
		return r != null ? r.getProject() : project;
	}

	/** The project description the page edits (writable, loaded once); null if the project has none. */
	protected ICProjectDescription getProjectDescription() {
		if (projectDescription == null && getProject() != null) {
			projectDescription = CoreModel.getDefault().getProjectDescription(getProject(), true);
		}
		return projectDescription;
	}

	/** The active configuration of the edited project description; null if there is none. */
	public IConfiguration getSelectedConfiguration() {
		ICProjectDescription desc = getProjectDescription();
		ICConfigurationDescription active = desc == null ? null : desc.getActiveConfiguration();
		return active == null ? null : ManagedBuildManager.getConfigurationForDescription(active);
	}

	/**
	 * Name for a copy of the configuration made for another toolchain: "<name>_<TOOLCHAIN>" (a
	 * toolchain suffix already on the name is replaced), made unique with "(2)", "(3)", ...
	 */
	public String generateNewConfigurationName(IConfiguration configuration, ICommonTypes.ToolChain toolChain) {
		String base = configuration.getName();
		for (ICommonTypes.ToolChain tc : ICommonTypes.ToolChain.values()) {
			if (base.endsWith('_' + tc.name()) && base.length() > tc.name().length() + 1) {
				base = base.substring(0, base.length() - tc.name().length() - 1);
				break;
			}
		}
		base += '_' + toolChain.name();
		ICConfigurationDescription cd = configuration.getConfigurationDescription();
		ICProjectDescription desc = cd != null ? cd.getProjectDescription() : getProjectDescription();
		String name = base;
		for (int n = 2; desc != null && desc.getConfigurationByName(name) != null; n++) {
			name = base + '(' + n + ')';
		}
		return name;
	}

	/** From the contributions' user data, else from the selected configuration; null if neither. */
	public ProjectAttributes getProjectAttributes() {
		Map<String, Object> data = pageViewer.getUserData();
		if (data != null) {
			return ProjectAttributes.createFrom(data);
		}
		IConfiguration configuration = getSelectedConfiguration();
		return configuration == null ? null : ProjectAttributes.createFrom(configuration);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		body.setLayout(layout);
		IConfiguration configuration = getSelectedConfiguration();
		if (configuration == null) {
			new Label(body, SWT.WRAP).setText(CommonProjectUIMessages.configurationPropertiesPage_msg_noConfiguration);
			return body;
		}
		folder = new TabFolder(body, SWT.TOP);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TabItem mainTab = new TabItem(folder, SWT.NONE);
		mainTab.setText(CommonProjectUIMessages.configurationPropertiesPage_mainTab);
		mainArea = new Composite(folder, SWT.NONE);
		mainArea.setLayout(new GridLayout());
		mainTab.setControl(mainArea);
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			c.init(this, configuration);
		}
		createContributedControls();
		return body;
	}

	private void createContributedControls() {
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			c.contributeControls(mainArea);
		}
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			c.initializeControls();
		}
		updateMessages();
	}

	/** Shows the first error, else the first warning, else the first info of contributions and injected pages. */
	public void updateMessages() {
		String error = null, warning = null, info = null;
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			error = error != null ? error : c.getErrorMessage();
			warning = warning != null ? warning : c.getWarningMessage();
			info = info != null ? info : c.getInfoMessage();
		}
		for (Msp430MemoryConfigurationPropertiesPage p : injectedPages.keySet()) {
			error = error != null ? error : p.getErrorMessage();
		}
		setErrorMessage(error);
		if (warning != null) {
			setMessage(warning, IMessageProvider.WARNING);
		} else {
			setMessage(info, info != null ? IMessageProvider.INFORMATION : IMessageProvider.NONE);
		}
		setValid(error == null);
	}

	/** Adds the page as a tab of its own; its body is then available through its getControl(). */
	public void addInjectedPage(Msp430MemoryConfigurationPropertiesPage page) {
		if (page == null || injectedPages.containsKey(page)) {
			return;
		}
		page.attach(this, folder);
		TabItem item = null;
		if (folder != null && !folder.isDisposed()) {
			item = new TabItem(folder, SWT.NONE);
			item.setText(page.getTitle());
			item.setControl(page.getControl());
		}
		injectedPages.put(page, item);
	}

	public void removeInjectedPage(Msp430MemoryConfigurationPropertiesPage page) {
		if (!injectedPages.containsKey(page)) {
			return;
		}
		TabItem item = injectedPages.remove(page);
		if (item != null && !item.isDisposed()) {
			item.dispose();
		}
		page.dispose();
		updateMessages();
	}

	public List<Msp430MemoryConfigurationPropertiesPage> getInjectedPages() {
		return new ArrayList<Msp430MemoryConfigurationPropertiesPage>(injectedPages.keySet());
	}

	@Override
	protected void performDefaults() {
		IConfiguration configuration = getSelectedConfiguration();
		if (configuration != null && mainArea != null) {
			int shown = folder.getSelectionIndex();
			Rectangle area = folder.getClientArea();
			for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
				c.initWithDefaults(this, configuration);
			}
			for (Control child : mainArea.getChildren()) {
				child.dispose();
			}
			createContributedControls();
			mainArea.layout(true, true);
			// the injected pages' tabs are made anew: the shown tab is shown again, in the area the tabs had
			folder.setSelection(0);
			folder.setSelection(Math.min(shown, folder.getItemCount() - 1));
			for (TabItem item : folder.getItems()) {
				item.getControl().setBounds(area);
			}
		}
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		return save();
	}

	@Override
	public void performApply() {
		save();
	}

	/**
	 * Saves the contributions into the active configuration and writes the project description.
	 * When the device family changed, createDuplicateProject is called instead and this project
	 * stays unchanged. When the toolchain changed, a copy of the configuration for the new toolchain
	 * becomes the active configuration and the contributions save into it. Nothing is saved when the
	 * page's controls were never created.
	 */
	private boolean save() {
		IConfiguration configuration = getSelectedConfiguration();
		if (configuration == null || mainArea == null) {
			return true;
		}
		ProjectAttributes now = getProjectAttributes();
		ProjectAttributes before = ProjectAttributes.createFrom(configuration);
		if (isForProject() && now != null && now.deviceFamily != null && before.deviceFamily != null
				&& now.deviceFamily != before.deviceFamily) {
			createDuplicateProject(configuration.getConfigurationDescription());
			return true;
		}
		if (isForProject() && now != null && now.toolChain != null && now.toolChain != before.toolChain) {
			ICConfigurationDescription copy = ((CProjectDescription) getProjectDescription()).createConfiguration(
					generateNewConfigurationName(configuration, now.toolChain), now.toolChain,
					configuration.getConfigurationDescription());
			getProjectDescription().setActiveConfiguration(copy);
		}
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			if (!c.saveTrivialModifications()) {
				return false;
			}
		}
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			c.saveCustomModifications();
		}
		try {
			CoreModel.getDefault().setProjectDescription(getProject(), getProjectDescription());
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
			Platform.getLog(ConfigurationPropertiesPage.class).log(e.getStatus());
			return false;
		}
		return true;
	}

	/**
	 * Called on OK/Apply when the device family changed: a subclass creates a new project for the
	 * new family from the configuration. Does nothing here.
	 */
	protected void createDuplicateProject(ICConfigurationDescription configurationDescription) {
	}

	@Override
	public void dispose() {
		for (Msp430MemoryConfigurationPropertiesPage p : getInjectedPages()) {
			p.dispose();
		}
		injectedPages.clear();
		for (IConfigurationPropertiesPageContribution c : pageViewer.getContributions()) {
			c.dispose();
		}
		super.dispose();
	}
}
