/*
 * Runs a Windows setup flow through DirectorHelper dialogs and the MSITK_DirectorProxy install
 * interface. main first fills the static product strings from a properties file beside the
 * installer, and every later dialog builds its text and icon paths from them. Run with -wait it
 * shows only a please-wait image; run without -src it shows only a splash image. Otherwise it
 * loops on a welcome dialog, creates and starts the install from the source path into targetPath,
 * and then either installs security-key drivers and offers a reboot, or launches a license wizard.
 */
import com.mentor.install.toolkit.MSITK_DirectorProxy;
import com.mentor.install.toolkit.customdialogs.DirectorHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class MSI_Director {
	// Actual version strings will be read from the properties file
	private static String productVersion = "";
	/**
	 * Package-private, unlike the other strings; its lower-cased value picks the image folder for
	 * every dialog icon.
	 */
	static String product = "";
	private static String productFullName = "";
	private static String targetPath = "";
	/**
	 * Stays null until isRunningOn64BitMachine finds the matching key, and is never reset between
	 * calls; the same holds for procArch64.
	 */
	private static String procArch;
	private static String procArch64;

	/**
	 * Any IOException is only printed, so every field below falls back to its default instead of
	 * stopping setup.
	 */
	private static void readVersionStrings(String idir) {
		// Read version strings
		Properties versionProperties = new Properties();
		File file = new File(idir + "tmp/MIPModelSim.properties");
		try {
			FileInputStream versionFile = new FileInputStream(file);
			versionProperties.load(versionFile);
			versionFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		productVersion = versionProperties.getProperty("productVersion", "");
		product = versionProperties.getProperty("product", "");
		// Runs after product and productVersion are read because its default is built from them,
		// e.g. "ABC" and "6.5" give "ABC 6.5".
		productFullName = versionProperties.getProperty("productFullName", product + " " + productVersion);
		// With no targetPath key, version "6.5" gives C:\Modeltech_6.5.
		targetPath = versionProperties.getProperty("targetPath", "C:\\Modeltech_" + productVersion);
	}

	public static void main(String[] args) {
		// Get source directory from command line parms if it exists
		String src_path = null;

		boolean silent_wait = false;

		if (args.length >= 1) {

			// Stops one short of the end so a matched -src always has a value after it; the first
			// -src wins, and a trailing -src is ignored.
			for (int i = 0; i < (args.length - 1); i++) {
				if (args[i].equalsIgnoreCase("-src")) {
					src_path = args[i + 1];
					break;
				}
			}

			// -wait is recognised only as the first argument.
			if (args[0].equalsIgnoreCase("-wait")) {
				silent_wait = true;
			}
		}

		// Determine the installer directory relative to the install data
		URL source = ClassLoader.getSystemResource("installData.xml.gz");
		// Stays empty if the URL cannot be resolved, so the relative paths built from it fall back
		// to the working directory.
		String idir = "";
		try {
			// Resolving "../" against the resource gives the directory above the one holding
			// installData.xml.gz, ending in '/', with its URL escapes such as %20 decoded.
			idir = (new URL(source, "../")).toURI().getPath();
			// Strips leading slashes so a path such as /C:/dir/ becomes C:/dir/ and can be used
			// directly as a prefix.
			while (idir.length() > 0 && idir.charAt(0) == '/')
				idir = idir.substring(1);
		} catch (Exception e) {
			DirectorHelper.interceptError(e);
		}
		DirectorHelper.init();
		DirectorHelper.clearProperties();

		// Read version strings
		readVersionStrings(idir);

		// pause if needed
		if (silent_wait) {
			DirectorHelper.setProperty(".timeout", "360000");
			DirectorHelper.showDialog("modelsim_win/pleasewait.png");
			// This mode is what the -wait child started during driver setup runs; it exits once
			// the dialog returns or the parent destroys it.
			System.exit(0);
		}

		// No source path: show the splash screen and exit
		if (src_path == null) {
			DirectorHelper.showDialog(product.toLowerCase() + "_win/splash.png");
			System.exit(0);
		}

		// These wizard properties are set only on the full install path, after the splash and wait
		// modes have exited.
		DirectorHelper.setProperty(".wizard", "true");
		DirectorHelper.setProperty(".unresizable", "true");
		DirectorHelper.setProperty(".forcePageRepacking", "false");
		DirectorHelper.setProperty(".preferredWidth", "740");
		DirectorHelper.setProperty(".preferredHeight", "580");

		// Runs tmp/MSI_Director.jar with the bundled JRE and no arguments, and blocks until that
		// process ends before the welcome dialog appears.
		execute(new String[] { idir + "JRE/bin/java.exe", "-jar", idir + "tmp/MSI_Director.jar" }, true);

		int nextPage = -1;
		// Only a result of 4 leaves the loop. 64 asks for confirmation, 256 from that prompt
		// exits, and any other result shows the welcome page again.
		while (nextPage != 4) {
			nextPage = showWelcome();

			if (nextPage == 64) {
				// nextPage takes the cancel dialog's result, so a 4 returned here also ends the
				// loop and setup goes on.
				nextPage = DirectorHelper.showDialog("modelsim_win/outputDialog.html", new HashMap() {
					{
						put(".header", "Cancelling The Setup Process");
						put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
						put("messagePrompt", "You are about to cancel the setup process.<br><br><br><br>Click Finish to proceed");
						put(".btnSet", Integer.toString(258));
						put(".btnSetFocus", Integer.toString(256));
					}
				});

				if (nextPage == 256)
					System.exit(0);
			}
		}

		// We no longer need the Director, after this point
		DirectorHelper.dismiss();

		// check version compatibility
		if (!MSITK_DirectorProxy.getInterface().isVersionSupported(2, 6)) {

			// Checked before any getInterface26 call, since those calls need interface version
			// 2.6.
			DirectorHelper.showDialog("modelsim_win/outputDialog.html", new HashMap() {
				{
					put(".header", "Install Failed.");
					put("messagePrompt",
							"An incompatable version of the Mentor Graphics Installer exists on this system.<br><br>Please re-execute this installer with the \"-force\" command line argument.");
					put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
					put(".btnSet", Integer.toString(128));
				}
			});
			System.exit(0);

		}

		// Create install set
		MSITK_DirectorProxy.getInterface26().createInstallSet(src_path, true, false, true);

		// The MIB file is parsed into the install set just created, and the target text is set
		// before the install starts.
		MSITK_DirectorProxy.getInterface26().installSetParseMIBFile(src_path);
		MSITK_DirectorProxy.getInterface26().setTargetText(targetPath);

		// begin the install process
		MSITK_DirectorProxy.getInterface26().createAndStartInstall();

		// Exits without the driver or license steps when the user cancelled inside the install.
		if (MSITK_DirectorProxy.getInterface26().isInstallCancelled())
			System.exit(0);

		// Read back from the session rather than taken from targetPath, so the paths below follow
		// the directory the install actually used.
		String targetDir = MSITK_DirectorProxy.getInterface26().getSessionTarget();

		// Remove unnecessary files
		(new File(targetDir + "/postinstall.bat")).delete();
		(new File(targetDir + "/desktopShortcut.bat")).delete();

		// Now let's ask about the installation of security key drivers
		if (checkYesNo("modelsim_win/outputDialog.html", "Install Hardware Security Key Driver",
				"Do you have a <b>HW security key attached to the parallel port or USB port</b> on your computer to enable licensing?" +
						"<br><br>If you <b>get your license from another machine or use an ethernet address</b> for your license, you should <b>choose \"No\"</b>. " +
						" If you do have a HW security key it requires a software driver." +
						"<br><br><b>Choose \"Yes\" to install the drivers for the hardware keys</b> that can be used with " + product + "." + " We recommend you choose \"Yes\" if you are not certain that your driver is up-to-date."
						+ "<br><br><b>If you choose \"Yes\", you will need to RESTART your computer after completing " + product + " installation.</b><br><br><b>NOTES:</b><br>If you already have older drivers installed on this computer then the installation program will uninstall those and will automatically install the new drivers after you reboot your computer.<br><br>    <b>If prompted, please select the default responses.</b>")) {
			// Closes the Director before the long driver installs so only the please-wait child is
			// visible.
			DirectorHelper.dismiss();

			// Show a please-wait dialog in a separate process while the drivers
			// are installed
			Process prWaitForEnd = null;

			try {
				// Starts this jar again with -wait, without waiting, so the please-wait dialog
				// runs while the driver installers below block this process.
				prWaitForEnd = Runtime.getRuntime().exec(new String[] { idir + "JRE/bin/java.exe", "-jar", idir + "tmp/MSI_Director.jar", "-wait" });
			} catch (Throwable t) {
				// A failure here is only reported; driver setup goes on with prWaitForEnd still
				// null.
				try {
					DirectorHelper.interceptError(t);
				} catch (Throwable e) {
				}
			}

			execute(new String[] { targetDir + "/drivers/FLEXId_Dongle_Driver_Installer.exe", "/silent", "/noreboot" }, true);

			// The Dallas MSI is installed only when os.name is exactly Windows Vista and the check
			// below reports 32-bit.
			if (isRunningOnVista() && !isRunningOn64BitMachine()) {
				// Setup the Dallas 1-wire driver
				execute(new String[] { "msiexec.exe", "/i", targetDir + "\\drivers\\dallas401.msi", "/qn", "/norestart" }, true);
			}

			// Ends the please-wait child once both installers have returned.
			if (prWaitForEnd != null) {
				prWaitForEnd.destroy();
			}

			// Clears the DongleDriverWrapper RunOnce value after the driver installers have run.
			removeRunOnceRegistrySetting();

			if (checkYesNo("modelsim_win/outputDialog.html", "Reboot Needed", "You need to perform a reboot before you can continue the rest of the setup process.<br><br><br><br><br><div align=center>Reboot now?</div>")) {
				// Reboot Now
				execute(new String[] { idir + "bin/msi_rb32.exe", "-silent" }, false);
			} else {
				showFinish("Please make sure to run the " + product + " License Wizard after rebooting the machine.");
			}
		} else {
			showFinish("Setup will now launch the " + product + " License Wizard to assist you in setting up your licensing options.");

			// Launch the License Wizard
			if (productFullName.indexOf(" PE ") >= 0) {
				execute(new String[] { targetDir + "/win32pe/wizard.exe" }, false);
			} else {
				execute(new String[] { targetDir + "/win32/wizard.exe" }, false);
			}
		}

		System.exit(0);
	}

	// Runs a command, given as its program and arguments, optionally waiting for it to finish
	private static void execute(String[] cmd, boolean bWait) {

		// Errors from starting or waiting are passed to interceptError, and anything that throws
		// in turn is swallowed; the exit code is never checked.
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			if (bWait) {
				process.waitFor();
			}
		} catch (Throwable t) {
			try {
				DirectorHelper.interceptError(t);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Returns the raw button code, which main compares with 4 and 64.
	 */
	private static int showWelcome() {
		return DirectorHelper.showDialog("modelsim_win/outputDialog.html", new HashMap() {
			{
				put(".header", "Welcome to " + productFullName);
				put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
				put("messagePrompt",
						"This program will install " + product + " on your computer.\t\t\t\t<br><br>\t\t\t\tIt is strongly recommended that you exit all Windows programs before running this Setup program.<br>\t\t\t\t<br>\t\t\t\tClick Cancel to quit Setup and then close any programs you have running. Click Next to continue with the Setup program.<br>\t\t\t\t<br>\t\t\t\t<br>\t\t\t\t\t<br>\t\t\t\t<br>\t\t\t\tWARNING: This program is protected by copyright laws and international treaties.<br>\t\t\t\t<br>\t\t\t\tUnauthorized reproduction or distribution of this program, or any portion of it, may result in severe civil and criminal penalities, and will be prosecuted to the maximum extent possible under law.");
				put(".btnSet", Integer.toString(68));
				put(".btnSetFocus", Integer.toString(4));
			}
		});
	}

	// YES/NO template
	private static boolean checkYesNo(String template, String header, String messagePrompt) {
		// True only when the dialog returns 8; any other result counts as No.
		return DirectorHelper.showDialog(template, new HashMap() {
			{
				put(".header", header);
				put("messagePrompt", messagePrompt);
				put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
				put(".btnSet", Integer.toString(24));
			}
		}) == 8;
	}

	// Final screen of installer
	private static void showFinish(String finishMessage) {
		// Only shows a message; main exits or launches the wizard after it returns.
		DirectorHelper.showDialog("modelsim_win/outputDialog.html", new HashMap() {
			{
				put(".header", product + " Setup Complete");
				put("messagePrompt", finishMessage);
				put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
				put(".btnSet", Integer.toString(128));
			}
		});
	}

	/**
	 * Resolves ../bin/msi_cmd.exe against the install-data resource, giving the same directory as
	 * main's idir plus bin, then turns it into a Windows path.
	 */
	public static String getMSICommander() {
		// Locate msi_cmd.exe relative to the install data
		URL source = ClassLoader.getSystemResource("installData.xml.gz");
		String msiCmdPath = null;
		try {
			msiCmdPath = (new URL(source, "../bin/msi_cmd.exe")).toURI().getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		msiCmdPath = msiCmdPath.replace('/', '\\');
		// Drops the single leading separator left from a path like /C:/..., giving
		// C:\...\bin\msi_cmd.exe. A failed URL leaves msiCmdPath null and throws here.
		msiCmdPath = msiCmdPath.substring(1, msiCmdPath.length());

		return msiCmdPath;
	}

	/**
	 * Reads the environment as text from cmd.exe rather than from the JVM, loads it as key-value
	 * pairs, and stores the two processor variables in static fields.
	 */
	public static boolean isRunningOn64BitMachine() {
		StringBuffer envVars = new StringBuffer();
		File tmpLog = null;
		File modLog = null;

		getMSICommander();

		try {
			tmpLog = File.createTempFile("env", "log");
			tmpLog.deleteOnExit();
			// get the env vars
			Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "set", ">", tmpLog.getAbsolutePath() }).waitFor();
			BufferedReader envLogFile = new BufferedReader(new FileReader(tmpLog));
			String sBuff = null;

			while ((sBuff = envLogFile.readLine()) != null) {
				envVars.append(sBuff);
				envVars.append(System.getProperty("line.separator"));
			}

			if (envLogFile != null) {
				envLogFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			modLog = File.createTempFile("env_Mod", "log");
			modLog.deleteOnExit();

			// Properties.load treats backslashes as escapes, so paths in values would be mangled
			// if they were left in place.
			BufferedWriter envModLogFile = new BufferedWriter(new FileWriter(modLog));
			// takes care of the backslashes
			envModLogFile.write(envVars.toString().replace('\\', '/'));

			if (envModLogFile != null)
				envModLogFile.close();

			// Each NAME=value line of the set output becomes one property, split at the first
			// equals sign.
			Properties properties = new Properties();
			FileInputStream modLogFile = new FileInputStream(modLog);
			properties.load(modLogFile);
			modLogFile.close();

			Enumeration enums = properties.keys();
			while (enums.hasMoreElements()) {
				Object key = enums.nextElement();
				// Keys are compared without case because Properties lookups are case-sensitive.
				if (key.toString().compareToIgnoreCase("PROCESSOR_ARCHITECTURE") == 0) {
					procArch = properties.getProperty(key.toString());
				}

				if (key.toString().compareToIgnoreCase("PROCESSOR_ARCHITEW6432") == 0) {
					procArch64 = properties.getProperty(key.toString());

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// procArch is still null when the set output held no PROCESSOR_ARCHITECTURE key, which
		// counts as 64-bit. Only x86 with no PROCESSOR_ARCHITEW6432 counts as 32-bit; a 32-bit
		// process on a 64-bit system sees that second variable and gets true.
		if ("x86".equalsIgnoreCase(procArch) && procArch64 == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only for an exact os.name of Windows Vista; every other Windows version gives false.
	 */
	public static boolean isRunningOnVista() {
		if (System.getProperty("os.name").compareToIgnoreCase("Windows Vista") == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Computes the msi_cmd.exe path twice, printing the first result and using the second.
	 */
	public static void removeRunOnceRegistrySetting() {
		System.out.println(getMSICommander());

		String execCmd = getMSICommander();
		// The doubled backslashes in the Java literal produce single-backslash pairs in the
		// key name sent to msi_cmd.exe.

		try {
			// Starts msi_cmd.exe without waiting to remove the DongleDriverWrapper value from the
			// RunOnce key under HKEY_LOCAL_MACHINE; a failure to start is only printed.
			Runtime.getRuntime().exec(new String[] { execCmd, "-unsetRegistry", "SOFTWARE\\\\Microsoft\\\\Windows\\\\CurrentVersion\\\\RunOnce", "DongleDriverWrapper", "HKEY_LOCAL_MACHINE" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
