package org.talberio.studio.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.talberio.studio.webcollector.Console;

/** Logs to commons-logging and, when asked, to the message areas of the Console windows. */
public class MyLogger {

	private final Log log;

	public MyLogger() {
		this(MyLogger.class);
	}

	public MyLogger(Class<?> owner) {
		log = LogFactory.getLog(owner);
	}

	public void info(String msg, boolean toConsole) {
		log.info(msg);
		if (toConsole)
			Console.setMsg(msg, true);
	}

	public void error(String msg, boolean toConsole) {
		log.error(msg);
		if (toConsole)
			Console.setErrorMsg(msg, true);
	}
}
