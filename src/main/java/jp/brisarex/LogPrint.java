/*
 * Writes each log call as one line on standard output: the level in brackets, then the message,
 * with an optional source and colon before it. Every overload ends in the synchronized print, so
 * lines from separate threads are written one at a time.
 */
package jp.brisarex;

/**
 * ログ出力ユニットです。<BR>
 * <code>jp.common.logprint</code> として登録され、プログラムのログを標準出力に出します。<BR>
 * 1回の呼出しで1行、<code>[レベル] メッセージ</code> もしくは <code>[レベル] 発生元 : メッセージ</code> の形で出力します。<BR>
 * レベルは D, I, W, E, F で、全て出力されます。
 */
public class LogPrint extends UnitBaseCtrl {
	private static final long serialVersionUID = 2853402219357412843L;

	public LogPrint() {
	}

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String strKeyWord) {
	}

	public static void setLogPrint(String strMsg, String strLevel) {
		print("[" + strLevel + "] " + strMsg);
	}

	public static void setLogPrint(String strWhere, String strMsg, String strLevel) {
		print("[" + strLevel + "] " + strWhere + " : " + strMsg);
	}

	public static void setLogPrint(Object objWho, String strMsg, String strLevel) {
		// Uses the simple class name of the object, so a null objWho throws NullPointerException.
		setLogPrint(objWho.getClass().getSimpleName(), strMsg, strLevel);
	}

	public static void setLogPrint(String strMsg, Throwable e, String strLevel) {
		setLogPrint(strMsg + " " + e, strLevel);
	}

	private static synchronized void print(String strLine) {
		System.out.println(strLine);
	}
}
