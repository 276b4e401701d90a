/*
 * One keyed entry of unit information: a key fixed at construction, a title that stays null until
 * set, and items in the order added. getItemList returns the live list.
 */
package jp.brisarex.info;

import java.util.ArrayList;
import java.util.List;

/**
 * ユニットインフォメーションの1項目です。<BR>
 * キー、タイトルと項目の一覧を持ちます。
 */
public class UnitInfoData {
	private String strKey;
	private String strTitle = null;
	private List<String> listItem = new ArrayList<String>();

	public UnitInfoData(String strKey) {
		this.strKey = strKey;
	}

	public String getKey() {
		return strKey;
	}

	public void setTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	public String getTitle() {
		return strTitle;
	}

	public void add(String strItem) {
		listItem.add(strItem);
	}

	public List<String> getItemList() {
		return listItem;
	}
}
