/* Stand-in for Eclipse CDT UI (not served by any registry here): the tool-settings page store over the stand-in model. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * A preference store over the options of the selected option holder: the preference name is the
 * option id. Lists are shown as their items joined by LIST_SEPARATOR, enumerations by value name.
 */
public class ToolSettingsPrefStore extends EventManager implements IPreferenceStore {
	public static final String LIST_SEPARATOR = ";";
	private static ToolSettingsPrefStore store;

	private IHoldsOptions holder;
	private IOptionCategory category;

	public static ToolSettingsPrefStore getDefault() {
		if (store == null) {
			store = new ToolSettingsPrefStore();
		}
		return store;
	}

	public void setSelection(ICResourceDescription rd, ToolListElement element, IOptionCategory category) {
		this.holder = element.getTool() != null ? element.getTool() : element.getHoldOptions();
		this.category = category;
	}

	/** {category, option} for the option of that id in the selected holder, or null. */
	public Object[] getOption(String name) {
		IOption option = holder == null ? null : holder.getOptionById(name);
		return option == null ? null : new Object[] { category, option };
	}

	/** The option's value as the model holds it (Boolean, String, List of String), or null. */
	protected Object getOptionValue(String name) {
		Object[] option = getOption(name);
		return option == null ? null : ((IOption) option[1]).getValue();
	}

	@Override
	public String getString(String name) {
		Object value = getOptionValue(name);
		Object[] option = getOption(name);
		try {
			if (value instanceof List) {
				return String.join(LIST_SEPARATOR, (List<String>) value);
			}
			if (option != null && value != null && ((IOption) option[1]).getValueType() == IOption.ENUMERATED) {
				return ((IOption) option[1]).getEnumName(value.toString());
			}
		} catch (BuildException x) {
			// shown as the raw value
		}
		return value == null ? "" : value.toString();
	}

	@Override
	public boolean getBoolean(String name) {
		Object value = getOptionValue(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	@Override
	public void setValue(String name, String value) {
		Object[] option = getOption(name);
		if (option == null) {
			return;
		}
		Option opt = (Option) option[1];
		String old = getString(name);
		try {
			if (value.equals(getDefaultString(name))) {
				// the default value is no explicit value (so Restore Defaults leaves none)
				opt.setRawValue(null);
			} else switch (opt.getValueType()) {
			case IOption.ENUMERATED:
				String id = opt.getEnumeratedId(value);
				opt.setRawValue(id != null ? id : value);
				break;
			case IOption.BOOLEAN:
			case IOption.STRING:
				opt.setRawValue(value);
				break;
			default:
				opt.setRawValue(value.isEmpty() ? "" : String.join("\n", Arrays.asList(value.split(LIST_SEPARATOR))));
			}
		} catch (BuildException x) {
			return;
		}
		firePropertyChangeEvent(name, old, value);
	}

	@Override
	public void setValue(String name, boolean value) {
		setValue(name, Boolean.toString(value));
	}

	@Override
	public void setToDefault(String name) {
		Object[] option = getOption(name);
		if (option != null) {
			((Option) option[1]).setRawValue(null);
		}
	}

	@Override
	public boolean isDefault(String name) {
		Object[] option = getOption(name);
		return option == null || ((Option) option[1]).getRawValue() == null;
	}

	@Override
	public boolean contains(String name) {
		return getOption(name) != null;
	}

	@Override
	public String getDefaultString(String name) {
		Object[] option = getOption(name);
		Object value = option == null ? null : ((IOption) option[1]).getDefaultValue();
		return value instanceof List ? String.join(LIST_SEPARATOR, (List<String>) value) : value == null ? "" : value.toString();
	}

	@Override
	public boolean getDefaultBoolean(String name) {
		return Boolean.parseBoolean(getDefaultString(name));
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		addListenerObject(listener);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		removeListenerObject(listener);
	}

	@Override
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (Object listener : getListeners()) {
			((IPropertyChangeListener) listener).propertyChange(event);
		}
	}

	@Override
	public boolean needsSaving() {
		return false;
	}

	@Override
	public void putValue(String name, String value) {
		setValue(name, value);
	}

	@Override
	public double getDouble(String name) {
		return 0;
	}

	@Override
	public float getFloat(String name) {
		return 0;
	}

	@Override
	public int getInt(String name) {
		return 0;
	}

	@Override
	public long getLong(String name) {
		return 0;
	}

	@Override
	public double getDefaultDouble(String name) {
		return 0;
	}

	@Override
	public float getDefaultFloat(String name) {
		return 0;
	}

	@Override
	public int getDefaultInt(String name) {
		return 0;
	}

	@Override
	public long getDefaultLong(String name) {
		return 0;
	}

	@Override
	public void setDefault(String name, double value) {
	}

	@Override
	public void setDefault(String name, float value) {
	}

	@Override
	public void setDefault(String name, int value) {
	}

	@Override
	public void setDefault(String name, long value) {
	}

	@Override
	public void setDefault(String name, String defaultObject) {
	}

	@Override
	public void setDefault(String name, boolean value) {
	}

	@Override
	public void setValue(String name, double value) {
	}

	@Override
	public void setValue(String name, float value) {
	}

	@Override
	public void setValue(String name, int value) {
	}

	@Override
	public void setValue(String name, long value) {
	}
}
