/*
 * Runs one script in its own engine, so the globals of one script unit are not seen by another.
 * changeJpCommandLine turns lines starting with jp. into calls to JpDetailBean.JpCommandRunning,
 * giving source for eval. JpCommand reaches script functions through isFunction and
 * invokeFunction. A set on a listened keyword calls the function of that name.
 */
package jp.brisarex.js;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;

/**
 * 読み込んだ .jsu スクリプト1本のユニット(JSUユニット)です。<BR>
 * スクリプトはユニット毎のJavaScriptエンジン(javax.script の nashorn)で実行します。<BR>
 * jp. で始まる行はJpコマンド行として、JpDetailBean.JpCommandRunning の呼出しに置き換えます。
 */
public class JavaScriptUnit extends UnitBaseCtrl {
	private static final long serialVersionUID = -2245064357651186731L;
	private static final ScriptEngineManager engineManager = new ScriptEngineManager();
	/**
	 * getEngineByName returns null when no nashorn engine is registered.
	 */
	private transient ScriptEngine engine = engineManager.getEngineByName("nashorn");
	private transient UnitBaseImpl unitParent = null;

	public JavaScriptUnit(UnitBaseImpl unitParent) {
		setParent(unitParent);
	}

	public void setParent(UnitBaseImpl unitParent) {
		this.unitParent = unitParent;
	}

	/**
	 * スクリプトを評価します。
	 * @param strSource JavaScriptのソース
	 * @return 評価結果
	 * @throws ScriptException スクリプトの誤り
	 */
	public Object eval(String strSource) throws ScriptException {
		return engine.eval(strSource);
	}

	/**
	 * Jpコマンド行(先頭の空白を除いて jp. で始まる行)をJavaScriptの1文に置き換えます。行数は変わりません。
	 * @param strSource スクリプトのソース
	 * @return 置き換えたソース
	 */
	public String changeJpCommandLine(String strSource) {
		StringBuilder stbSource = new StringBuilder();
		// The -1 limit keeps trailing empty lines, so line numbers in script errors match the
		// source.
		for (String strLine : strSource.split("\n", -1)) {
			String strCommand = strLine.trim();
			if (strCommand.startsWith("jp.")) {
				// Backslashes are doubled before quotes are escaped, so the command survives as a
				// JavaScript string literal. For example, jp.a.b('x'); becomes a JpCommandRunning
				// call with "jp.a.b('x');" and keeps its indent.
				String strLiteral = strCommand.replace("\\", "\\\\").replace("\"", "\\\"");
				strLine = strLine.substring(0, strLine.indexOf(strCommand))
						+ "Java.type(\"jp.brisarex.JpDetailBean\").JpCommandRunning(\"" + strLiteral + "\");";
			}
			stbSource.append(strLine).append("\n");
		}
		// Removes the newline added after the last piece, so the line breaks match the source
		// exactly.
		return stbSource.substring(0, stbSource.length() - 1);
	}

	public boolean isFunction(String strName) {
		Object objFunction = engine.get(strName);
		// Only script functions count; a plain variable or a missing name gives false.
		return objFunction instanceof ScriptObjectMirror && ((ScriptObjectMirror) objFunction).isFunction();
	}

	public Object invokeFunction(String strName, Object[] objArgs) throws ScriptException, NoSuchMethodException {
		return ((Invocable) engine).invokeFunction(strName, objArgs);
	}

	/**
	 * グローバル関数の一覧を "関数名(引数, ...)" の形で返します。
	 */
	public List<String> getFunctionList() {
		List<String> listFunction = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : engine.getBindings(ScriptContext.ENGINE_SCOPE).entrySet()) {
			if (!isFunction(entry.getKey())) continue;
			String strSource = entry.getValue().toString();
			// Takes the text between the first ( and ) of the function source and normalizes
			// spacing. For example, f(a ,b) gives f(a, b), and no parameters give f().
			String strParams = strSource.substring(strSource.indexOf('(') + 1, strSource.indexOf(')'));
			listFunction.add(entry.getKey() + "(" + String.join(", ", strParams.trim().split("\\s*,\\s*")) + ")");
		}
		return listFunction;
	}

	@Override
	public void doAction() {
	}

	/**
	 * キーワードと同名の関数があれば、そのキーワードの値を引数に呼び出します。
	 */
	@Override
	public void UnitInterfaceListener(String strKeyWord) {
		if (!isFunction(strKeyWord)) return;
		try {
			// The function receives the value now stored under the keyword in this unit's detail
			// bean.
			invokeFunction(strKeyWord, new Object[] { JpDetailBean.getUnitDetail(this).get(strKeyWord) });
		} catch (Exception e) {
			LogPrint.setLogPrint(this, "関数の実行に失敗しました：" + strKeyWord + " " + e, "E");
		}
	}
}
