/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.macros.IMacroContextInfoProvider;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.runtime.IPath;

/** A tool of a configuration's tool chain, defined by the "tool.&lt;key&gt;." entries of tools.properties. */
public class Tool implements ITool {
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

	private final ToolChain toolChain;
	private final String key;
	private IOption[] options;

	Tool(ToolChain toolChain, String key) {
		this.toolChain = toolChain;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	Configuration getConfiguration() {
		return toolChain.getConfiguration();
	}

	@Override
	public String getId() {
		return toolChain == null ? key : key + "." + toolChain.getConfiguration().getId();
	}

	@Override
	public String getName() {
		return toolChain == null ? key : BuildDefinitions.get("tool." + key + ".name", key);
	}

	@Override
	public ITool getSuperClass() {
		String superClass = toolChain == null ? null : BuildDefinitions.get("tool." + key + ".superClass");
		return superClass == null ? null : new Tool(null, superClass);
	}

	@Override
	public IToolChain getParent() {
		return toolChain;
	}

	@Override
	public String getToolCommand() {
		return BuildDefinitions.get("tool." + key + ".command", "");
	}

	@Override
	public String getCommandLinePattern() {
		return BuildDefinitions.get("tool." + key + ".pattern",
				"${COMMAND} ${FLAGS} ${OUTPUT_FLAG}${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}");
	}

	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		return (tool, command, flags, outputFlag, outputPrefix, output, inputs, pattern) -> {
			String line = (pattern != null ? pattern : getCommandLinePattern())
					.replace("${COMMAND}", command != null ? command : "")
					.replace("${FLAGS}", flags != null ? String.join(" ", flags) : "")
					.replace("${OUTPUT_FLAG}", outputFlag != null ? outputFlag : "")
					.replace("${OUTPUT_PREFIX}", outputPrefix != null ? outputPrefix : "")
					.replace("${OUTPUT}", output != null ? output : "")
					.replace("${INPUTS}", inputs != null ? String.join(" ", inputs) : "");
			String commandLine = line.trim().replaceAll("\\s+", " ");
			return (IManagedCommandLineInfo) () -> commandLine;
		};
	}

	/**
	 * Only the options listed for this tool's own key are returned, so a superclass tool from
	 * getSuperClass, which has no tool chain, gives an empty array; CDT also counts options
	 * inherited from the superclass.
	 */
	@Override
	public synchronized IOption[] getOptions() {
		if (options == null) {
			List<IOption> list = new ArrayList<>();
			if (toolChain != null) {
				for (String optionKey : BuildDefinitions.list("tool." + key + ".options")) {
					list.add(new Option(this, optionKey));
				}
			}
			options = list.toArray(new IOption[0]);
		}
		return options;
	}

	@Override
	public IOption getOptionById(String id) {
		for (IOption option : getOptions()) {
			if (option.getId().equals(id)) {
				return option;
			}
		}
		return null;
	}

	@Override
	public IOption getOptionBySuperClassId(String id) {
		for (IOption option : getOptions()) {
			if (((Option) option).getKey().equals(id) || option.getId().equals(id)) {
				return option;
			}
		}
		return null;
	}

	@Override
	public IOption setOption(IHoldsOptions parent, IOption option, boolean value) throws BuildException {
		((Option) option).setRawValue(Boolean.toString(value));
		// The same option object always comes back and the parent argument is ignored, while in
		// CDT the returned option may be a newly created one.
		return option;
	}

	@Override
	public IOption setOption(IHoldsOptions parent, IOption option, String value) throws BuildException {
		((Option) option).setRawValue(value);
		return option;
	}

	@Override
	public IOption setOption(IHoldsOptions parent, IOption option, String[] value) throws BuildException {
		((Option) option).setRawValue(value == null ? null : String.join("\n", value));
		return option;
	}

	/**
	 * The flags of every option that has a value (explicit or default), macros resolved through the
	 * substitutor when one is given.
	 */
	public String[] getToolCommandFlags(IPath[] inputs, IPath output, SupplierBasedCdtVariableSubstitutor substitutor,
			IMacroContextInfoProvider provider) throws BuildException {
		// The inputs, output and provider are ignored here; CDT uses the file locations to resolve
		// file-specific macros in the flags.
		List<String> flags = new ArrayList<>();
		for (IOption option : getOptions()) {
			for (String flag : ((Option) option).getFlags()) {
				flags.add(substitutor == null ? flag : resolve(flag, substitutor));
			}
		}
		return flags.toArray(new String[0]);
	}

	private static String resolve(String text, SupplierBasedCdtVariableSubstitutor substitutor) throws BuildException {
		Matcher m = MACRO.matcher(text);
		StringBuilder sb = new StringBuilder();
		try {
			while (m.find()) {
				m.appendReplacement(sb, Matcher.quoteReplacement(substitutor.resolveToString(m.group(1))));
			}
		} catch (CdtVariableException x) {
			throw new BuildException(x.getMessage());
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
