package com.ga.condor.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

	/** The stack trace of the exception as text. */
	public static String print(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
