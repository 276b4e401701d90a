/*
 * Unit tree commands are driven from boot scripts run in a subprocess, with results read back from
 * printed lines. The tests cover creating units by class name, removing a unit together with its
 * children, copying values between units, and moving a held object under a new parent. QuitUnit
 * prints from doQuit, so the order of shutdown calls can be seen in the output.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.brisarex.unitcontainer.Terminable;

/** The unit tree commands of common, from a boot script. */
class UnitTreeTest {
	@TempDir
	Path dir;

	/**
	 * A LogPrint that also implements Terminable. It prints "quit <unit name>" when doQuit is
	 * called, so the test can check the order in which units end.
	 */
	public static class QuitUnit extends LogPrint implements Terminable {
		private static final long serialVersionUID = 1L;

		@Override
		public void doQuit() {
			System.out.println("quit " + getUnitName());
		}
	}

	/**
	 * Checks presence only; the order of the lines is not checked.
	 */
	private static void assertLines(SimplexRun run, String... expected) {
		assertTrue(run.lines().containsAll(List.of(expected)), run.toString());
	}

	@Test
	void setUnitByClassNameAndIsLoadable() throws Exception {
		// The expected paths "common.lp2" and "common" show MyJpPath and ParentJpPath without the
		// leading "jp.". The unknown class no.Such must leave no unit behind and must not be added
		// to UnitList.
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.setUnit('lp2','jp.brisarex.LogPrint','jp.common');\n"
				+ "print('path ' + run(\"jp.common.lp2.getString('MyJpPath');\") + ' ' + run(\"jp.common.lp2.getString('ParentJpPath');\"));\n"
				+ "jp.brisarex.setUnit('bad','no.Such','jp.common');\n"
				+ "print('bad ' + J.getInstance().getUnit('jp.common.bad') + ' ' + run(\"jp.brisarex.getString('jp.common.UnitList');\"));\n"
				+ "print('loadable ' + run(\"jp.brisarex.isLoadable('jp.brisarex.LogPrint');\") + ' ' + run(\"jp.brisarex.isLoadable('no.Such');\"));\n");
		assertLines(run, "path common.lp2 common", "bad null logprint,jsu,lp2", "loadable true false");
		assertTrue(run.output.contains("[E] UnitLoader : [UNIT取得エラー]004:取得指定クラス=no.Such"), run.toString());
	}

	@Test
	void doUnitKillRemovesTheUnitAndItsChildrenAfterDoQuit() throws Exception {
		// QuitUnit is a test class, so this test cannot use boot, which runs with mainClassPath
		// only. Instead it writes its own boot.jsu and adds testClasses to the class path for
		// startMain.
		String quitUnit = QuitUnit.class.getName();
		// The first kill uses a path without "jp.", and q is expected to survive it. The second
		// kill should call doQuit on q before lp2. Killing a path below the plain 'bare' object
		// must log the multi-level error without a NullPointerException.
		SimplexRun.write(dir, "boot.jsu", "var J = Java.type('jp.brisarex.JpDetailBean');\n"
				+ "jp.brisarex.setUnit('lp2','" + quitUnit + "','jp.common');\n"
				+ "jp.brisarex.setUnit('q','" + quitUnit + "','jp.common.lp2');\n"
				+ "jp.brisarex.doUnitKill('common.lp2');\n"
				+ "print('kept ' + J.getInstance().getUnit('jp.common.lp2.q').getClass().getSimpleName());\n"
				+ "jp.brisarex.doUnitKill('jp.common.lp2');\n"
				+ "J.getInstance(J.getInstance().getUnit('jp.common')).set('bare', new (Java.type('jp.brisarex.LogPrint'))());\n"
				+ "jp.brisarex.doUnitKill('jp.common.bare.x');\n"
				+ "print('after ' + J.getInstance().getUnit('jp.common.lp2') + ' ' + J.getInstance(J.getInstance().getUnit('jp.common')).getJpUnitNameList());\n");
		SimplexRun run = SimplexRun.startMain(dir, SimplexRun.mainClassPath() + File.pathSeparator + SimplexRun.testClasses(),
				"jp.brisarex.Simplex", "boot.jsu");
		List<String> lines = run.lines();
		int kept = lines.indexOf("kept QuitUnit");
		// The line "quit q" directly after "kept" shows that the child ends before its parent lp2.
		assertTrue(kept >= 0 && lines.indexOf("quit q") == kept + 1 && lines.indexOf("quit lp2") == kept + 2, run.toString());
		assertLines(run, "after null [logprint, jsu, bare]");
		assertTrue(run.output.contains("Unit多層化エラー") && !run.output.contains("NullPointerException"), run.toString());
	}

	@Test
	void setCopyObjectCopiesValuesByNameOrPath() throws Exception {
		SimplexRun.write(dir, "tool.jsu", "function c(v) { print('c ' + v); }\n");
		// Copying by string paths returns true and the value lands in 'b'. A missing source 'zz'
		// returns false and leaves 'c' null. Copying to tool.c also calls c with the value, which
		// gives "c v1". The last call passes a unit instead of a value path, and the exception
		// text is checked in the raw output.
		SimplexRun run = SimplexRun.boot(dir, "jp.common.logprint.setString('a','v1');\n"
				+ "print('copy ' + run(\"jp.brisarex.setCopyObject('jp.common.logprint','a','jp.common.jsu','b');\") + ' ' + run(\"jp.common.jsu.getString('b');\"));\n"
				+ "print('none ' + run(\"jp.brisarex.setCopyObject('jp.common.logprint','zz','jp.common.jsu','c');\") + ' ' + run(\"jp.common.jsu.getString('c');\"));\n"
				+ "jp.brisarex.jsu.load('tool.jsu');\n"
				+ "jp.brisarex.setCopyObject(jp.common.logprint.a, jp.common.tool.c);\n"
				+ "print('tool ' + run(\"jp.common.tool.getString('c');\"));\n"
				+ "jp.brisarex.setCopyObject(jp.common.logprint, jp.common.tool.c);\n");
		assertLines(run, "copy true v1", "none false null", "c v1", "tool v1");
		assertTrue(run.output.contains("IllegalArgumentException: コピー元が情報パスではありません。"), run.toString());
	}

	@Test
	void setSubUnitMovesAHeldUnitUnderTheParent() throws Exception {
		// 'held' is a plain LogPrint object stored in logprint's detail. Moving it to
		// jp.common.jsu.mv must succeed, while moving the string 'str' must return false and log
		// an error.
		SimplexRun run = SimplexRun.boot(dir, "J.getUnitDetail(J.getInstance().getUnit('jp.common.logprint')).set('held', new (Java.type('jp.brisarex.LogPrint'))());\n"
				+ "jp.common.logprint.setString('str','x');\n"
				+ "print('moved ' + run(\"jp.brisarex.setSubUnit('jp.common.jsu','mv','jp.common.logprint','held');\"));\n"
				+ "print('at ' + run(\"jp.common.jsu.mv.getString('MyJpPath');\") + ' ' + run(\"jp.brisarex.get('held');\"));\n"
				+ "print('failed ' + run(\"jp.brisarex.setSubUnit('jp.common.jsu','mv2','jp.common.logprint','str');\"));\n");
		assertLines(run, "moved true", "at common.jsu.mv null", "failed false", "[E] 指定されたオブジェクトの下層化に失敗しました。");
	}
}
