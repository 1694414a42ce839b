/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;

/**
 * An option of a tool, defined by the "option.&lt;tool&gt;.&lt;key&gt;." entries of tools.properties; its
 * explicit value lives in the configuration (lists joined by line breaks).
 */
public class Option implements IOption {
	private final Tool tool;
	private final String key;

	Option(Tool tool, String key) {
		this.tool = tool;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	private String def(String attribute) {
		return BuildDefinitions.get("option." + tool.getKey() + "." + key + "." + attribute);
	}

	private String storeKey() {
		return tool.getConfiguration().key("opt." + getId());
	}

	@Override
	public String getId() {
		return tool.getKey() + "." + key;
	}

	@Override
	public String getName() {
		return def("name") != null ? def("name") : key;
	}

	/** The explicit value as stored, or null when the option has none. */
	public Object getRawValue() {
		return tool.getConfiguration().getDescription().props.getProperty(storeKey());
	}

	public void setRawValue(String value) {
		if (value == null) {
			tool.getConfiguration().getDescription().props.remove(storeKey());
		} else {
			tool.getConfiguration().getDescription().props.setProperty(storeKey(), value);
		}
	}

	@Override
	public Object getValue() {
		Object raw = getRawValue();
		return raw != null ? convert((String) raw) : getDefaultValue();
	}

	@Override
	public Object getDefaultValue() {
		return convert(def("default"));
	}

	private Object convert(String text) {
		switch (basicType()) {
		case BOOLEAN:
			return Boolean.valueOf(text);
		case STRING_LIST:
			return text == null || text.isEmpty() ? new ArrayList<String>()
					: new ArrayList<>(Arrays.asList(text.split("\n")));
		case ENUMERATED:
			return text == null ? null : text.contains(".") ? text : getId() + "." + text;
		default:
			return text;
		}
	}

	private int type() {
		String type = def("type") != null ? def("type") : "string";
		switch (type) {
		case "boolean": return BOOLEAN;
		case "enumerated": return ENUMERATED;
		case "stringList": return STRING_LIST;
		case "includePath": return INCLUDE_PATH;
		case "definedSymbols": return PREPROCESSOR_SYMBOLS;
		case "libraries": return LIBRARIES;
		default: return STRING;
		}
	}

	private int basicType() {
		int type = type();
		return type > STRING ? STRING_LIST : type;
	}

	@Override
	public int getValueType() throws BuildException {
		return type();
	}

	@Override
	public int getBasicValueType() throws BuildException {
		return basicType();
	}

	@Override
	public String getCommand() {
		return def("command") != null ? def("command") : "";
	}

	@Override
	public String getCommandFalse() {
		return def("commandFalse");
	}

	/** The enumerated values: each {id, name, command}. */
	private List<String[]> enumValues() {
		List<String[]> values = new ArrayList<>();
		if (def("values") != null) {
			for (String value : def("values").split(";")) {
				String[] parts = (value.trim() + "||").split("\\|", -1);
				values.add(new String[] { getId() + "." + parts[0], parts[1], parts[2] });
			}
		}
		return values;
	}

	@Override
	public String[] getApplicableValues() {
		return enumValues().stream().map(v -> v[1]).toArray(String[]::new);
	}

	/** The name of the enumerated value given by its id, its command or the value its command sets. */
	@Override
	public String getEnumName(String id) throws BuildException {
		for (String[] value : enumValues()) {
			if (value[0].equals(id) || value[2].equals(id) || value[2].endsWith("=" + id)) {
				return value[1];
			}
		}
		throw new BuildException("No value " + id + " in option " + getId());
	}

	@Override
	public String getEnumCommand(String id) {
		for (String[] value : enumValues()) {
			if (value[0].equals(id)) {
				return value[2];
			}
		}
		return "";
	}

	public String getEnumeratedId(String name) {
		for (String[] value : enumValues()) {
			if (value[1].equals(name)) {
				return value[0];
			}
		}
		return null;
	}

	@Override
	public IOption getSuperClass() {
		// Always null in this stub, so no option here has a definition chain to inherit from,
		// while a CDT option can take its attributes from a superclass option.
		return null;
	}

	@Override
	public String getFieldEditorId() {
		return def("fieldEditor");
	}

	@Override
	public String getFieldEditorExtraArgument() {
		return def("extraArgument");
	}

	@Override
	public IHoldsOptions getParent() {
		return tool;
	}

	/** The command-line flags of this option's value. */
	@SuppressWarnings("unchecked")
	List<String> getFlags() {
		List<String> flags = new ArrayList<>();
		Object value = getValue();
		switch (basicType()) {
		case BOOLEAN:
			String flag = Boolean.TRUE.equals(value) ? getCommand() : getCommandFalse();
			if (flag != null && !flag.isEmpty()) {
				flags.add(flag);
			}
			break;
		case ENUMERATED:
			String command = value == null ? "" : getEnumCommand((String) value);
			if (!command.isEmpty()) {
				flags.add(command);
			}
			break;
		case STRING_LIST:
			for (String item : (List<String>) value) {
				flags.add(getCommand() + (item.contains(" ") && !item.startsWith("\"") ? '"' + item + '"' : item));
			}
			break;
		default:
			if (value != null && !((String) value).isEmpty()) {
				flags.add(getCommand() + value);
			}
		}
		return flags;
	}
}
