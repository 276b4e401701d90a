/*
 * Each test writes a boot script, runs the program in a separate JVM through SimplexRun.boot, and
 * then checks the lines it printed. The first test covers proxy units: loading through a proxy,
 * the ProxyCount value, removal by doUnitKill, placement under another parent, and repeated
 * setSubUnit calls. The second test covers replies: a value set on one unit is copied to every
 * target registered with setReply.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Proxy units and value replies, from a boot script. */
class ProxyReplyTest {
	@TempDir
	Path dir;

	@Test
	void proxiesRunCommandsOnTheirUnitAndAreCounted() throws Exception {
		// hello prints its argument, so a call through the proxy-loaded unit shows up as a line of
		// output.
		SimplexRun.write(dir, "tool.jsu", "function hello(v) { print('hello ' + v); }\n");
		// Each print produces one checked line. Because run goes through JpCommandRunning, a
		// command's result can be printed inline. setSubUnit is called twice with the same name;
		// the expected "[jsu]" list shows that only one child results.
		SimplexRun run = SimplexRun.boot(dir, "jp.brisarex.setProxyUnit('jp.common.jsu','px');\n"
				+ "jp.px.load('tool.jsu');\n"
				+ "jp.common.tool.hello('a');\n"
				+ "print('count ' + run(\"jp.common.jsu.getString('ProxyCount');\"));\n"
				+ "jp.brisarex.doUnitKill('jp.px');\n"
				+ "print('killed ' + J.getInstance().getUnit('jp.px') + ' ' + run(\"jp.common.jsu.getString('ProxyCount');\"));\n"
				+ "jp.brisarex.setProxyUnit('jp.common.jsu','px2','jp.common.logprint');\n"
				+ "print('px2 ' + J.getUnitDetail(J.getInstance().getUnit('jp.common.logprint.px2')).getString('MyJpPath'));\n"
				+ "jp.brisarex.setProxyUnit('jp.brisarex','pc');\n"
				+ "jp.brisarex.setSubUnit(jp.pc, 'jsu');\n"
				+ "jp.brisarex.setSubUnit(jp.pc, 'jsu');\n"
				+ "print('sub ' + J.getInstance(J.getInstance().getUnit('jp.pc')).getJpUnitNameList() + ' ' + J.getInstance().getUnit('jp.pc.jsu').getStrReflectUnit());\n");
		// hasError scans the raw output, debug lines included, for lines starting with [E] or [F].
		assertFalse(run.hasError(), run.toString());
		// containsAll checks only that the lines are present, not their order.
		assertTrue(run.lines().containsAll(List.of("hello a", "count 1", "killed null 0", "px2 common.logprint.px2",
				"sub [jsu] jp.common.jsu")), run.toString());
	}

	@Test
	void repliesSendASetValueToEveryTarget() throws Exception {
		// The expected "one 5 null" shows that 'sum' stays unset until its own setReply. The
		// expected "both true true" shows that adding a second reply keeps the first one.
		SimplexRun run = SimplexRun.boot(dir, "jp.common.logprint.setReply('count','jp.common.jsu','total');\n"
				+ "jp.common.logprint.setString('count','5');\n"
				+ "print('one ' + run(\"jp.common.jsu.getString('total');\") + ' ' + run(\"jp.brisarex.getString('sum');\"));\n"
				+ "jp.common.logprint.setReply('count','jp.brisarex','sum');\n"
				+ "jp.common.logprint.setString('count','true');\n"
				+ "print('both ' + run(\"jp.common.jsu.getString('total');\") + ' ' + run(\"jp.brisarex.getString('sum');\"));\n");
		assertFalse(run.hasError(), run.toString());
		assertTrue(run.lines().containsAll(List.of("one 5 null", "both true true")), run.toString());
	}
}
