/*
 * Each test starts the program in a subprocess inside a temporary folder and checks the exit code
 * and the order of its log lines. The tests cover a start with no arguments, a boot script
 * preceded by autoexec.jsu, a boot script with a syntax error, and a start from a jar whose
 * manifest names a unit class. The jar case is tested with a class that exists and with one that
 * does not.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import demo.Hello;

/** Starting the program: without a manifest unit, with a boot script, and with a manifest unit. */
class StartTest {
	@TempDir
	Path dir;

	@Test
	void startsWithoutConsoleAndEnds() throws Exception {
		// With no arguments and no autoexec.jsu, the test expects the default UnitList command, a
		// no-manifest line followed directly by a no-console line, and no start marker.
		SimplexRun run = SimplexRun.start(dir);
		assertEquals(0, run.exitCode, run.toString());
		assertFalse(run.hasError(), run.toString());
		assertTrue(run.output.contains("jp.brisarex.setString('jp.common.UnitList','logprint,jsu');"), run.toString());
		int noUnit = run.indexOf("[I] マニフェストが無い、もしくは取得マニフェストにユニット情報がありません。コマンドコンソールを起動します");
		assertTrue(noUnit >= 0, run.toString());
		assertEquals("[I] コマンドコンソールがないためデバッグ操作不能です。", run.lines().get(noUnit + 1));
		assertFalse(run.output.contains("【start】"), run.toString());
	}

	@Test
	void runsAutoexecThenBootScriptMainWithItsArguments() throws Exception {
		// autoexec.jsu sits in the working folder, and its line must come before anything printed
		// by hello.jsu.
		SimplexRun.write(dir, "autoexec.jsu", "jp.brisarex.println('autoexec ran');\n");
		SimplexRun.write(dir, "hello.jsu", "function main(args) {\n"
				+ "  print('args: ' + args.length + ' ' + args[0] + ' ' + args[1]);\n"
				+ "  jp.brisarex.info('main done');\n"
				+ "}\n"
				+ "jp.brisarex.println('hello loaded');\n");
		// "one" and "two" follow the script name and are expected to reach main as a two-element
		// args array.
		SimplexRun run = SimplexRun.start(dir, "hello.jsu", "one", "two");
		assertEquals(0, run.exitCode, run.toString());
		assertFalse(run.hasError(), run.toString());
		List<String> lines = run.lines();
		int autoexec = lines.indexOf("[I] autoexec ran");
		// The expected order is autoexec first, then the top-level line of hello.jsu, then main's
		// print, then main's info line. Output from println and info appears with an "[I] "
		// prefix.
		assertTrue(autoexec >= 0 && autoexec < lines.indexOf("[I] hello loaded")
				&& lines.indexOf("[I] hello loaded") + 1 == lines.indexOf("args: 2 one two")
				&& lines.indexOf("args: 2 one two") + 1 == lines.indexOf("[I] main done"), run.toString());
		// Exactly two end lines are expected, counted by exact match.
		assertEquals(2, lines.stream().filter(line -> line.equals("[I] 【end】スクリプトを終了、開放しました。")).count());
	}

	@Test
	void bootScriptWithSyntaxErrorIsLoggedAndProgramEnds() throws Exception {
		// The unclosed parameter list makes loading fail. The test still expects exit code 0, and
		// both failure messages must appear in the output.
		SimplexRun.write(dir, "bad.jsu", "function main( {\n");
		SimplexRun run = SimplexRun.start(dir, "bad.jsu");
		assertEquals(0, run.exitCode, run.toString());
		assertTrue(run.output.contains("[E] スクリプトの読込に失敗しました："), run.toString());
		assertTrue(run.output.contains("起動時自動実行スクリプトの実施が出来ませんでした。"), run.toString());
	}

	/**
	 * The jar holds only demo.Hello, plus the manifest entries Jp-Unit and Jp-Unit-Name.
	 * demo.Hello runs as the main class, with the jar ahead of the program's class path, and
	 * receives x.jsu and a as arguments.
	 */
	private SimplexRun startHelloJar(String unitClass) throws Exception {
		Path jar = dir.resolve("hello.jar");
		SimplexRun.jar(jar, Map.of("Jp-Unit", unitClass, "Jp-Unit-Name", "hello"), Hello.class);
		SimplexRun.write(dir, "x.jsu", "function main(args) { print('x ' + args[0]); }\n");
		return SimplexRun.startMain(dir, jar + File.pathSeparator + SimplexRun.mainClassPath(), "demo.Hello", "x.jsu", "a");
	}

	@Test
	void startsTheManifestUnitThenTheBootScript() throws Exception {
		SimplexRun run = startHelloJar("demo.Hello");
		assertEquals(0, run.exitCode, run.toString());
		assertFalse(run.hasError(), run.toString());
		List<String> lines = run.lines();
		int hello = lines.indexOf("[I] Hello : boot.args x.jsu a");
		assertTrue(lines.indexOf("[I] JpUnitName = hello") == 0 && lines.indexOf("[I] JpUnit = demo.Hello") == 1
				&& hello > 1 && hello < lines.indexOf("x a"), run.toString());
		// This is a prefix match, so only the start of the kill command for the execjsu unit under
		// jp.hello is fixed.
		assertTrue(run.output.contains("jp.brisarex.doUnitKill('jp.hello.execjsu"), run.toString());
	}

	@Test
	void manifestUnitThatCannotBeLoadedIsLogged() throws Exception {
		// demo.Nope is not in the jar. After the error line, the next three lines are fixed in
		// order: the class-name warning, the fallback to a temporary console, and the no-console
		// line.
		SimplexRun run = startHelloJar("demo.Nope");
		assertEquals(0, run.exitCode, run.toString());
		List<String> lines = run.lines();
		int failed = lines.indexOf("[E] ローカルユニットが起動出来ませんでした。");
		assertTrue(failed > 0, run.toString());
		assertEquals("[W] MANUFEST.MFの起動用ユニットのクラス名( demo.Nope )が間違っている可能性があります。", lines.get(failed + 1));
		assertEquals("[I] ローカルユニット( hello )が起動できません。コマンドコンソールを暫定起動します", lines.get(failed + 2));
		assertEquals("[I] コマンドコンソールがないためデバッグ操作不能です。", lines.get(failed + 3));
	}
}
