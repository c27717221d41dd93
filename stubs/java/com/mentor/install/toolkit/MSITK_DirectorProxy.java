/*
 * Stand-in for the host installer toolkit's install engine, which no registry serves: its install
 * set is every file under the source folder, copied to the same relative paths under the target
 * folder once the one dialog that it shows is answered Next.
 */
package com.mentor.install.toolkit;

import com.mentor.install.toolkit.customdialogs.DirectorHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MSITK_DirectorProxy {
	private static final MSITK_DirectorProxy proxy = new MSITK_DirectorProxy();
	private String source;
	private String target;
	// Paths relative to the source folder
	private List files = new ArrayList();
	private boolean cancelled;

	public static MSITK_DirectorProxy getInterface() {
		return proxy;
	}

	public static MSITK_DirectorProxy getInterface26() {
		return proxy;
	}

	// The stand-in toolkit is version 2.6, or the one that TOOLKIT_VERSION gives
	public boolean isVersionSupported(int major, int minor) {
		String version = System.getenv("TOOLKIT_VERSION");
		String[] own = (version == null ? "2.6" : version).split("\\.");
		int ownMajor = Integer.parseInt(own[0]);
		return major < ownMajor || (major == ownMajor && minor <= Integer.parseInt(own[1]));
	}

	public void createInstallSet(String source, boolean flag1, boolean flag2, boolean flag3) {
		this.source = source;
	}

	public void installSetParseMIBFile(String source) {
		File folder = new File(source);
		if (!folder.isDirectory()) {
			System.err.println("Install cancelled: the source " + source + " is not a folder");
			cancelled = true;
			return;
		}
		addFiles(folder, "");
	}

	private void addFiles(File folder, String path) {
		File[] entries = folder.listFiles();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDirectory())
				addFiles(entries[i], path + entries[i].getName() + "/");
			else
				files.add(path + entries[i].getName());
		}
	}

	public void setTargetText(String target) {
		this.target = target;
	}

	public void createAndStartInstall() {
		if (cancelled)
			return;
		int nextPage = DirectorHelper.showDialog("install", new HashMap() {
			{
				put(".header", "Installing " + files.size() + " files");
				put("messagePrompt", "From " + source + "<br>to " + target);
				put(".btnSet", Integer.toString(68));
				put(".btnSetFocus", Integer.toString(4));
			}
		});
		if (nextPage == 64) {
			cancelled = true;
			return;
		}
		try {
			for (int i = 0; i < files.size(); i++) {
				File to = new File(target, (String) files.get(i));
				to.getParentFile().mkdirs();
				// Keeps the file's run bits
				Files.copy(new File(source, (String) files.get(i)).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			System.err.println("Install cancelled: " + e);
			cancelled = true;
		}
	}

	public boolean isInstallCancelled() {
		return cancelled;
	}

	public String getSessionTarget() {
		return target;
	}
}
