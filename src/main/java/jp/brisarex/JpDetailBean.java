/*
 * Keeps the unit tree as containers: one static root container, plus one container per parent
 * unit, stored in an identity map keyed by that unit. Each container maps registered names to
 * units in insertion order and can hold class loaders by group. Detail beans and information
 * objects for other units live in further identity maps and are created on first request;
 * UnitBaseCtrl and ProxyUnit units keep their own. getUnit walks a dotted path through these
 * containers with one lookup per name.
 */
package jp.brisarex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.brisarex.info.UnitInformation;
import jp.brisarex.jpcommand.JpCommand;
import jp.brisarex.unitloader.URLUnitLoader;

/**
 * ユニットの入れ物(名前順を保持)と、ユニットツリーの登録情報です。<BR>
 * getInstance() が最上位(jp)の入れ物で、各ユニットの下層ユニットはユニット毎の入れ物に入ります。
 */
public class JpDetailBean {
	private static final JpDetailBean rootDetail = new JpDetailBean();
	/**
	 * Identity maps compare units by reference, so two units that equals would call the same still
	 * get separate containers, details and information.
	 */
	private static final Map<UnitBaseImpl, JpDetailBean> mapInstance = new IdentityHashMap<UnitBaseImpl, JpDetailBean>();
	private static final Map<UnitBaseImpl, UnitDetailBean> mapUnitDetail = new IdentityHashMap<UnitBaseImpl, UnitDetailBean>();
	private static final Map<UnitBaseImpl, UnitInformation> mapInformation = new IdentityHashMap<UnitBaseImpl, UnitInformation>();
	/**
	 * Generated once when the class loads, so every container returns the same value from
	 * getNodeId.
	 */
	private static final String strNodeId = UUID.randomUUID().toString();
	private static String strLocalUnit = "common";
	private static String strRootUnit = null;

	/**
	 * Insertion order is kept, so get(int) and getJpUnitNameList follow registration order.
	 * Putting an existing name again replaces the unit but keeps its old position.
	 */
	private LinkedHashMap<String, UnitBaseImpl> mapUnit = new LinkedHashMap<String, UnitBaseImpl>();
	private HashMap<String, URLUnitLoader> mapGroupLoader = new HashMap<String, URLUnitLoader>();

	/**
	 * 最上位の入れ物を返します。
	 */
	public static JpDetailBean getInstance() {
		return rootDetail;
	}

	/**
	 * ユニットの下層ユニットの入れ物を返します。
	 * @return 入れ物が無い場合はnull
	 */
	public static JpDetailBean getInstance(UnitBaseImpl unit) {
		if (unit == null) return null;
		return mapInstance.get(unit);
	}

	public static void setInstance(UnitBaseImpl unit) {
		// A container is created only when none exists, so a second call keeps the children
		// already registered.
		if (!mapInstance.containsKey(unit)) mapInstance.put(unit, new JpDetailBean());
	}

	/**
	 * Unlike the one-argument form, this replaces any existing container, so passing one container
	 * for several units makes them share children.
	 */
	public static void setInstance(UnitBaseImpl unit, JpDetailBean systemDetail) {
		mapInstance.put(unit, systemDetail);
	}

	/**
	 * Drops the child container and the cached information but leaves any entry in mapUnitDetail.
	 */
	public static void setRemoveInstance(UnitBaseImpl unit) {
		mapInstance.remove(unit);
		mapInformation.remove(unit);
	}

	public static UnitDetailBean getUnitDetail(UnitBaseImpl unit) {
		if (unit == null) return null;
		// For other implementations a missing bean is created and stored, so repeated calls return
		// the same bean.
		if (unit instanceof UnitBaseCtrl) return ((UnitBaseCtrl) unit).getUnitDetail();
		UnitDetailBean Udb = mapUnitDetail.get(unit);
		if (Udb == null) {
			Udb = new UnitDetailBean();
			mapUnitDetail.put(unit, Udb);
		}
		return Udb;
	}

	public static void setUnitDetail(UnitBaseImpl unit, UnitDetailBean Udb) {
		if (unit instanceof UnitBaseCtrl) {
			((UnitBaseCtrl) unit).setUnitDetail(Udb);
		} else {
			mapUnitDetail.put(unit, Udb);
		}
	}

