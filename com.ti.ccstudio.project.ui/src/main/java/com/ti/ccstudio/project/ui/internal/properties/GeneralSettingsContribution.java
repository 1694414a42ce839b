/*
 * Edits a configuration's device, compiler settings and advanced settings on the General property
 * page, and writes them back on OK. init or initWithDefaults must run first. Then
 * contributeControls builds the device combos, the two selector areas and the basic/advanced link,
 * and initializeControls fills the combos and builds the selectors. Picking a family or a variant
 * reaches deviceSelected, which rebuilds both selectors and notifies the viewer. Change,
 * side-effect and message calls go to whichever selectors exist, core first, and
 * saveTrivialModifications copies their choices into the page's selected configuration.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.widgets.AbstractModificationSettingsSelector;
import com.ti.ccstudio.project.ui.internal.widgets.AdvancedSettingsSelector;
import com.ti.ccstudio.project.ui.internal.widgets.CoreSettingsSelector;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;
import com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution;
import com.ti.common.ui.util.CommonUIUtil;
import com.ti.common.ui.util.CommonUIUtil.XCombo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The General page's settings of a configuration: the device (family and variant), the compiler
 * ({@link CoreSettingsSelector}) and the advanced settings ({@link AdvancedSettingsSelector}), both
 * selectors in modification mode. Their values are the page's user data (ProjectAttributes keys) and
 * are saved into the page's configuration on OK. A selector serves one device, so choosing another
 * device creates new ones.
 */
public class GeneralSettingsContribution implements IConfigurationPropertiesPageContribution
{
	/**
	 * Property name passed to the viewer's notifyChange when the chosen device changes.
	 */
	private static final String PROP__DEVICE = "DEVICE"; //$NON-NLS-1$

	/**
	 * Set by init; the configuration is also the baseline against which a changed device or
	 * toolchain is detected.
	 */
	private ConfigurationPropertiesPage page;
	private ConfigurationPropertiesPageViewer viewer;
	private IConfiguration configuration;
	/**
	 * Set by initWithDefaults and not cleared by init. It makes start begin the selectors from
	 * defaults and makes saving treat every setting as changed.
	 */
	private boolean withDefaults;

	/** The chosen device; null while the configuration's device is not known. */
	private Device device;
	/**
	 * Non-null only while a device is chosen. createSelectors builds the core selector and then
	 * the advanced one, so a non-null core selector implies a non-null advanced selector.
	 */
	private CoreSettingsSelector coreSettingsSelector;
	private AdvancedSettingsSelector advancedSettingsSelector;

	/**
	 * Each combo maps an item's text to its object through setData: family name to ISAFamily,
	 * device name to Device. A text lookup with getData returns that object.
	 */
	private XCombo cboFamily, cboVariant;
	private Composite coreArea, advancedArea;
	/** Set while the device combos are filled by code. */
	private boolean filling;

	@Override
	public void init(ConfigurationPropertiesPage page, IConfiguration configuration)
	{
		this.page = page;
		this.viewer = page.getPageViewer();
		this.configuration = configuration;
		// May be null when the configuration's device is not known; getErrorMessage then reports
		// it and no selectors are built.
		this.device = ProjectCoreUtils.getDevice(configuration);
		// made with the controls; those of controls made before (Restore Defaults) are gone with them
		coreSettingsSelector = null;
		advancedSettingsSelector = null;
	}

