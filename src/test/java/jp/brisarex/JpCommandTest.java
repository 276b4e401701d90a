/*
 * Runs Jp commands directly in the test JVM against RuleUnit, registered once under jp.common
 * before all tests. The tests pin down argument parsing, overload choice, fallback to detail-bean
 * methods with listener calls, and error logging. The unit is reached both as jp.common.rule and
 * as jp.brisarex.rule. Static state in JpDetailBean persists across tests, so events is cleared
 * before it is checked.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisarex.jpcommand.JpCommand;

/** The command rules that every job rests on, run in this JVM on a unit of the tests. */
class JpCommandTest {

	public static class RuleUnit extends UnitBaseCtrl {
		private static final long serialVersionUID = 1L;
		List<String> events = new ArrayList<>();

		/**
		 * Reports each argument's runtime class with its getParamWord form, so one call shows how
		 * every literal was parsed.
		 */
		public String kinds(Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
			List<String> kinds = new ArrayList<>();
			for (Object arg : new Object[] { a, b, c, d, e, f, g }) {
				kinds.add(arg == null ? "null" : arg.getClass().getSimpleName() + ":" + JpCommand.getParamWord(arg));
			}
			return String.join("|", kinds);
		}

		/**
		 * Several overloads could take 7 in a later pass, so the result int shows that exact kinds
		 * win in the first pass.
		 */
		public String pick(String value) { return "String"; }
		public String pick(double value) { return "double"; }
		public String pick(long value) { return "long"; }
		public String pick(int value) { return "int"; }
		public String pick(boolean value) { return "boolean"; }
		public String pick(UnitBaseImpl unit) { return "unit:" + JpDetailBean.getUnitName(unit); }
		public String text(String value) { return "text:" + value; }
		/**
		 * Takes only a long, so 21 reaches it in the second pass as Long, and the result is Long
		 * 42.
		 */
		public long twice(long value) { return value * 2; }
		public void boom() { throw new IllegalStateException("boom!"); }

		@Override
		public void doAction() { events.add("doAction"); }

		@Override
		public void UnitInterfaceListener(String strKeyWord) { events.add("listener:" + strKeyWord); }
	}

	private static RuleUnit rule;

	@BeforeAll
	static void registerRuleUnit() {
		// logprint is registered first so that arguments can name jp.common.logprint as an
		// existing unit.
		JpDetailBean.JpCommandRunning("jp.brisarex.setUnit('logprint','jp.brisarex.LogPrint','jp.common');");
		JpDetailBean.JpCommandRunning("jp.brisarex.setUnit('rule','" + RuleUnit.class.getName() + "','jp.common');");
		// The field is fetched through the brisarex path, and later checks on rule.events rely on
		// it being the object that jp.common.rule commands reach.
		rule = (RuleUnit) JpDetailBean.getInstance().getUnit("jp.brisarex.rule");
	}

	private static Object run(String command) {
		return JpDetailBean.JpCommandRunning(command);
	}

	@Test
	void argumentsAreSplitOutsideQuotesIntoTheirKinds() {
		// The quoted comma stays inside one string, the spaces around null are trimmed, and plain
		// without quotes stays a String.
		assertEquals("String:'a, b'|Boolean:true|null|Integer:12|Double:1.5|JpPath:jp.common.logprint|String:'plain'",
				run(" jp.common.rule.kinds('a, b', true,null , 12, 1.5, jp.common.logprint, plain) "));
	}

	@Test
	void overloadIsChosenByArgumentKindAndTextOnlyWhenNoneTakesIt() {
		assertEquals("String", run("jp.common.rule.pick('7');"));
		assertEquals("int", run("jp.common.rule.pick(7);"));
		assertEquals("double", run("jp.common.rule.pick(1.5);"));
		assertEquals("boolean", run("jp.common.rule.pick(false);"));
		assertEquals("unit:logprint", run("jp.common.rule.pick(jp.common.logprint);"));
		assertEquals(42L, run("jp.common.rule.twice(21);"));
		assertEquals("text:true", run("jp.common.rule.text(true);"));
		assertEquals("text:2.5", run("jp.common.rule.text(2.5);"));
	}

	@Test
	void unitWithoutTheMethodFallsBackToItsValuesAndCallsItsListener() {
		assertEquals(Simplex.version, run("jp.brisarex.getString('version');"));
		// addUnitListener and setString are not declared on RuleUnit, so they run on its detail
		// bean. Only the listened keyword reaches the listener, and the bare path runs doAction.
		run("jp.common.rule.addUnitListener('heard');");
		rule.events.clear();
		run("jp.common.rule.setString('heard','v');");
		run("jp.common.rule.setString('unheard','w');");
		run("jp.common.rule;");
		assertEquals(List.of("listener:heard", "doAction"), rule.events);
		assertEquals("v", run("jp.common.rule.getString('heard');"));
		assertEquals("w", run("jp.brisarex.rule.getString('unheard');"));
	}

	@Test
	void unknownUnitMethodOrFailingMethodIsLoggedWithNullResult() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is swapped to capture the log, and restored in finally even when a command
		// fails.
		System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			assertNull(run("jp.common.none.pick('x');"));
			assertNull(run("jp.common.rule.missing(1);"));
			assertNull(run("jp.common.rule.pick(1, 2);"));
			// boom throws inside the method; execute logs the cause and returns null.
			assertNull(run("jp.common.rule.boom();"));
		} finally {
			System.setOut(out);
		}
		String text = log.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("[E] JpCommand :: 解析 : ユニットがありません：jp.common.none.pick('x');"), text);
		assertTrue(text.contains("[E] JpCommand :: 解析 : メソッドがありません：jp.common.rule.missing(1);"), text);
		assertTrue(text.contains("[E] JpCommand :: 解析 : メソッドがありません：jp.common.rule.pick(1, 2);"), text);
		assertTrue(text.contains("[E] JpCommand :: 実行エラー：jp.common.rule.boom(); java.lang.IllegalStateException: boom!"), text);
	}
}