	public static String getUnitName(UnitBaseImpl unit) {
		return getUnitDetail(unit).getUnitNM();
	}

	public static void setUnitName(UnitBaseImpl unit, String strUnitName) {
		getUnitDetail(unit).setUnitNM(strUnitName);
	}

	/**
	 * ユニットのインフォメーションを返します。初回に作成して保持します。
	 */
	public static UnitInformation getUnitInformation(UnitBaseImpl unit) {
		// Other units get information built by reflection on the first call, with the path taken
		// from their MyJpPath detail value prefixed with jp. The same object is returned
		// afterwards until setRemoveInstance clears it.
		if (unit instanceof ProxyUnit) return ((ProxyUnit) unit).getUnitInformation();
		UnitInformation info = mapInformation.get(unit);
		if (info == null) {
			info = new UnitInformation(unit, "jp." + getUnitDetail(unit).getString("MyJpPath"));
			mapInformation.put(unit, info);
		}
		return info;
	}

	public static String getlocalunit() {
		return strLocalUnit;
	}

	public static void setlocalunit(String strUnitName) {
		strLocalUnit = strUnitName;
	}

	public static void setrootunit(String strUnitName) {
		strRootUnit = strUnitName;
	}

	public static String getNowDate() {
		// Formats the current day in the default time zone as eight digits with the year first.
		// Values of this form sort correctly as text.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String getNowTime() {
		// For example, 9:05:03 in the morning gives 090503.
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	/**
	 * Jpコマンドを1件実行します。
	 * @param strCommand Jpコマンド
	 * @return 実行結果
	 */
	public static Object JpCommandRunning(String strCommand) {
		return JpCommand.execute(strCommand);
	}

	public void set(String strUnitName, UnitBaseImpl unit) {
		mapUnit.put(strUnitName, unit);
	}

	public UnitBaseImpl get(String strUnitName) {
		// At the root, the name brisarex is answered with common.getInstance() before the map is
		// checked. A unit stored under brisarex at the root is therefore never returned.
		if (this == rootDetail && "brisarex".equals(strUnitName)) return common.getInstance();
		return mapUnit.get(strUnitName);
	}

	public UnitBaseImpl get(int intIndex) {
		if (intIndex >= mapUnit.size()) return null;
		// The values are copied into a list on every call. A negative index throws from ArrayList.
		return new ArrayList<UnitBaseImpl>(mapUnit.values()).get(intIndex);
	}

	public void remove(String strUnitName) {
		mapUnit.remove(strUnitName);
	}

	public int size() {
		return mapUnit.size();
	}

	public List<String> getJpUnitNameList() {
		return new ArrayList<String>(mapUnit.keySet());
	}

	/**
	 * ユニットパスからユニットを取得します。先頭の jp は省略されます。
	 * @param strPath ユニットパス(jp.brisarex.jsu など)
	 * @return 無い場合はnull
	 */
	public UnitBaseImpl getUnit(String strPath) {
		// For example, jp.brisarex.jsu splits into jp, brisarex and jsu. The leading jp is
		// skipped, brisarex is looked up here, and jsu is looked up in that unit's container. A
		// path of just jp gives null.
		String[] strNames = strPath.trim().split("[.]");
		int intStart = (strNames.length > 0 && "jp".equals(strNames[0])) ? 1 : 0;
		if (intStart >= strNames.length) return null;
		JpDetailBean systemDetail = this;
		UnitBaseImpl unit = null;
		for (int intCount = intStart; intCount < strNames.length; intCount++) {
			if (systemDetail == null) return null;
			unit = systemDetail.get(strNames[intCount]);
			if (unit == null) return null;
			// If the unit has no child container and names remain, the next pass returns null.
			systemDetail = getInstance(unit);
		}
		return unit;
	}

	/**
	 * 登録名のユニットの表示名(UnitName)を返します。
	 */
	public String getUnitViewName(String strUnitName) {
		UnitBaseImpl unit = get(strUnitName);
		if (unit == null) return null;
		return getUnitDetail(unit).getString("UnitName");
	}

	public String getNodeId() {
		return strNodeId;
	}

	public URLUnitLoader getGroupClassLoader(String strGroup) {
		return mapGroupLoader.get(strGroup);
	}

	public void setGroupClassLoader(String strGroup, URLUnitLoader loader) {
		mapGroupLoader.put(strGroup, loader);
	}
}
