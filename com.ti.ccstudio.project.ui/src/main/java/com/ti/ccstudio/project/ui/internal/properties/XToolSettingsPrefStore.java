package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.build.HexOutputNameProvider;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.ProjectUITracing;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.PreferencePage;

@SuppressWarnings("restriction")
public class XToolSettingsPrefStore extends ToolSettingsPrefStore {

    /**
     * Labels stripped from the tool's stderr text before it is shown as a page warning.
     */
    private static final String[] IGNORED_MESSAGE_NOISE = {
        "error:",
        "warning:",
        ">> ERROR:",
        ">> WARNING:"
        };

    // Single global copy
    private static XToolSettingsPrefStore xStore;

    /**
     * Set by setSelection, which must run before canonicalizeOptions uses page or tool.
     */
    private PreferencePage page;
    private ITool tool;

    /**
     * Cache of the last run, keyed by the exact command line text.
     */
    private String lastCommandLine;
    private ToolArgumentParser lastResult;
    private String lastError;

    /** Returns the single, global, copy of this class. */
    public static XToolSettingsPrefStore getDefault() {
        // Created on first call. All option pages share this instance and its cache fields.
        if (xStore == null) {
            xStore = new XToolSettingsPrefStore();
        }
        return xStore;
    }

    // ------------------------------------------------------------------------

    /** This method must be called before the option page's controls are created */
    public void setSelection(ICResourceDescription rd, ToolListElement element, IOptionCategory category,
        PreferencePage page) {
        // Call base class to save data
        setSelection(rd, element, category);

        // Invalidate cache when we view a different configuration
        if (this.page != null && this.page.getContainer() != page.getContainer()) {
            // Clearing all three fields forces the next canonicalizeOptions to rerun even if the
            // command line text is identical. On the first call page is null, so nothing is
            // cleared.
            lastCommandLine = null;
            lastResult = null;
            lastError = null;
        }

        this.page = page;

        tool = element.getTool();
        if (tool == null) {
            // When the element has no tool, its option holder is used, and it must then be an
            // ITool.
            tool = (ITool) element.getHoldOptions();
        }

        // Use this opportunity to canonicalize options
        // This method will do nothing if the cache is still valid
        canonicalizeOptions();
    }

    // ------------------------------------------------------------------------

    /**
     * Takes the option values in the options page and puts them into a canonical form.
     */
    public void canonicalizeOptions() {
        // Get the flags that we will canonicalize
        String commandLine = getToolCommandLine(tool);

        // If the tool does not support canonicalization, do nothing so we don't unnecessarily clear the error.
        if (commandLine == null) {
            return;
        }

        try {
            // See if the flags need to be canonicalized
            if (!commandLine.equals(lastCommandLine)) {
                // The cache key is updated before the command runs. If it throws, the same command
                // line is not run again until its text changes, and lastResult stays null.
                lastCommandLine = commandLine;
                lastResult = null;
                lastError = null;

                if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                    ProjectUITracing.trace("Canonicalizing build-flags: {0}", new Object[] { commandLine });
                }

                // Tokenize the command-line in such a way that we can execute it
                String[] command = ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);

                // Run the command-line from the build directory of the configuration
                IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
                // The process is started in the build directory, so it is created first if absent.
                // The project is refreshed one level deep so the workspace sees the new folder.
                IProject project = configuration.getOwner().getProject();
                File workingDir = CTIProjectCoreUtils.getBuildDirectory(configuration).toFile();
                if (!workingDir.exists()) {
                    workingDir.mkdirs();
                    project.refreshLocal(IResource.DEPTH_ONE, null);
                }
                // A null environment means the child inherits this process's environment.
                Process proc = Runtime.getRuntime().exec(command, null, workingDir);
                StreamReader sr_out = new StreamReader(proc.getInputStream());
                StreamReader sr_err = new StreamReader(proc.getErrorStream());

                try {
                    sr_out.start();
                    sr_err.start();
                    // Both readers are started before waiting so that neither output pipe can fill
                    // and stall the child process. The joins make sure each buffer holds the full
                    // stream before getResult is read. If interrupted, the results may be partial.
                    proc.waitFor();
                    sr_out.join();
                    sr_err.join();
                } catch (InterruptedException e) {
                    // don't care
                } finally {
                    // Ends the process and closes its three pipes, so no handles are left open.
                    proc.destroy();
                }

                String error = sr_err.getResult();
                // Only non-empty stderr sets a warning. The previous one was cleared above.
                if (error.length() > 0) {
                    for (String noise : IGNORED_MESSAGE_NOISE) {
                        // Each noise entry is used as a regular expression, so a new entry
                        // containing regex metacharacters must be escaped. The text is trimmed
                        // after every removal.
                        error = error.replaceAll(noise, "").trim();
                    }

                    if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                        ProjectUITracing.trace("...error/warning: {0}", new Object[] { error });
                    }
                    lastError = error;
                }

