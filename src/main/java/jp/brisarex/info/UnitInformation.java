/*
 * Holds a unit's information as entries keyed by name in insertion order, plus the proxy path and
 * tree path that ProxyUnit reads. One constructor builds the INFO_METHOD entry from the unit's
 * public declared methods. The other rebuilds entries from the text that getInformation produces,
 * so information can travel as a string. Adding an entry with an existing key replaces it in its
 * original position.
 */
package jp.brisarex.info;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.brisarex.UnitBaseImpl;

/**
 * ユニットの情報(メソッド一覧など)をキー毎に保持します。<BR>
 * 文字列形式(getInformation)は1項目1行で、キー、タイトル、各項目をタブで区切ります。
 */
public class UnitInformation {
	private LinkedHashMap<String, UnitInfoData> mapInfoData = new LinkedHashMap<String, UnitInfoData>();
	private boolean blnRoot = false;
	private String strProxyPath = null;
	private String strTreePath = null;

	/**
	 * ユニットのクラス自身が宣言する公開メソッドを INFO_METHOD として作成します。
	 * @param unit 対象ユニット
	 * @param strPath ユニットパス
	 */
	public UnitInformation(UnitBaseImpl unit, String strPath) {
		UnitInfoData infoMethod = new UnitInfoData("INFO_METHOD");
		List<String> listMethod = new ArrayList<String>();
		for (Method method : unit.getClass().getDeclaredMethods()) {
			if (!Modifier.isPublic(method.getModifiers())) continue;
			List<String> listParam = new ArrayList<String>();
			for (Class<?> param : method.getParameterTypes()) {
				listParam.add(param.getSimpleName());
			}
			// Each method becomes a command line; for example, path jp.common.calc and
			// show(String) give jp.common.calc.show(String);. Inherited methods are not listed,
			// because only getDeclaredMethods is read.
			listMethod.add(strPath + "." + method.getName() + "(" + String.join(", ", listParam) + ");");
		}
		// Natural string order, so overloads of one name sit together and the list does not depend
		// on reflection order.
		listMethod.sort(null);
		for (String strMethod : listMethod) {
			infoMethod.add(strMethod);
		}
		setUnitInfoData(infoMethod);
	}

	/**
	 * getInformationの文字列形式から作成します。
	 * @param strInformation インフォメーション文字列
	 * @param blnRoot 最上位に作成したProxyならtrue、下層Proxyならfalse
	 */
	public UnitInformation(String strInformation, boolean blnRoot) {
		this.blnRoot = blnRoot;
		for (String strLine : strInformation.split("\n")) {
			if ("".equals(strLine)) continue;
			// The limit of -1 keeps trailing empty columns, so an entry with an empty title and no
			// items still reads back. For example, KEY, tab, Title, tab, a, tab, b gives the title
			// Title and the items a and b.
			String[] strColumns = strLine.split("\t", -1);
			UnitInfoData data = new UnitInfoData(strColumns[0]);
			if (strColumns.length > 1 && !"".equals(strColumns[1])) data.setTitle(strColumns[1]);
			for (int intItem = 2; intItem < strColumns.length; intItem++) {
				data.add(strColumns[intItem]);
			}
			setUnitInfoData(data);
		}
	}

	public String getInformation() {
		StringBuilder stbInfo = new StringBuilder();
		for (UnitInfoData data : mapInfoData.values()) {
			stbInfo.append(data.getKey()).append("\t");
			stbInfo.append(data.getTitle() == null ? "" : data.getTitle());
			for (String strItem : data.getItemList()) {
				stbInfo.append("\t").append(strItem);
			}
			stbInfo.append("\n");
		}
		return stbInfo.toString();
	}

	public void setUnitInfoData(UnitInfoData data) {
		mapInfoData.put(data.getKey(), data);
	}

	public void remove(String strKey) {
		mapInfoData.remove(strKey);
	}

	public String getTitle(String strKey) {
		UnitInfoData data = mapInfoData.get(strKey);
		if (data == null || data.getTitle() == null) return strKey;
		return data.getTitle();
	}

	public void setProxyPath(String strProxyPath) {
		this.strProxyPath = strProxyPath;
	}

	public String getProxyPath() {
		return strProxyPath;
	}

	public void setTreePath(String strTreePath) {
		this.strTreePath = strTreePath;
	}

	public String getTreePath() {
		return strTreePath;
	}
}
