package jp.brisarex.unitcontainer;

/**
 * 終了処理を持つユニットです。<BR>
 * ユニット削除(common.doUnitKill)の前に doQuit が呼び出されます。
 */
public interface Terminable {

	public void doQuit();
}