                String output = sr_out.getResult();
                // Empty stdout leaves lastResult null, so getOptionValue shows stored values only.
                if (output.length() > 0) {
                    // The output may hold both compiler and linker options,
                    // separated by " -z ". Keep the part before it for the
                    // compiler tool and the part after it for the linker tool.

                    int iZ = output.indexOf(" -z ");
                    // Only compiler and linker tools reach this point, since getToolCommandLine
                    // returns null for all others. For example, output "-a -z -b" gives "-a" to
                    // the compiler and "-b" to the linker. Without " -z ", the whole output is
                    // kept.
                    if (iZ != -1) {
                        if (CTIProjectCoreUtils.getRootSuperClass(tool).getId().equals("com.ti.ccstudio.buildDefinitions.baseCompilerTool")) {
                            output = output.substring(0, iZ).trim();
                        }
                        else if (CTIProjectCoreUtils.getRootSuperClass(tool).getId().equals("com.ti.ccstudio.buildDefinitions.baseLinkerTool")) {
                            output = output.substring(iZ + " -z ".length()).trim();
                        }
                    }

                    // Parse the command-line
                    if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                        ProjectUITracing.trace("...canonical set: {0}", new Object[] { output });
                    }
                    lastResult = new ToolArgumentParser(output, tool);
                }
            }
        } catch (Exception x) {
            ProjectUIPlugin.log(x);
        }

        // This runs even when the cache was reused, so a revisited page shows the cached warning
        // again.
        if (lastError != null) {
            page.setMessage(lastError, PreferencePage.WARNING);
        } else {
            page.setMessage(null);
        }
    }

    // ------------------------------------------------------------------------

    /** Overriding this method allows us to show canonical values for options that have no explicit setting. */
    @Override protected Object getOptionValue(String name) {
        if ("com.ti.ccstudio.buildDefinitions.baseHexTool".equals(CTIProjectCoreUtils.getRootSuperClass(tool).getId())) {

            //Case: HexOutputNameProvider equates CDT builtin OUTPUT_FLAG option
            //with our Hex Tool's editable Output File field in the Options tab.
            //Therefore, we can't just scan the command line via lastResult for the
            //"-o <filename>" raw setting; an empty output file shows the default name.
            IOption opt_outputFile = ProjectCoreUtils.getOutputFileOption(tool);
            // The output file option's id must start with the requested name. A blank value shows
            // the default hex file name, and a non-blank one falls through to the normal lookup.
            if (opt_outputFile != null && opt_outputFile.getId().startsWith(name)) {
                String outputFileString = (String)opt_outputFile.getValue();
                if (outputFileString == null || outputFileString.trim().isEmpty()) {
                    return HexOutputNameProvider.getDefaultOutputFileName(tool);
                }
            }
        }


        // If canonicalization was successful...
        if (lastResult != null) {
            try {
                // Get the option - if the selected tool could not be resolved,
                // stop processing the canonical tags
                Object[] option = getOption(name);
                if (option != null) {
                    IOption opt = (IOption)option[1];

                    // See if we should override the current value with the
                    // received canonical flags
                    Object rawValue = ((Option)opt).getRawValue();
                    boolean seekCanonicalValue = false;
                    if (rawValue == null) {
                        seekCanonicalValue = true;
                    } else if (opt.getValueType() == IOption.ENUMERATED && rawValue.toString().endsWith("._none")) {
                        seekCanonicalValue = true;
                    }

                    if (seekCanonicalValue) {
                        // Get the arguments controlled by the current option
                        List<ToolArgumentParser.Arg> args = lastResult.findArguments(opt, tool);
                        if (args != null && !args.isEmpty()) {
                            if (ProjectUITracing.TRACE__CANONICALIZE_BUILD_FLAGS_CALLS) {
                                ProjectUITracing.trace("...compiler default: {0}",
                                    new Object[] { args.get(0).getRawSetting() });
                            }

                            // Return the appropriate data type
                            //
                            // For single-valued types, return the first argument;
                            // string sets collect the values of all arguments.
                            switch (opt.getBasicValueType()) {
                            case IOption.BOOLEAN:
                                // Boolean.valueOf gives true only for "true", ignoring case, and
                                // false for anything else.
                                return Boolean.valueOf(args.get(0).getValue());
                            case IOption.STRING:
                                break;
                            case IOption.ENUMERATED:
                                // Maps the command-line value to the enum name. A BuildException
                                // thrown here is caught below and the stored value is used.
                                return opt.getEnumName(args.get(0).getValue());
                            case IOption.STRING_LIST:
                                // Duplicates are dropped while first-seen order is kept. For
                                // example, argument values a, b, a give [a, b].
                                Set<String> setValue = new LinkedHashSet<String>();
                                for (ToolArgumentParser.Arg arg : args) {
                                    setValue.add(arg.getValue());
                                }
                                return new ArrayList<String>(setValue);
                            default:
                                break;
                            }

                            // For string and unknown data types, provide the
                            // first value
                            return args.get(0).getValue();
                        }
                    }
                }
            } catch (BuildException x) {
                // Do nothing
            }
        }

        // Otherwise, represent the settings in their current (non-canonical)
        // form
        return super.getOptionValue(name);
    }

    // ------------------------------------------------------------------------

    /** Returns a command-line to use with the "canonicalize_options" command */
    public static String getToolCommandLine(ITool tool) {
        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);

        if (isaFamily == null){
            return null;
        }

        Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration);

        // A null return means canonicalization is skipped and the page message is left untouched.
        if (toolVersion == null || toolVersion.toolChain != ICommonTypes.ToolChain.TI){
            // Only TI compiler options can be canonicalized
            return null;
        }

        CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);

        // Ensure we can canonicalize the flags of the selected tool
        if (toolDescriptor == null){
            return null;
        }

        // Only the compiler and linker tools are handled
        String baseToolId = CTIProjectCoreUtils.getRootSuperClass(tool).getId();
        // Only tools whose root superclass is the base compiler or base linker tool are handled.
        if (!"com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId)
            && !"com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(baseToolId)) {
            return null;
        }

        try
        {

            List<String> flagList = new LinkedList<String>();

            Tool theTool = (Tool)tool;

            String flags[] = theTool.getToolCommandFlags(
                null, // inputs
                null, // outputs
                new SupplierBasedCdtVariableSubstitutor(null, null, null) {
                    // Keep macros as unresolved references
                    @Override
                    public String resolveToString(String macroName) throws CdtVariableException {
                        return CTIProjectCoreUtils.createMacroRef(macroName, false /*isReferenced*/);
                    }

                    // Keep list macros as a single unresolved reference
                    @Override
                    public String[] resolveToStringList(String macroName) throws CdtVariableException {
                        return new String[] {
                            CTIProjectCoreUtils.createMacroRef(macroName, false /*isReferenced*/),
                        };
                    }
                },
                BuildMacroProvider.getDefault());

            // The canonicalize flag goes first, ahead of the tool's own flags.
            flagList.add("--canonicalize_options");
            flagList.addAll(Arrays.asList(flags));

            IManagedCommandLineGenerator clg = tool.getCommandLineGenerator();
            IManagedCommandLineInfo mcli =
                clg.generateCommandLineInfo(
                    tool,
                    tool.getToolCommand(),
                    flagList.toArray(new String[flagList.size()]),
                    null, // output flags -- already on flagList
                    null, // output prefix
                    null, // outputs
                    null, // inputs
                    tool.getCommandLinePattern());

            String commandLine = mcli.getCommandLine();
            // Macros are expanded against the configuration only after the full line has been
            // built.
            commandLine = CTIProjectCoreUtils.expandMacros(commandLine, CTIProjectCoreUtils.getConfiguration(tool));
            return commandLine;
        }

        catch (Exception x) {
            // Any failure returns null, which is handled the same as a tool that cannot be
            // canonicalized.
            ProjectUIPlugin.log(x);
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // Simple implementation that reads a stream on a separate thread
    private static class StreamReader extends Thread {
        private BufferedInputStream is;
        private ByteArrayOutputStream os;

        public StreamReader(InputStream is) {
            this.is = new BufferedInputStream(is);
            this.os = new ByteArrayOutputStream(2048);
        }

        @Override
        public void run() {
            try {
                byte b[] = new byte[2048];
                // Reads until end of stream, that is, until the child closes the pipe.
                int c = is.read(b);
                while (c != -1) {
                    os.write(b, 0, c);
                    c = is.read(b);
                }
            } catch (IOException x) {
                // Don't care
            }
        }

        public String getResult() {
            // Bytes are decoded with the platform default charset.
            return os.toString();
        }
    }

	/**
	 * Returns the same shared instance, typed as the base class.
	 */
	public static ToolSettingsPrefStore getDefault_2() {
		return getDefault();
	}
    // ------------------------------------------------------------------------

}
