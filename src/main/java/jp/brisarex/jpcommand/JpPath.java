/*
 * Wraps a jp. path given as a command argument and resolves it against the root container on each
 * call. When the full path finds no unit but the path without its last name does, the path is read
 * as a data key of that unit. For example, jp.common.rule.heard gives the key heard on rule, and
 * getDataObject reads it from the unit's detail bean.
 */
package jp.brisarex.jpcommand;

import jp.brisarex.JpDetailBean;
import jp.brisarex.UnitBaseImpl;

/**
 * Jpコマンドの引数に書かれたユニットパス(jp.～)です。<BR>
 * パスがユニットを指さず、最後の名前を除いたパスがユニットを指す場合は、
 * そのユニットの情報(UnitDetailBeanの値)を指す情報パスになります。
 */
public class JpPath {
	private String strPath;

	public JpPath(String strPath) {
		this.strPath = strPath;
	}

	public String getPath() {
		return strPath;
	}

	/**
	 * パスの指すユニット、情報パスならその情報を持つユニットを返します。
	 */
	public UnitBaseImpl getUnit() {
		UnitBaseImpl unit = JpDetailBean.getInstance().getUnit(strPath);
		if (unit == null && strPath.lastIndexOf('.') > 0) {
			unit = JpDetailBean.getInstance().getUnit(strPath.substring(0, strPath.lastIndexOf('.')));
		}
		return unit;
	}

	public boolean isData() {
		return JpDetailBean.getInstance().getUnit(strPath) == null && getUnit() != null;
	}

	public String getDataKey() {
		return strPath.substring(strPath.lastIndexOf('.') + 1);
	}

	public Object getDataObject() {
		return JpDetailBean.getUnitDetail(getUnit()).get(getDataKey());
	}
}
