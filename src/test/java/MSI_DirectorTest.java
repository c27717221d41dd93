/*
 * Exercises the director end to end: it lays out an installer image from the stubs, adds the built
 * jar and a product properties file, and fills a source folder with shell scripts that append
 * their own command lines to a log. Each test starts the jar in a child JVM, feeds button names
 * one per line on standard input, then checks the printed dialogs, the files copied into the
 * target folder and the logged calls. Setup must finish before any test, since every test reads
 * the fields it fills.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the director as its host does: the built jar in an installer folder laid from stubs/image,
// in a child JVM started from the folder '/', with the buttons to press on its standard input.
class MSI_DirectorTest {
	@TempDir
	File dir;
	File image;
	File source;
	File target;
	// Where the source's scripts record their command lines
	File log;

	@BeforeEach
	void layOut() throws Exception {
		// Folder names with spaces, as Windows has them
		image = new File(dir, "installer image");
		// With a destination that does not yet exist, cp -r copies the folder's contents under the
		// new name, so the tmp folder needed on the next line comes from stubs/image.
		assertEquals(0, new ProcessBuilder("cp", "-r", "stubs/image", image.getPath()).start().waitFor());
		Files.copy(new File("target/MSI_Director.jar").toPath(), new File(image, "tmp/MSI_Director.jar").toPath());
		target = new File(dir, "Sim 1.0");
		// The target must be set first, because product writes its path into the properties.
		product("Sim 1.0");
		source = new File(dir, "source");
		log = new File(dir, "calls.log");
		String[] files = { "doc/readme.txt", "postinstall.bat", "desktopShortcut.bat", "drivers/FLEXId_Dongle_Driver_Installer.exe", "win32/wizard.exe", "win32pe/wizard.exe" };
		for (int i = 0; i < files.length; i++) {
			File file = new File(source, files[i]);
			file.getParentFile().mkdirs();
			// A call with no arguments logs the path followed by one space, which is why the
			// expected wizard lines end in " \n".
			Files.writeString(file.toPath(), "#!/bin/sh\necho \"$0 $*\" >> " + log + "\n");
			file.setExecutable(true);
		}
	}

	private void product(String fullName) throws Exception {
		Files.writeString(new File(image, "tmp/MIPModelSim.properties").toPath(),
				"product=Sim\nproductVersion=1.0\nproductFullName=" + fullName + "\ntargetPath=" + target + "\n");
	}

	private ProcessBuilder director(String... args) {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", image + "/tmp/MSI_Director.jar"));
		command.addAll(Arrays.asList(args));
		// Starting from '/' means a relative path inside the director would not resolve against
		// the project folder; merging stderr puts error messages into the text the tests check.
		return new ProcessBuilder(command).directory(new File("/")).redirectErrorStream(true);
	}

	// Every run here ends with status 0: running out of answers would end it with 1
	private String run(ProcessBuilder director, String answers) throws Exception {
		File out = new File(dir, "out");
		Process process = director.redirectOutput(out).start();
		// All answers are written at once and input is then closed, so the dialogs meet end of
		// input after the last answer.
		process.getOutputStream().write(answers.getBytes());
		process.getOutputStream().close();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String printed = Files.readString(out.toPath());
		assertEquals(0, process.exitValue(), printed);
		return printed;
	}

	private String install(String answers) throws Exception {
		return run(director("-src", source.getPath()), answers);
	}

	// The scripts that the director does not wait for may still be running
	private static String calls(File log) throws Exception {
		// This waits at most 100 × 100 ms, or ten seconds, for the first line; the log may still
		// be empty when read.
		for (int i = 0; i < 100 && log.length() == 0; i++)
			Thread.sleep(100);
		return Files.readString(log.toPath());
	}

	@Test
	void splashWithoutSource() throws Exception {
		assertTrue(run(director(), "").contains("== sim_win/splash.png"));
		assertTrue(run(director("-src"), "").contains("== sim_win/splash.png"));
	}

	@Test
	void pleaseWaitUntilDestroyed() throws Exception {
		Process process = director("-wait").start();
		assertTrue(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().contains("pleasewait.png"));
		// If the process is still alive after a second, it is waiting rather than exiting on its
		// own.
		assertFalse(process.waitFor(1, TimeUnit.SECONDS));
		process.destroy();
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void cancelAtWelcome() throws Exception {
		String printed = install("Cancel\nBack\nCancel\nFinish\n");
		// Three pieces mean the welcome text was printed twice, so Back after the first Cancel
		// returned to the welcome dialog.
		assertEquals(3, printed.split("Welcome to Sim 1.0").length);
		assertFalse(target.exists());
	}

	@Test
	void incompatibleToolkit() throws Exception {
		ProcessBuilder director = director("-src", source.getPath());
		director.environment().put("TOOLKIT_VERSION", "2.5");
		assertTrue(run(director, "Next\nOK\n").contains("Install Failed."));
		assertFalse(target.exists());
	}

	@Test
	void nothingInstalledWhenCancelledOrWithoutSource() throws Exception {
		assertFalse(install("Next\nCancel\n").contains("Hardware Security Key"));
		assertFalse(run(director("-src", dir + "/missing"), "Next\n").contains("Hardware Security Key"));
		assertFalse(target.exists());
	}

	@Test
	void noDriversLaunchesLicenseWizard() throws Exception {
		assertTrue(install("Next\nNext\nNo\nOK\n").contains("Setup will now launch the Sim License Wizard"));
		assertTrue(new File(target, "doc/readme.txt").exists());
		assertFalse(new File(target, "postinstall.bat").exists());
		assertFalse(new File(target, "desktopShortcut.bat").exists());
		assertEquals(target + "/win32/wizard.exe \n", calls(log));
		log.delete();
		// The PE product name switches the launched wizard from win32 to win32pe.
		product("Sim PE 1.0");
		install("Next\nNext\nNo\nOK\n");
		assertEquals(target + "/win32pe/wizard.exe \n", calls(log));
	}

	@Test
	void driversThenReboot() throws Exception {
		assertTrue(install("Next\nNext\nYes\nNo\nOK\n").contains("run the Sim License Wizard after rebooting"));
		assertEquals(target + "/drivers/FLEXId_Dongle_Driver_Installer.exe /silent /noreboot\n", calls(log));
		// Reboot calls are logged by the image's own scripts, in a log kept apart from the
		// source's.
		File reboots = new File(image, "calls.log");
		assertFalse(reboots.exists());
		install("Next\nNext\nYes\nYes\n");
		assertTrue(calls(reboots).endsWith("bin/msi_rb32.exe -silent\n"));
	}

	// Runs the 64-bit check alone, for a child JVM
	public static void main(String[] args) {
		System.out.println(MSI_Director.isRunningOn64BitMachine());
	}

	@Test
	void runsOn64BitMachine() throws Exception {
		assertTrue(MSI_Director.isRunningOn64BitMachine());
		// On a 32-bit machine, with a space in the temporary folder's name; and with the temporary
		// folder missing, where the environment cannot be captured
		File temp = new File(dir, "temp files");
		temp.mkdir();
		String[][] checks = { { temp.getPath(), "false" }, { dir + "/missing", "true" } };
		for (int i = 0; i < checks.length; i++) {
			// Runs main in a child JVM with an x86 architecture and the given temporary folder,
			// then compares the last printed line.
			ProcessBuilder check = new ProcessBuilder("java", "-Djava.io.tmpdir=" + checks[i][0], "-cp", System.getProperty("java.class.path"), "MSI_DirectorTest");
			check.environment().put("PROCESSOR_ARCHITECTURE", "x86");
			assertTrue(run(check.redirectErrorStream(true), "").endsWith(checks[i][1] + "\n"));
		}
	}
}
