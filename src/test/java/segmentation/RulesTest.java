/*
 * Checks two input parsers of Batch Segmentation without running it. ImageDirectoryReader lists
 * one file per image in a folder. MacroOptions reads key=value macro strings into enum-keyed
 * options, with a value in brackets when it holds spaces, and writes them back as a command line.
 * The last test uses a local enum with a boolean flag and an enum-typed mode.
 */
package segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shared.IJLogger;
import shared.MacroOption;
import shared.MacroOptions;

public class RulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void directoryReaderTakesOneEntryPerImage() throws Exception {
		Path dir = folder.getRoot().toPath();
		// The names mix image formats, a multi-file set in which exp1.nd takes in exp1_w1.tif, a
		// text file, a name without an extension and a folder named like an image; the expected
		// set keeps the six images only.
		for (String name : new String[] { "a.czi", "b.lsm", "exp1.nd", "exp1_w1.tif", "exp10.tif", "c.ome.tif",
				"d.tif", "e.txt", "noextension" })
			Files.createFile(dir.resolve(name));
		Files.createDirectory(dir.resolve("sub.tif"));

		// exp10.tif is an image of its own, not a file of exp1.nd
		assertEquals(new HashSet<>(Arrays.asList("a.czi", "b.lsm", "exp1.nd", "exp10.tif", "c.ome.tif", "d.tif")),
				Arrays.stream(ImageDirectoryReader.read(dir)).map(File::getName).collect(Collectors.toSet()));
	}

	@Test
	public void macroOptionsReadBracketedValuesAndWriteThemBack() {
		IJLogger logger = new IJLogger("test");
		logger.setSilentLogging();
		// Clearing the log first means the check for 'colour' sees only this parse's message about
		// the unknown key.
		IJ.log("\\Clear");
		MacroOptions<Arguments> options = new MacroOptions<>(Arguments.class,
				"source=[/my images] destination=[/results] colour=red ", logger);

		assertEquals("/my images", options.getString(Arguments.SOURCE));
		assertEquals("/results", options.getString(Arguments.DESTINATION));
		assertTrue(IJ.getLog().contains("'colour'"));
		// The unknown key is dropped on output, and only the value that holds a space keeps its
		// brackets.
		assertEquals("source=[/my images] destination=/results", options.toCommandLine());

		// A value holding a second = cannot be read, which gives null and an empty command line.
		MacroOptions<Arguments> malformed = new MacroOptions<>(Arguments.class, "source=a=b", logger);
		assertNull(malformed.getString(Arguments.SOURCE));
		assertEquals("", malformed.toCommandLine());
	}

	/** A flag and a logging mode, kinds of option that Batch Segmentation's arguments lack. */
	private enum Options implements MacroOption<Options> {
		/**
		 * One boolean flag and one enum-typed option; label and description both return the
		 * command itself.
		 */
		QUIET("quiet", boolean.class), MODE("mode", IJLogger.Mode.class);

		private final String command;
		private final Class<?> parameterClass;

		Options(String command, Class<?> parameterClass) {
			this.command = command;
			this.parameterClass = parameterClass;
		}

		public String getCommand() { return command; }
		public String getLabel() { return command; }
		public Class<?> getParameterClass() { return parameterClass; }
		public String getDescription() { return command; }
	}

	@Test
	public void macroOptionsWriteFalseFlagsAndModesBackAsTheyRead() {
		IJLogger logger = new IJLogger("test");
		logger.setSilentLogging();
		// A false flag is written as quiet=false, so reading the line again gives false, while a
		// bare true flag comes back as its name alone; both mode values come back as written.
		String line = new MacroOptions<>(Options.class, "quiet=false mode=loud", logger).toCommandLine();
		assertEquals("quiet=false mode=loud", line);
		assertFalse(new MacroOptions<>(Options.class, line, logger).getBoolean(Options.QUIET));
		assertEquals("quiet mode=imagej", new MacroOptions<>(Options.class, "quiet mode=imagej", logger).toCommandLine());
	}
}