	@Override
	public void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration)
	{
		init(page, configuration);
		// Set after init, which does not touch this flag; start and saveTrivialModifications read
		// it.
		withDefaults = true;
	}

	@Override
	public void contributeControls(Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		area.setLayout(new GridLayout());

		Group deviceGroup = new Group(area, SWT.NONE);
		deviceGroup.setText(ProjectUIMessages.configurationPropertiesPageContribution_device);
		deviceGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		deviceGroup.setLayout(new GridLayout(2, false));
		cboFamily = createCombo(deviceGroup, ProjectUIMessages.configurationPropertiesPageContribution_family);
		cboVariant = createCombo(deviceGroup, ProjectUIMessages.configurationPropertiesPageContribution_variant);
		// A family change refills the variants, which selects that family's first device, and then
		// adopts it. Picking the family the device already has does nothing, so a repeated event
		// cannot reset the chosen variant.
		cboFamily.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				ISAFamily family = (ISAFamily) cboFamily.getData(cboFamily.getText());
				// filling silences the event that setText raises in initializeControls. A text
				// with no mapped family gives null and is ignored.
				if (filling || family == null || (device != null && family == device.getISAFamily()))
					return;
				fillVariants(family);
				deviceSelected();
			}
		});
		// fillVariants sets filling, so this listener only reaches deviceSelected for a user's
		// pick of variant. After a family change, the family listener makes that call itself.
		cboVariant.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				if (!filling)
					deviceSelected();
			}
		});

		coreArea = createArea(area, 3);
		advancedArea = createArea(area, 1);
		// Runs after the link has flipped the mode. The viewer takes the new mode, only the
		// advanced selector is rebuilt (the core selector is kept), and then the messages and the
		// dialog title are refreshed.
		Control modeSwitch = DynamicPropertiesPageManager.INSTANCE.createModeSwitch(area, new Runnable()
		{
			@Override
			public void run()
			{
				viewer.setBasicMode(DynamicPropertiesPageManager.INSTANCE.isBasicMode());
				// Without a device there is no core selector, and createAdvancedSettingsSelector
				// reads one.
				if (device != null)
				{
					createAdvancedSettingsSelector();
					advancedSettingsSelector.initializeControls();
					advancedArea.getParent().layout(true, true);
				}
				page.updateMessages();
				page.getContainer().updateTitle();
			}
		});
		modeSwitch.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
	}

	private static XCombo createCombo(Composite parent, String label)
	{
		new Label(parent, SWT.NONE).setText(label);
		XCombo combo = CommonUIUtil.createCombo(parent, SWT.BORDER | SWT.READ_ONLY, true);
		combo.getControl().setLayoutData(CommonUIUtil.createGridData(combo.getControl(), true, false));
		return combo;
	}

	private static Composite createArea(Composite parent, int columns)
	{
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(columns, false);
		// Zero margins, so the area adds no space of its own around the selectors' controls.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		area.setLayout(layout);
		return area;
	}

	@Override
	public void initializeControls()
	{
		// Keeps both modify listeners quiet while the combos are filled from the configuration's
		// device.
		filling = true;
		try
		{
			for (ISAFamily family : ISAFamily.getInstances())
			{
				cboFamily.add(family.getName());
				cboFamily.setData(family.getName(), family);
			}
			if (device != null)
			{
				cboFamily.setText(device.getISAFamily().getName());
				fillVariants(device.getISAFamily());
			}
		}
		finally
		{
			filling = false;
		}
		// Runs after filling is cleared. It builds the selectors for the device, or clears the
		// areas when no device is known.
		createSelectors();
	}

	/** Lists the family's devices and selects the chosen device, else the first. */
	private void fillVariants(ISAFamily family)
	{
		filling = true;
		try
		{
			cboVariant.removeAll();
			for (Device variant : Device.getInstances(family))
			{
				cboVariant.add(variant.getName());
				cboVariant.setData(variant.getName(), variant);
			}
			// The chosen device is kept only when it belongs to this family; otherwise the text is
			// emptied and the first device is selected. Example: moving from the device's family
			// to another family gives that family's first device.
			cboVariant.setText(device != null && device.getISAFamily() == family ? device.getName() : ""); //$NON-NLS-1$
			if (cboVariant.getText().isEmpty())
				cboVariant.select(0);
		}
		finally
		{
			filling = false;
		}
	}

	private void deviceSelected()
	{
		// A text with no mapped device, or the device already chosen, is ignored, so repeated
		// events do not rebuild the selectors. With no previous device, familyChanged is true.
		Device selected = (Device) cboVariant.getData(cboVariant.getText());
		if (selected == null || selected == device)
			return;
		boolean familyChanged = device == null || selected.getISAFamily() != device.getISAFamily();
		device = selected;
		// The selectors are rebuilt before the viewer is notified, so the notification comes only
		// after the new selectors exist.
		createSelectors();
		viewer.notifyChange(PROP__DEVICE, true, familyChanged);
	}

	/**
	 * New selectors for the chosen device, started from the configuration; the values that do not
	 * hold for another device (or family, or toolchain) than the configuration's are forgotten.
	 */
	private void createSelectors()
	{
		// A selector serves one device, so the old core controls are disposed before new ones are
		// made.
		for (Control child : coreArea.getChildren())
			child.dispose();
		coreSettingsSelector = null;
		if (device != null)
		{
			CoreSettingsSelector selector = new CoreSettingsSelector(viewer, device);
			start(selector, false);
			selector.createControls(coreArea);
			// Assigned before createAdvancedSettingsSelector, which reads the core selector's
			// codegen version.
			coreSettingsSelector = selector;
			createAdvancedSettingsSelector();
			// Controls are initialized only once both selectors exist.
			coreSettingsSelector.initializeControls();
			advancedSettingsSelector.initializeControls();
		}
		else
		{
			for (Control child : advancedArea.getChildren())
				child.dispose();
			advancedSettingsSelector = null;
		}
		coreArea.getParent().layout(true, true);
	}

	private void createAdvancedSettingsSelector()
	{
		for (Control child : advancedArea.getChildren())
			child.dispose();
		AdvancedSettingsSelector selector = new AdvancedSettingsSelector(viewer, device);
		Version version = coreSettingsSelector.getSelectedCodegenVersion();
		// The advanced selector forgets its toolchain-specific values when the core selector's
		// version belongs to a toolchain other than the configuration's. A null version does not
		// count as a change here.
		start(selector, version != null && version.toolChain != CTIProjectCoreUtils.getToolChain(configuration));
		selector.createControls(advancedArea);
		advancedSettingsSelector = selector;
	}

	/**
	 * Starts a selector from the configuration or its defaults, then drops the initial values that
	 * do not hold. Device-specific values go when the chosen device is not the configured one.
	 * Toolchain-specific values go when the toolchain changed, the configuration has no device, or
	 * the family differs. The last check reads device, so callers reach this only with a device
	 * chosen.
	 */
	private void start(AbstractModificationSettingsSelector selector, boolean toolChainChanged)
	{
		if (withDefaults)
			selector.initWithDefaults(configuration);
		else
			selector.init(configuration);
		Device configured = ProjectCoreUtils.getDevice(configuration);
		if (device != configured)
			selector.forgetInitialValues_deviceSpecific();
		if (toolChainChanged || configured == null || device.getISAFamily() != configured.getISAFamily())
			selector.forgetInitialValues_toolChainSpecific();
	}

	@Override
	public void handleChange(String property)
	{
		if (coreSettingsSelector != null)
			coreSettingsSelector.handleChange(property);
		if (advancedSettingsSelector != null)
			advancedSettingsSelector.handleChange(property);
	}

	@Override
	public void handleSideEffect(String type, Object... args)
	{
		if (advancedSettingsSelector != null)
			advancedSettingsSelector.handleSideEffect(type, args);
	}

	@Override
	public void forgetInitialValues_deviceSpecific()
	{
		if (coreSettingsSelector != null)
			coreSettingsSelector.forgetInitialValues_deviceSpecific();
		if (advancedSettingsSelector != null)
			advancedSettingsSelector.forgetInitialValues_deviceSpecific();
	}

	@Override
	public void forgetInitialValues_toolChainSpecific()
	{
		if (coreSettingsSelector != null)
			coreSettingsSelector.forgetInitialValues_toolChainSpecific();
		if (advancedSettingsSelector != null)
			advancedSettingsSelector.forgetInitialValues_toolChainSpecific();
	}

	@Override
	public String getErrorMessage()
	{
		// Without a device: an empty variant list under a named family means the family has no
		// devices. Otherwise, including before the controls exist, the configuration's device was
		// not recognized.
		if (device == null)
			return cboVariant != null && cboVariant.getItemCount() == 0 && !cboFamily.getText().isEmpty()
					? ProjectUIMessages.configurationPropertiesPageContribution_error_noDevices
					: ProjectUIMessages.configurationPropertiesPageContribution_msg_deviceNotRecognized;
		if (coreSettingsSelector == null)
			return null;
		// With a core selector present, the advanced selector exists too, and the core selector's
		// error takes precedence.
		String msg = coreSettingsSelector.getErrorMessage();
		return msg != null ? msg : advancedSettingsSelector.getErrorMessage();
	}

	@Override
	public String getWarningMessage()
	{
		if (coreSettingsSelector == null)
			return null;
		// The compiler checks need a selected version (none is when no compiler is installed, which
		// getErrorMessage reports).
		String msg = coreSettingsSelector.getSelectedCodegenVersion() != null
				? coreSettingsSelector.getWarningMessage() : null;
		return msg != null ? msg : advancedSettingsSelector.getWarningMessage();
	}

	@Override
	public String getInfoMessage()
	{
		if (coreSettingsSelector == null)
			return null;
		// The advanced selector is asked only when the core selector has no info message.
		String msg = coreSettingsSelector.getInfoMessage();
		return msg != null ? msg : advancedSettingsSelector.getInfoMessage();
	}

	/** The chosen device and family, compiler version and toolchain, output type; null without a device. */
	@Override
	public Map<String, Object> getUserData()
	{
		if (device == null)
			return null;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(ProjectAttributes.KEY_DEVICE, device);
		data.put(ProjectAttributes.KEY_DEVICE_FAMILY, device.getISAFamily().toCommonType());
		// The tool version and the toolchain are added together, or both are left out when no
		// version is selected.
		Version version = coreSettingsSelector != null ? coreSettingsSelector.getSelectedCodegenVersion() : null;
		if (version != null)
		{
			data.put(ProjectAttributes.KEY_TOOL_VERSION, version);
			data.put(ProjectAttributes.KEY_TOOL_CHAIN, version.toolChain);
		}
		OutputTypeReference outputType = advancedSettingsSelector != null
				? advancedSettingsSelector.getSelectedOutputType() : null;
		if (outputType != null)
			data.put(ProjectAttributes.KEY_OUTPUT_TYPE, outputType);
		return data;
	}

	@Override
	public boolean areAllModificationsTrivial()
	{
		// saveCustomModifications does nothing here, so all writing happens in
		// saveTrivialModifications.
		return true;
	}

	/**
	 * Writes the changed settings into the page's configuration (after a toolchain change, the new
	 * configuration the page made for it). Defaults and another device count as changes.
	 */
	@Override
	public boolean saveTrivialModifications()
	{
		// No core selector means no device is chosen, so there is nothing to write.
		if (coreSettingsSelector == null)
			return true;
		// Writes go to the page's selected configuration, while the device change is detected
		// against the configuration given to init.
		IConfiguration target = page.getSelectedConfiguration();
		boolean changed = withDefaults || device != ProjectCoreUtils.getDevice(configuration);
		if (changed || coreSettingsSelector.isDirty())
		{
			// device is non-null here, because a core selector exists.
			target.setSetting(IConfiguration.SETTING_DEVICE, device.getId());
			target.setSetting(IConfiguration.SETTING_TOOL_VERSION,
					text(coreSettingsSelector.getSelectedCodegenVersion()));
		}
		if (changed || advancedSettingsSelector.isDirty())
		{
			target.setSetting(IConfiguration.SETTING_ENDIANNESS, text(advancedSettingsSelector.getSelectedEndianness()));
			target.setSetting(IConfiguration.SETTING_OUTPUT_FORMAT,
					text(advancedSettingsSelector.getSelectedOutputFormat()));
			// In basic mode, the linker command file and runtime library settings are left as they
			// are in target.
			if (!viewer.isBasicMode())
			{
				target.setSetting(IConfiguration.SETTING_LINKER_COMMAND_FILE,
						text(projectLinkerCommandFile(advancedSettingsSelector.getSelectedLinkerCommandFile())));
				target.setSetting(IConfiguration.SETTING_RUNTIME_LIBRARY,
						text(advancedSettingsSelector.getSelectedRuntimeSupportLibrary()));
			}
		}
		return true;
	}

	/**
	 * The project path of the chosen linker command file: a file that the project does not hold is
	 * copied into it from the device's linker command file folder (or from where it was browsed to),
	 * as project creation does. A name found in neither place is kept as it is.
	 */
	private IPath projectLinkerCommandFile(IPath file)
	{
		// Example: a relative name a.cmd that the project lacks is looked up in the device's
		// linker command file folder, copied to the project root as a.cmd, and the path a.cmd is
		// returned. A project-root file of that name is not overwritten, but its path is still
		// returned. A failed copy is logged and the given path is kept.
		IProject project = page.getProject();
		if (file == null || file.isEmpty() || project.findMember(file) instanceof IFile)
			return file;
		IPath source = file.isAbsolute() ? file
				: device.getLinkerCommandFileLocation(page.getProjectAttributes(), null).append(file);
		IFile copy = project.getFile(source.lastSegment());
		if (!copy.exists() && source.toFile().isFile())
		{
			try (InputStream in = new FileInputStream(source.toFile()))
			{
				copy.create(in, true, null);
			}
			catch (IOException | CoreException e)
			{
				ProjectUIPlugin.log(e);
			}
		}
		return copy.exists() ? copy.getProjectRelativePath() : file;
	}

	private static String text(Object value)
	{
		// Paths are written in portable form with forward slashes; null stays null, so a missing
		// choice writes a null setting.
		return value instanceof IPath ? ((IPath) value).toPortableString() : value == null ? null : value.toString();
	}

	@Override
	public void saveCustomModifications()
	{
	}

	@Override
	public void dispose()
	{
	}
}
