/*
 * Base for modules that start through create(). LaunchMethod gives each launch source a fixed
 * integer code, from 0 to 6.
 */
package com.talnelix.module;

public abstract class Module {

	public enum LaunchMethod {
		
		Unknown			(0),
		Scan			(1),
		ExternalLink	(2),
		InternalLink	(3),
		Favorites		(4),
		Recents			(5),
		Menu			(6);

		private int value;

		LaunchMethod(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	/**
	 * Creates the module.
	 */
	abstract public void create();
}
