/*
 * Stand-in for the host installer toolkit's dialog engine, which no registry serves: each dialog
 * is shown as text on the console, and the button to press is read from standard input.
 */
package com.mentor.install.toolkit.customdialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DirectorHelper {
	// A button's value is 1 << its index here
	private static final String[] BUTTONS = { null, "Back", "Next", "Yes", "No", null, "Cancel", "OK", "Finish" };
	private static final String[] SHOWN = { ".header", "messageIcon", "messagePrompt" };
	private static Map properties = new HashMap();
	private static BufferedReader input;

	public static void init() {
		input = new BufferedReader(new InputStreamReader(System.in));
	}

	public static void clearProperties() {
		properties.clear();
	}

	public static void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public static int showDialog(String template) {
		return showDialog(template, new HashMap());
	}

	// Returns the value of the button pressed, or 0 for a dialog with no buttons
	public static int showDialog(String template, Map dialog) {
		Map shown = new HashMap(properties);
		shown.putAll(dialog);
		System.out.println("== " + template);
		for (int i = 0; i < SHOWN.length; i++) {
			if (shown.get(SHOWN[i]) != null)
				System.out.println(((String) shown.get(SHOWN[i])).replaceAll("<br>", "\n").replaceAll("<[^>]*>", ""));
		}
		int buttons = Integer.parseInt((String) shown.getOrDefault(".btnSet", "0"));
		int focus = Integer.parseInt((String) shown.getOrDefault(".btnSetFocus", "0"));
		try {
			if (buttons == 0) {
				Thread.sleep(Long.parseLong((String) shown.getOrDefault(".timeout", "0")));
				return 0;
			}
			String line = "";
			for (int i = 0; i < BUTTONS.length; i++) {
				if ((buttons & (1 << i)) != 0)
					line += (1 << i) == focus ? " [" + BUTTONS[i] + "]" : " " + BUTTONS[i];
			}
			System.out.println("Buttons:" + line);
			String answer;
			while ((answer = input.readLine()) != null) {
				answer = answer.trim();
				if (answer.length() == 0 && focus != 0)
					return focus;
				for (int i = 0; i < BUTTONS.length; i++) {
					if ((buttons & (1 << i)) != 0 && answer.equalsIgnoreCase(BUTTONS[i]))
						return 1 << i;
				}
			}
		} catch (InterruptedException e) {
			return 0;
		} catch (IOException e) {
			interceptError(e);
		}
		// The end of input closes the installer window
		System.exit(1);
		return 0;
	}

	// Nothing to close on a console
	public static void dismiss() {
	}

	public static void interceptError(Throwable t) {
		t.printStackTrace();
	}
}
