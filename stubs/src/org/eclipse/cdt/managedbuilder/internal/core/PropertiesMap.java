/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/** A live map view of the entries of a Properties object whose keys start with a prefix. */
public class PropertiesMap extends AbstractMap<String, String> {
	private final Properties props;
	private final String prefix;

	public PropertiesMap(Properties props, String prefix) {
		this.props = props;
		this.prefix = prefix;
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		Map<String, String> copy = new TreeMap<>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				copy.put(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return new LinkedHashSet<>(copy.entrySet());
	}

	@Override
	public String get(Object key) {
		return props.getProperty(prefix + key);
	}

	@Override
	public boolean containsKey(Object key) {
		return props.containsKey(prefix + key);
	}

	@Override
	public String put(String key, String value) {
		return (String) props.setProperty(prefix + key, value);
	}

	@Override
	public String remove(Object key) {
		return (String) props.remove(prefix + key);
	}
}
