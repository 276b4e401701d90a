/*
 * Boots the program in a temporary working folder with a script of common commands, then checks
 * the files and the log. The file test expects a logged failure for each missing input rather than
 * an abort. The exit test checks that SystemExit ends the run only when its value names the local
 * unit.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Everyday commands of common: files and SystemExit. */
class CommonCommandTest {
	@TempDir
	Path dir;

	@Test
	void fileCommandsWorkOnTheWorkingFolder() throws Exception {
		byte[] data = new byte[2500];
		// The 2500 bytes count from 0 to 255 and wrap around, so every byte value appears and the
		// copy must be exact.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Files.write(dir.resolve("in.txt"), data);
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.mkdir('out/a');\n"
				+ "jp.brisarex.cp('in.txt','out/a/c.txt');\n"
				+ "jp.brisarex.mv('out/a/c.txt','out/a/d.txt');\n"
				+ "jp.brisarex.cp('out/a/d.txt','out/e.txt');\n"
				+ "jp.brisarex.rm('out/a/d.txt');\n"
				+ "jp.brisarex.rm('missing.txt');\n"
				+ "jp.brisarex.cp('missing.txt','out/f.txt');\n"
				+ "print('full ' + run(\"jp.brisarex.cp('in.txt','/dev/full');\"));\n"
				+ "var f = new Packages.jp.brisarex.js.util.JFile(new java.io.File('in.txt'));\n"
				+ "print('jfile ' + f.name + ' ' + f.size + ' ' + f.isfile);\n");
		assertTrue(Files.isDirectory(dir.resolve("out/a")), run.toString());
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("out/e.txt")));
		assertFalse(Files.exists(dir.resolve("out/a/c.txt")) || Files.exists(dir.resolve("out/a/d.txt"))
				|| Files.exists(dir.resolve("out/f.txt")));
		// Lines are matched as a set, so their order is not checked. full false shows that a copy
		// to /dev/full, which rejects writes, returns false.
		assertTrue(run.output.lines().toList().containsAll(List.of("[D] common : フォルダ作成に成功しました。",
				"[D] common : ファイルのコピーに成功しました。", "[D] common : ファイルの改名に成功しました。",
				"[D] common : ファイルの削除に成功しました。", "[E] common : ファイルの削除に失敗しました。",
				"[E] 入力ファイルがありません", "full false", "jfile in.txt 2500 true")), run.toString());
	}

	@Test
	void systemExitEndsOnlyForTheLocalUnit() throws Exception {
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.setString('SystemExit','other');\n"
				+ "jp.brisarex.println('still here');\n"
				+ "jp.brisarex.setString('SystemExit','common');\n"
				+ "jp.brisarex.println('not reached');\n");
		assertEquals(0, run.exitCode, run.toString());
		List<String> lines = run.lines();
		// SystemExit set to other does not stop the script. Setting it to common ends the run
		// right after still here, so not reached never prints.
		assertEquals(lines.indexOf("[I] still here") + 1, lines.indexOf("[I] commonでおわります"), run.toString());
		assertEquals("[I] commonでおわります", lines.get(lines.size() - 1), run.toString());
	}
}
