/*
 * Parses one Jp command, finds the unit by its path from the root container, and either runs
 * doAction or calls a named method with the parsed arguments. A proxy is replaced by the unit it
 * points to before any call. Methods are matched in three passes of increasing looseness, checking
 * the unit's public methods before the detail bean's. A JavaScript function of the same name is
 * tried only when no Java method fits. Errors are logged and give a null result instead of an
 * exception.
 */
package jp.brisarex.jpcommand;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.ProxyUnit;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.js.JavaScriptUnit;

/**
 * Jpコマンドを解析して実行します。<BR>
 * コマンドは <code>ユニットパス;</code> もしくは <code>ユニットパス.メソッド(引数,...);</code> です。<BR>
 * 引数は '文字列'、true/false、null、整数、小数、jp.～ のユニットパス、それ以外はその文字列です。<BR>
 * メソッドはユニット、ユニットのUnitDetailBean、JavaScriptユニットの関数の順に探します。
 */
public class JpCommand {
	/**
	 * Returned by getArg when an argument cannot fit. It is distinct from null, which is a valid
	 * argument value.
	 */
	private static final Object NO_MATCH = new Object();

	/**
	 * Jpコマンドを1件実行します。例外は記録してnullを返します。
	 * @param strCommand Jpコマンド
	 * @return メソッドの戻り値
	 */
	public static Object execute(String strCommand) {
		LogPrint.setLogPrint("JpCommand :: 実行", strCommand, "D");
		try {
			String strLine = strCommand.trim();
			if (strLine.endsWith(";")) strLine = strLine.substring(0, strLine.length() - 1).trim();
			String strPath = strLine;
			String strMethod = null;
			Object[] objParams = new Object[0];
			int intOpen = strLine.indexOf('(');
			if (intOpen >= 0) {
				String strHead = strLine.substring(0, intOpen).trim();
				// Splits at the last dot before the first parenthesis; for example,
				// jp.common.rule.pick('7') gives the path jp.common.rule and the method pick. The
				// arguments run from after the first ( to the last ). A missing ) makes substring
				// throw, which is logged as an execution error.
				strPath = strHead.substring(0, Math.max(strHead.lastIndexOf('.'), 0));
				strMethod = strHead.substring(strHead.lastIndexOf('.') + 1);
				objParams = getParams(strLine.substring(intOpen + 1, strLine.lastIndexOf(')')));
			}
			UnitBaseImpl unit = JpDetailBean.getInstance().getUnit(strPath);
			if (unit instanceof ProxyUnit) {
				unit = ((ProxyUnit) unit).getReflectUnit();
			}
			if (unit == null) {
				LogPrint.setLogPrint("JpCommand :: 解析", "ユニットがありません：" + strCommand, "E");
				return null;
			}
			if (strMethod == null) {
				unit.doAction();
				return null;
			}
			return invoke(unit, strMethod, objParams, strCommand);
		} catch (InvocationTargetException e) {
			LogPrint.setLogPrint("JpCommand :: 実行エラー：" + strCommand, e.getCause(), "E");
		} catch (Exception e) {
			LogPrint.setLogPrint("JpCommand :: 実行エラー：" + strCommand, e, "E");
		}
		return null;
	}

	private static Object invoke(UnitBaseImpl unit, String strMethod, Object[] objParams, String strCommand) throws Exception {
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(unit);
		// 引数がそのまま合うメソッドを先に探し、無い場合のみ整数をlong・doubleへ、更に無い場合のみ文字列引数に真偽値・数値を文字で渡す
		for (int intPass = 0; intPass < 3; intPass++) {
			// The unit's methods come before the bean's, so a unit method hides a bean method of
			// the same name and arity. The first method whose arguments convert is called, with no
			// ranking among several matches.
			for (Object target : new Object[] { unit, Udb }) {
				for (Method method : target.getClass().getMethods()) {
					if (!method.getName().equals(strMethod) || method.getParameterCount() != objParams.length) continue;
					Object[] objArgs = getArgs(method.getParameterTypes(), objParams, intPass);
					if (objArgs == null) continue;
					Object ret = method.invoke(target, objArgs);
					// A set call on the bean notifies the unit only when the bean holds Boolean
					// true under the key plus .UnitInterfaceListener. For example,
					// setString('heard','v') then calls UnitInterfaceListener('heard').
					if (target == Udb && strMethod.startsWith("set") && objArgs.length > 0 && objArgs[0] instanceof String
							&& Boolean.TRUE.equals(Udb.get(objArgs[0] + ".UnitInterfaceListener"))) {
						unit.UnitInterfaceListener((String) objArgs[0]);
					}
					return ret;
				}
			}
		}
		if (unit instanceof JavaScriptUnit && ((JavaScriptUnit) unit).isFunction(strMethod)) {
			return ((JavaScriptUnit) unit).invokeFunction(strMethod, objParams);
		}
		LogPrint.setLogPrint("JpCommand :: 解析", "メソッドがありません：" + strCommand, "E");
		return null;
	}

