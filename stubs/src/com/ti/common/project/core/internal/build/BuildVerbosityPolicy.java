/*
 * Stand-in for the IDE's build console verbosity policy
 * (com.ti.common.project.core.internal.build.BuildVerbosityPolicy): what the build reports at each
 * verbosity level. Every level announces a tool's launch; from NORMAL on also its completion, from
 * VERBOSE on the command line is echoed, and DEBUG appends diagnostic flags to compiler calls.
 */
package com.ti.common.project.core.internal.build;

import com.ti.common.core.ICommonTypes.ToolChain;

public final class BuildVerbosityPolicy {

	public enum Level {
		SILENT("Silent"), NORMAL("Normal"), VERBOSE("Verbose"), DEBUG("Debug"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		/** Level used when none is stored. */
		public static final Level DEFAULT = NORMAL;

		private final String displayName;

		Level(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String toString() {
			return displayName;
		}
	}

	private final Level level;

	private BuildVerbosityPolicy(Level level) {
		this.level = level;
	}

	/** The policy of the level; a null level gives the default level's policy. */
	public static BuildVerbosityPolicy getPolicyForLevel(Level level) {
		return new BuildVerbosityPolicy(level == null ? Level.DEFAULT : level);
	}

	/** True: launch and completion lines; false: the launch line only. */
	public boolean announceToolLaunchAndCompletion() {
		return level.compareTo(Level.NORMAL) >= 0;
	}

	public boolean echoToolCommand() {
		return level.compareTo(Level.VERBOSE) >= 0;
	}

	/** Flags appended to compiler invocations of the toolchain; null for none. */
	public String[] appendCompilerFlags(ToolChain toolChain) {
		if (level != Level.DEBUG || toolChain == null) {
			return null;
		}
		switch (toolChain) {
		case TI:
			return new String[] { "--verbose_diagnostics" }; //$NON-NLS-1$
		case GNU:
			return new String[] { "-v" }; //$NON-NLS-1$
		default:
			return null;
		}
	}
}
