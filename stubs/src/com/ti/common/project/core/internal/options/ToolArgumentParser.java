/* Stand-in for the IDE's common project core (com.ti.common.project.core): parses a tool's command line against its options. */
package com.ti.common.project.core.internal.options;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Splits a command line into arguments and finds, for each, the option of the tool that owns it:
 * the option whose command the argument starts with (an option without a command owns the arguments
 * that start with the "command=" of its editor's extra argument).
 */
public class ToolArgumentParser {

	/** One argument of the command line and the option that owns it (null when none does). */
	public static class Arg {
		private final String rawSetting;
		private final IOption option;
		private final String value;

		Arg(String rawSetting, IOption option, String value) {
			this.rawSetting = rawSetting;
			this.option = option;
			this.value = value;
		}

		public String getRawSetting() {
			return rawSetting;
		}

		public IOption getOption() {
			return option;
		}

		/** The option's value that this argument sets: "true"/"false", the enumerated command or the text. */
		public String getValue() {
			return value;
		}
	}

	private final List<Arg> args = new ArrayList<>();

	public ToolArgumentParser(String commandLine, ITool tool) {
		for (String token : tokenizeCommandForJavaExec(commandLine)) {
			args.add(parse(token, tool));
		}
	}

	private static Arg parse(String token, ITool tool) {
		IOption best = null;
		String bestCommand = "";
		for (IOption option : tool.getOptions()) {
			for (String command : commandsOf(option)) {
				String bare = command.endsWith("=") ? command.substring(0, command.length() - 1) : command;
				boolean matches = token.equals(bare) || token.startsWith(command)
						|| !command.endsWith("=") && !command.endsWith(":") && token.startsWith(bare + "=");
				if (!bare.isEmpty() && matches && command.length() > bestCommand.length()) {
					best = option;
					bestCommand = command;
				}
			}
		}
		if (best == null) {
			return new Arg(token, null, token);
		}
		try {
			switch (best.getValueType()) {
			case IOption.BOOLEAN:
				return new Arg(token, best, Boolean.toString(token.equals(best.getCommand())));
			case IOption.ENUMERATED:
				return new Arg(token, best, token);
			default:
				if (best.getCommand().isEmpty()) {
					// an option edited as a whole flag keeps the whole argument as its value
					return new Arg(token, best, token);
				}
				String value = token.length() > bestCommand.length() ? token.substring(bestCommand.length()) : "";
				if (value.startsWith("=") && !bestCommand.endsWith("=")) {
					value = value.substring(1);
				}
				return new Arg(token, best, value);
			}
		} catch (BuildException x) {
			return new Arg(token, null, token);
		}
	}

	private static List<String> commandsOf(IOption option) {
		List<String> commands = new ArrayList<>();
		commands.add(option.getCommand());
		if (option.getCommandFalse() != null) {
			commands.add(option.getCommandFalse());
		}
		for (String value : option.getApplicableValues()) {
			commands.add(option.getEnumCommand(enumId(option, value)));
		}
		String extra = option.getFieldEditorExtraArgument();
		if (option.getCommand().isEmpty() && extra != null) {
			for (String part : extra.split(";")) {
				if (part.trim().startsWith("command=")) {
					commands.add(part.trim().substring("command=".length()));
				}
			}
		}
		return commands;
	}

	private static String enumId(IOption option, String name) {
		return ((org.eclipse.cdt.managedbuilder.internal.core.Option) option).getEnumeratedId(name);
	}

	public List<Arg> parseAll() {
		return args;
	}

	/** The arguments owned by the option (matched by id), or null when there are none. */
	public List<Arg> findArguments(IOption option, ITool tool) throws BuildException {
		List<Arg> found = new ArrayList<>();
		for (Arg arg : args) {
			if (arg.option != null && arg.option.getId().equals(option.getId())) {
				found.add(arg);
			}
		}
		return found.isEmpty() ? null : found;
	}

	/** Splits at white space outside double quotes; the quotes themselves are dropped. */
	public static String[] tokenizeCommandForJavaExec(String commandLine) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean inToken = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				inToken = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inToken) {
					tokens.add(current.toString());
					current.setLength(0);
					inToken = false;
				}
			} else {
				current.append(c);
				inToken = true;
			}
		}
		if (inToken) {
			tokens.add(current.toString());
		}
		return tokens.toArray(new String[0]);
	}
}
