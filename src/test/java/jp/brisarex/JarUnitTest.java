/*
 * Builds plug-in jars from test classes in a temporary folder, boots the program with scripts that
 * load them, and checks the resulting units and log. The manifest attributes Jp-Unit, Jp-Unit-Name
 * and Jp-Unit-Group choose the unit class, the name and a shared loader. A jar with an empty
 * manifest still appears as the unit plain. The second test checks that a broken jar or script is
 * logged while the others still load.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.calc.Calc;
import jp.group.Second;
import jp.plain.plain;

/** Plug-in jar units, built by the tests from their own classes; the program does not see those classes otherwise. */
class JarUnitTest {
	@TempDir
	Path dir;

	@Test
	void jarsLoadAsUnitsByFolderFileAndSubUnit() throws Exception {
		SimplexRun.jar(dir.resolve("plugins/calc.jar"),
				Map.of("Jp-Unit", Calc.class.getName(), "Jp-Unit-Name", "calc", "Jp-Unit-Group", "G"), Calc.class);
		// Second has no Jp-Unit-Name and shares group G with calc, and the test expects second
		// sees Calc from seeFirst.
		SimplexRun.jar(dir.resolve("plugins/second.jar"),
				Map.of("Jp-Unit", Second.class.getName(), "Jp-Unit-Group", "G"), Second.class);
		SimplexRun.jar(dir.resolve("plugins/plain.jar"), Map.of(), plain.class);
		// The same plain.jar also sits in more, so it is loaded again as a child of jp.common by
		// setSubFolderUnit.
		SimplexRun.jar(dir.resolve("more/plain.jar"), Map.of(), plain.class);
		SimplexRun.write(dir, "more/sub.jsu", "function f() {}\n");
		// A script name containing a quote must still load and be listed as it's under jp.common.
		SimplexRun.write(dir, "more/it's.jsu", "function f() {}\n");
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.setString('JarSet','plugins');\n"
				+ "jp.calc.show('1');\n"
				+ "jp.second.seeFirst();\n"
				+ "print('root ' + run(\"jp.brisarex.getString('JarRootUnitList');\"));\n"
				+ "print('units ' + run(\"jp.brisarex.getString('JarUnitList');\"));\n"
				+ "print('names ' + run(\"jp.brisarex.getString('JarUnitNameList');\"));\n"
				+ "jp.brisarex.setSubFolderUnit('jp.common','more');\n"
				+ "jp.brisarex.setSubUnit('jp.common','plugins/calc.jar');\n"
				+ "print('under ' + J.getInstance(J.getInstance().getUnit('jp.common')).getJpUnitNameList());\n");
		assertFalse(run.hasError(), run.toString());
		List<String> lines = run.lines();
		assertTrue(lines.containsAll(List.of("calc 1", "second sees Calc")), run.toString());
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("root common,")), run.toString());
		assertTrue(listed(lines, "units ").containsAll(List.of("calc", "plain", "second")), run.toString());
		assertTrue(listed(lines, "names ").containsAll(List.of("calc:Calc", "plain:plain")), run.toString());
		// Besides the units loaded here, the container of jp.common is expected to list logprint
		// and jsu.
		assertTrue(listed(lines, "under [").containsAll(List.of("logprint", "jsu", "sub", "it's", "plain", "calc")), run.toString());
	}

	private static List<String> listed(List<String> lines, String head) {
		String line = lines.stream().filter(text -> text.startsWith(head)).findFirst().orElse(head);
		// Drops the head and any ], then splits on commas with optional spaces. A missing line
		// gives a list with one empty item, so containsAll fails.
		return Arrays.asList(line.substring(head.length()).replace("]", "").split(",\\s*"));
	}

	@Test
	void unreadableJarIsLoggedAndTheOthersLoad() throws Exception {
		SimplexRun.jar(dir.resolve("plugins/plain.jar"), Map.of(), plain.class);
		Files.writeString(dir.resolve("plugins/broken.jar"), "not a jar");
		SimplexRun.jar(dir.resolve("more/plain.jar"), Map.of(), plain.class);
		SimplexRun.write(dir, "more/broken.jsu", "function f( {\n");
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.setString('JarSet','plugins');\n"
				+ "print('units ' + run(\"jp.brisarex.getString('JarUnitList');\"));\n"
				+ "jp.brisarex.setSubFolderUnit('jp.common','more');\n"
				+ "print('under ' + J.getInstance(J.getInstance().getUnit('jp.common')).getJpUnitNameList());\n");
		// The broken jar is reported with this error prefix. Only plain is listed, the broken
		// script is absent under jp.common, and the run still exits 0.
		assertTrue(run.output.contains("[E] [UNIT取得エラー]001:"), run.toString());
		assertTrue(run.lines().containsAll(List.of("units plain", "under [logprint, jsu, plain]")), run.toString());
		assertEquals(0, run.exitCode, run.toString());
	}
}
