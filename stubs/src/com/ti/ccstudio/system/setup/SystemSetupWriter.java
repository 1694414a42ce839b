/* Stand-in for the IDE's system setup (com.ti.ccstudio.system.setup): a connection is named by its setup item. */
package com.ti.ccstudio.system.setup;

public class SystemSetupWriter {
	/** One connection (debug probe) of a target configuration. */
	public static class SetupItem {
		public final String name;

		public SetupItem(String name) {
			this.name = name;
		}
	}
}
