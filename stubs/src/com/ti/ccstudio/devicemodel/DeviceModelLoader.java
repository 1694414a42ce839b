/*
 * Stand-in for the IDE's device model loader (com.ti.ccstudio.devicemodel): reads the plain device
 * data file stubs/data/devices.properties (format described at its top) once, into canonical
 * ISAFamily, ISA, Target and Device instances.
 */
package com.ti.ccstudio.devicemodel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ti.ccstudio.devicemodel.ACPUProperties.SlaveProjectDirective;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes.Endianness;

/**
 * Lazily builds one immutable Model, using double-checked locking on the volatile field. If the
 * data cannot be read, it logs the failure and builds an empty model. The Model takes families
 * from the "families" list and ISAs from the isa.*.family keys in sorted order, then devices from
 * the "devices" list. Each device's keys are its family's keys overlaid by its own. Devices that
 * are not generic are grouped into Targets, by their target key or else their own id. Lookups
 * ignore case and surrounding spaces, and the first entry wins on duplicates.
 */
public final class DeviceModelLoader {
	public static final DeviceModelLoader INSTANCE = new DeviceModelLoader();

	private static final String DATA_ENTRY = "data/devices.properties";

	private volatile Model model;

	private DeviceModelLoader() {
	}

	/**
	 * Loads the device model once, in the calling thread (its only caller asks for a synchronous load).
	 * Every accessor of the model does the load too, so this is optional.
	 */
	public void initialize(boolean synchronous) {
		model();
	}

	Model model() {
		Model m = model;
		if (m != null) {
			return m;
		}
		synchronized (this) {
			if (model == null) {
				Properties data = new Properties();
				try (InputStream in = openData()) {
					data.load(in);
				} catch (IOException | RuntimeException e) {
					ProjectCorePlugin.log("Cannot read the device data " + DATA_ENTRY, e);
				}
				model = new Model(data);
			}
			return model;
		}
	}

	private static InputStream openData() throws IOException {
		Bundle bundle = FrameworkUtil.getBundle(DeviceModelLoader.class);
		URL url = bundle == null ? null : bundle.getEntry(DATA_ENTRY);
		if (url == null) {
			throw new FileNotFoundException(DATA_ENTRY);
		}
		return url.openStream();
	}

	/** Comma-separated list, trimmed, without empty items. */
	static List<String> split(String s) {
		List<String> result = new ArrayList<>();
		if (s != null) {
			for (String item : s.split(",")) {
				if (!item.isBlank()) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	private static String key(String s) {
		return s == null ? null : s.trim().toLowerCase(Locale.ENGLISH);
	}

	/** The loaded model; immutable once built. */
	static final class Model {
		private final Map<String, ISAFamily> families = new LinkedHashMap<>();
		private final Map<String, ISA> isas = new LinkedHashMap<>();
		private final Map<String, Target> targets = new LinkedHashMap<>();
		private final List<Device> devices = new ArrayList<>();
		private final Map<String, Device> devicesByIdOrName = new LinkedHashMap<>();

		Model(Properties data) {
			for (String name : split(data.getProperty("families"))) {
				Map<String, String> properties = new LinkedHashMap<>();
				copyKeys(data, "family." + name + ".", properties);
				families.putIfAbsent(key(name), new ISAFamily(name, properties));
			}
			for (String k : new TreeSet<>(data.stringPropertyNames())) {
				if (k.startsWith("isa.") && k.endsWith(".family")) {
					String name = k.substring("isa.".length(), k.length() - ".family".length());
					ISAFamily family = family(data.getProperty(k));
					if (family == null) {
						ProjectCorePlugin.log("Unknown family of ISA " + name, null);
						continue;
					}
					Set<Endianness> endianness = new LinkedHashSet<>();
					for (String e : split(data.getProperty("isa." + name + ".endianness"))) {
						Endianness value = Endianness.fromString(e);
						if (value != null) {
							endianness.add(value);
						}
					}
					isas.put(key(name), new ISA(name, family, endianness));
				}
			}
			for (String id : split(data.getProperty("devices"))) {
				Device device = createDevice(data, id);
				if (device == null) {
					ProjectCorePlugin.log("Device " + id + " has no known ISA", null);
					continue;
				}
				devices.add(device);
				devicesByIdOrName.putIfAbsent(key(id), device);
				devicesByIdOrName.putIfAbsent(key(device.getName()), device);
			}
		}

		private Device createDevice(Properties data, String id) {
			String prefix = "device." + id + ".";
			ISA isa = isas.get(key(data.getProperty(prefix + "isa")));
			if (isa == null) {
				return null;
			}
			// Family keys first, then the device's own keys over them.
			Map<String, String> properties = new LinkedHashMap<>();
			copyKeys(data, "family." + isa.getFamily().getName() + ".", properties);
			copyKeys(data, prefix, properties);
			if (Boolean.parseBoolean(properties.get("generic"))) {
				return new Device(id, isa, properties, Collections.emptySet());
			}
			Set<SlaveProjectDirective> slaves = new LinkedHashSet<>();
			for (String sid : split(properties.get("slaves"))) {
				String s = "slave." + sid + ".";
				slaves.add(new SlaveProjectDirective(sid, blankToNull(properties.get(s + "description")),
						Boolean.parseBoolean(properties.get(s + "onByDefault")),
						blankToNull(properties.get(s + "refVariable")), blankToNull(properties.get(s + "suffix")),
						blankToNull(properties.get(s + "cpu"))));
			}
			String targetId = properties.getOrDefault("target", id);
			Target target = targets.computeIfAbsent(key(targetId), k -> new Target(targetId));
			RealDevice device = new RealDevice(id, isa, properties, slaves, target,
					properties.getOrDefault("cpu", "CPU"));
			target.add(device);
			return device;
		}

		private static void copyKeys(Properties data, String prefix, Map<String, String> into) {
			for (String k : data.stringPropertyNames()) {
				if (k.startsWith(prefix)) {
					into.put(k.substring(prefix.length()), data.getProperty(k).trim());
				}
			}
		}

		private static String blankToNull(String s) {
			return s == null || s.isBlank() ? null : s.trim();
		}

		Set<ISAFamily> families() {
			return Collections.unmodifiableSet(new LinkedHashSet<>(families.values()));
		}

		ISAFamily family(String name) {
			return families.get(key(name));
		}

		List<Device> devices() {
			return Collections.unmodifiableList(devices);
		}

		Device device(String idOrName) {
			return devicesByIdOrName.get(key(idOrName));
		}
	}
}
