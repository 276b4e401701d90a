/*
 * Script units are loaded with jsu.load from a boot script run in a subprocess. Their functions
 * are then called by unit path, triggered as listeners through setString, and listed in the unit
 * information. A separate test checks that loading a missing file logs an error and returns false,
 * while the program still exits normally.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Script units: jsu.load, calling their functions by path, and function listeners. */
class ScriptUnitTest {
	@TempDir
	Path dir;

	@Test
	void loadedScriptFunctionsRunByPathAndAsListeners() throws Exception {
		// The double space in pair's parameters is written on purpose: the expected information
		// line shows "pair(a, b)" with a single space.
		SimplexRun.write(dir, "tool.jsu", "function hello(v) { print('hello ' + v); }\nfunction pair(a,  b) {}\n");
		// tool.jsu is loaded three times. Two loads use the default parent, which the expected
		// paths show as jp.common, and one load is under jp.common.logprint.
		// setString('hello','y') is expected to call hello with y.
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.jsu.load('tool.jsu');\n"
				+ "jp.common.tool.hello('x');\n"
				+ "jp.common.tool.setString('hello','y');\n"
				+ "jp.brisarex.jsu.load('tool.jsu');\n"
				+ "jp.brisarex.jsu.load('tool.jsu','jp.common.logprint');\n"
				+ "jp.common.logprint.tool.hello('z');\n"
				+ "print('units ' + J.getInstance(J.getInstance().getUnit('jp.common')).getJpUnitNameList());\n"
				+ "print(J.getUnitInformation(J.getInstance().getUnit('jp.common.tool')).getInformation());\n");
		assertFalse(run.hasError(), run.toString());
		List<String> lines = run.lines();
		int x = lines.indexOf("hello x");
		// The three hello lines must be consecutive. This means the repeated load and the
		// setString call each print nothing else in between.
		assertTrue(x >= 0 && lines.indexOf("hello y") == x + 1 && lines.indexOf("hello z") == x + 2, run.toString());
		// tool appears only once even though it was loaded twice under jp.common.
		assertTrue(lines.contains("units [logprint, jsu, tool]"), run.toString());
		assertTrue(lines.contains("INFO_JS_FUNCTION\tINFO_JS_FUNCTION\tjp.common.tool.hello(v);\tjp.common.tool.pair(a, b);"),
				run.toString());
	}

	@Test
	void loadOfMissingFileIsLoggedAndFalse() throws Exception {
		SimplexRun run = SimplexRun.boot(dir, "print('loaded ' + run(\"jp.brisarex.jsu.load('missing.jsu');\"));\n");
		// hasError is not used in this test because an [E] line is expected.
		assertEquals(0, run.exitCode, run.toString());
		assertTrue(run.lines().contains("[E] ファイルが存在しません。"), run.toString());
		assertTrue(run.lines().contains("loaded false"), run.toString());
	}
}
