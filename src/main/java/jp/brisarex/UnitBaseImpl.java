package jp.brisarex;

/**
 * ユニットの共通インターフェースです。<BR>
 * ユニットツリーに登録され、Jpコマンドから操作される全てのユニットが実装します。
 */
public interface UnitBaseImpl {

	/**
	 * ユニットの実行処理です。(<code>jp.xxx;</code> で呼び出されます)
	 */
	public void doAction();

	/**
	 * 登録されたキーワードの値が設定された時に呼び出されます。
	 * @param strKeyWord 設定されたキーワード
	 */
	public void UnitInterfaceListener(String strKeyWord);
}