	private static Object[] getArgs(Class<?>[] types, Object[] objParams, int intPass) {
		Object[] objArgs = new Object[types.length];
		for (int intParam = 0; intParam < types.length; intParam++) {
			objArgs[intParam] = getArg(types[intParam], objParams[intParam], intPass);
			if (objArgs[intParam] == NO_MATCH) return null;
		}
		return objArgs;
	}

	private static Object getArg(Class<?> type, Object objParam, int intPass) {
		// An Object parameter takes any value unchanged, including null and JpPath, already in the
		// first pass.
		if (type == Object.class) return objParam;
		if (objParam == null) return type.isPrimitive() ? NO_MATCH : null;
		if (objParam instanceof String && type == String.class) return objParam;
		if (objParam instanceof Boolean && (type == boolean.class || type == Boolean.class)) return objParam;
		if (objParam instanceof Integer) {
			int intValue = (Integer) objParam;
			if (type == int.class || type == Integer.class) return objParam;
			// In the first pass an Integer fits only int parameters. twice(21), which takes a
			// long, therefore matches in the second pass with Long 21.
			if (intPass == 0) return NO_MATCH;
			if (type == long.class || type == Long.class) return Long.valueOf(intValue);
			if (type == double.class || type == Double.class) return Double.valueOf(intValue);
		}
		if (objParam instanceof Double && (type == double.class || type == Double.class)) return objParam;
		if (objParam instanceof JpPath) {
			if (type == JpPath.class) return objParam;
			UnitBaseImpl unit = JpDetailBean.getInstance().getUnit(((JpPath) objParam).getPath());
			// A JpPath given to a unit-typed parameter is resolved to the unit at that path. If
			// there is no unit or its class does not fit, the parameter does not match.
			if (UnitBaseImpl.class.isAssignableFrom(type) && type.isInstance(unit)) return unit;
		}
		// Only the last pass hands booleans and numbers over as text; for example, text(2.5)
		// receives 2.5.
		if (intPass == 2 && type == String.class && (objParam instanceof Boolean || objParam instanceof Number)) {
			return objParam.toString();
		}
		return NO_MATCH;
	}

	private static Object[] getParams(String strParams) {
		List<Object> listParam = new ArrayList<Object>();
		if ("".equals(strParams.trim())) return listParam.toArray();
		StringBuilder stbWord = new StringBuilder();
		boolean blnQuote = false;
		for (char chr : strParams.toCharArray()) {
			// A quote toggles the quoted state and stays in the word, so the comma inside 'a, b'
			// does not split it.
			if (chr == '\'') blnQuote = !blnQuote;
			if (chr == ',' && !blnQuote) {
				listParam.add(getParam(stbWord.toString().trim()));
				stbWord.setLength(0);
			} else {
				stbWord.append(chr);
			}
		}
		listParam.add(getParam(stbWord.toString().trim()));
		return listParam.toArray();
	}

	private static Object getParam(String strWord) {
		if (strWord.length() >= 2 && strWord.startsWith("'") && strWord.endsWith("'")) {
			return strWord.substring(1, strWord.length() - 1);
		}
		if ("true".equals(strWord) || "false".equals(strWord)) return Boolean.valueOf(strWord);
		if ("null".equals(strWord)) return null;
		// Whole numbers become Integer. A value outside the int range makes valueOf throw, and
		// execute logs that.
		if (strWord.matches("-?[0-9]+")) return Integer.valueOf(strWord);
		if (strWord.matches("-?[0-9]+\\.[0-9]+")) return Double.valueOf(strWord);
		if (strWord.startsWith("jp.")) return new JpPath(strWord);
		return strWord;
	}

	/**
	 * 値をJpコマンドの引数の書式にします。
	 * @param objParam 値
	 * @return '文字列'、真偽値・数値・nullはそのまま、JpPathはそのパス
	 */
	public static String getParamWord(Object objParam) {
		if (objParam == null) return "null";
		if (objParam instanceof Boolean || objParam instanceof Number) return objParam.toString();
		if (objParam instanceof JpPath) return ((JpPath) objParam).getPath();
		return "'" + objParam + "'";
	}
}
