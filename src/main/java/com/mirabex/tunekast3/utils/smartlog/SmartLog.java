package com.mirabex.tunekast3.utils.smartlog;

import com.axhive.logging.LogFactory;

/**
 * Logs a line tagged with the class that called it, found from the call stack, so an injected
 * logger needs no class argument.
 */
public class SmartLog {

	/**
	 * The caller's simple class name goes in square brackets before the message, e.g.
	 * "[PlayerActivity] started".
	 */
	public void i(String message) {
		LogFactory.get().i("[" + caller() + "] " + message);
	}

	public void w(String message) {
		LogFactory.get().w("[" + caller() + "] " + message);
	}

	public void e(String message) {
		LogFactory.get().e("[" + caller() + "] " + message);
	}

	public void e(String message, Throwable t) {
		LogFactory.get().e("[" + caller() + "] " + message, t);
	}

	/**
	 * The first class on the stack that is not SmartLog (nor Thread.getStackTrace itself).
	 */
	private static String caller() {
		// Frames come from the top of the stack, so getStackTrace's own frame and SmartLog's
		// frames come before the caller's and are skipped.
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			String name = element.getClassName();
			if (!name.equals(SmartLog.class.getName()) && !name.equals(Thread.class.getName())
					&& !name.startsWith("dalvik.") && !name.startsWith("java.lang.")) {
				// Drops the package: "a.b.Outer$Inner" gives "Outer$Inner".
				return name.substring(name.lastIndexOf('.') + 1);
			}
		}
		// Reached only when every frame was skipped.
		return SmartLog.class.getSimpleName();
	}
}
