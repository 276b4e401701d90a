/*
 * Acts as a shared daemon unit that loads plugin jars, builds comma-separated lists of loaded
 * units, places units and proxy units into a parent/child tree, removes subtrees, and wraps file
 * and logging helpers. Each unit keeps its values in its own UnitDetailBean, and each parent keeps
 * its children in a JpDetailBean registry, so most methods read a detail bean, change keys such as
 * MyJpPath, ParentJpPath and ClassLoader, and then store the bean or registry back. Many results
 * are sent back as command strings through JpCommandRunning, aimed at jp.brisarex or the console
 * path. The listener reacts to the JarSet and SystemExit keys. Proxy creation raises the
 * ProxyCount on the base unit and removal lowers it.
 */
package jp.brisarex;

import java.util.List;

import jp.brisarex.info.UnitInformation;
import jp.brisarex.jpcommand.JpPath;
import jp.brisarex.unitcontainer.Terminable;
import jp.brisarex.unitloader.UnitJarLoader;
import jp.brisarex.unitloader.UnitLoader;
import jp.brisarex.unitloader.UnitManifest;

public class common extends UnitBaseCtrl {
	private static final long serialVersionUID = 598027258915206057L;
	/**
	 * The only instance. getInstance creates it on first use, and the constructor is private.
	 */
	private static common cmn = null;
	/**
	 * Held only through its setter and getter. Nothing else in this class reads it.
	 */
	private UnitManifest unitManifest = null;

	/**
	 * 待機状態デーモンです。<br>
	 * JarSetでJar名称一覧を設定します。
	 * Jarの一括実行時に実行ユニットを特定するための情報を作成しています。
	 * @see UnitInterface
	 */

	/**
	 * 外部からはインスタンスを生成できません。
	 */
	private common() {
		// Registers this unit's details and subscribes to JarSet and SystemExit. The daemon flag
		// keeps this unit out of JarUnitList when the JarSet branch builds its lists.
		UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
		myUdb.setString("UnitName", "plum");
		myUdb.setString("version", Simplex.version);
		myUdb.setString("creator", "Example Works");
		myUdb.setString("since", "1998.9.12");
		myUdb.addUnitListener("JarSet");
		myUdb.addUnitListener("SystemExit");
		myUdb.setDaemon(true);
	}

	/**
	 * 唯一のインスタンスを返します。
	 * 改行や終了などの一般的な機能を提供する共通の機能ユニットです。
	 *@return 唯一のインスタンス
	 */
	public static common getInstance() {
		// The first call also registers the new instance with UnitLoader under the name common.
		// Later calls return the same object without registering it again.
		if (cmn == null) {
			cmn = new common();
			UnitLoader.setUnit("common", cmn);
		}
		return cmn;
	}

	public void setUnitManifest(UnitManifest nm) {
		this.unitManifest = nm;
	}

	public UnitManifest getUnitManifest() {
		return this.unitManifest;
	}

	@Override
	public void doAction() {

	}

	/**
	 * PlugInを一括ロードします。
	 * ここではUnitJarLoader.setJarFolderUnitを呼出しています。
	 * @param strPlugInPath 指定フォルダ配下のPlugInを全てロードします。
	 * @see UnitJarLoader
	 */
	public void setJarFolder(String strPlugInPath) {
		UnitJarLoader.setJarFolderUnit(strPlugInPath);
	}

	/**
	 * 1個のPlugInをロードします。
	 * UnitJarLoader.setJarFileUnitを呼出しています。
	 * @param strPlugInPath 指定ファイルのPlugInをロードします。
	 * @see UnitJarLoader
	 */
	public void setJarFile(String strPlugInPath) {
		UnitJarLoader.setJarFileUnit(strPlugInPath);
	}

	/**
	 * JarSetでJarをロードしてユニット一覧を設定し、
	 * SystemExitで自ユニットが指定されていればVMを終了します。
	 */
	@Override
	public void UnitInterfaceListener(String strKeyWord) {
		// The JarSet value is a folder path. Every jar in it is loaded before the unit list is
		// read, so newly loaded units appear in the lists built below.
		UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
		if ("JarSet".equals(strKeyWord)) {
			String jarDir = myUdb.getString("JarSet");
			setJarFolder(jarDir.trim());
			JpDetailBean JpUnit = JpDetailBean.getInstance();
			List<String> listPlugInName = JpUnit.getJpUnitNameList();
			String strJarRootUnitList = "";
			String strJarUnitList = "";
			String strJarUnitNameList = "";
			// Set to true once an entry has been added to the filtered lists, so a comma goes
			// before every later entry. The root list uses the loop index instead, because it
			// takes every name.
			boolean blnFirst = false;
			for (int intCopyPlug = 0; intCopyPlug < listPlugInName.size(); intCopyPlug++) {
				String strPlugName = listPlugInName.get(intCopyPlug);
				UnitBaseImpl tmpUnit = JpUnit.get(strPlugName);
				// The filtered lists skip missing units, proxy units, daemon units and the local
				// unit. Example: names [common, a, px], where common is a daemon and px is a
				// proxy. JarRootUnitList becomes "common,a,px", JarUnitList becomes "a", and
				// JarUnitNameList becomes "a:" plus the view name, or "a:a" when there is no view
				// name.
				if (	(tmpUnit != null) && 
						(!(tmpUnit instanceof ProxyUnit))) {
					UnitDetailBean tmpUdb = JpDetailBean.getUnitDetail(tmpUnit);
					if (!tmpUdb.isDaemon()) {
						if (!strPlugName.equals(JpDetailBean.getlocalunit())) {
							if (blnFirst == true) {
								strJarUnitList += ",";
							}
							strJarUnitList += strPlugName;
							String strUnitName = JpUnit
									.getUnitViewName(strPlugName);
							if (strUnitName == null) {
								strUnitName = strPlugName;
							}
							if (blnFirst == true) {
								strJarUnitNameList += ",";
							}
							strJarUnitNameList += strPlugName + ":"
									+ strUnitName;
							blnFirst = true;
						}
					}
				}
				if (intCopyPlug > 0) {
					strJarRootUnitList += ",";
				}
				strJarRootUnitList += strPlugName;
			}
			// Each list is written back through a setString command on jp.brisarex. The list text
			// is placed as it is between single quotes.
			JpCommandRunning("jp.brisarex.setString('JarRootUnitList','" + strJarRootUnitList + "');");
			JpCommandRunning("jp.brisarex.setString('JarUnitList','" + strJarUnitList + "');");
			JpCommandRunning("jp.brisarex.setString('JarUnitNameList','" + strJarUnitNameList + "');");
		} else if ("SystemExit".equals(strKeyWord)) {
			// The VM exits only when the SystemExit value equals the local unit name. A null or
			// different value is ignored.
			String strSystemExit = myUdb.getString("SystemExit");
			if ( strSystemExit != null && strSystemExit.equals(JpDetailBean.getlocalunit())) {
				LogPrint.setLogPrint("common"+"でおわります", "I");
				System.exit(0);
			}
		}
	}

	/**
	 * 強制的にVMのシャットダウンを実行します。<br>
	 * データを保存してください。
	 */
	public void forceout() {
		// Ends the VM at once with status 0. No unit's doQuit is called on this path.
		System.exit(0);
	}

	/**
	 * UnitLoaderを呼び出してクラスをロードします。
	 * UnitLoaderの同名メソッドを呼出しています。
	 * @param strUnitNM
	 * @see UnitLoader#setUnit(String)
	 */
	public UnitBaseImpl setUnit(String strUnitNM) {
		return UnitLoader.setUnit(strUnitNM);
	}

	/**
	 * UnitLoaderを呼び出して実行オブジェクトを組み込みます。
	 * UnitLoaderの同名メソッドを呼出しています。
	 * @param strUnitNM
	 * @param untCtrl
	 * @see UnitLoader#setUnit(String,UnitBaseImpl)
	 */
	public void setUnit(String strUnitNM, UnitBaseImpl untCtrl) {
		UnitLoader.setUnit(strUnitNM, untCtrl);
	}

	public UnitBaseImpl setUnit(String strUnitNM, String strCtrlClass) {
		return UnitLoader.setUnit(strUnitNM, strCtrlClass);
	}

	/**
	 * キーワード名を指定して変数オブジェクトを複写します。
	 * 
	 * @param strFromUnit コピー元ユニット名
	 * @param strFromKeyWord コピー元値キーワード名
	 * @param strToUnit コピー先ユニット名
	 * @param strToKeyWord コピーするキー名
	 * @return コピー元の値が無い場合はfalse
	 */
	public boolean setCopyObject(String strFromUnit, String strFromKeyWord,
			String strToUnit, String strToKeyWord) {
		// Both units are looked up by name. When either one is missing, nothing is copied and the
		// result is still true, so false means only that the source key had no value.
		UnitBaseImpl FromUnit = JpDetailBean.getInstance().getUnit(strFromUnit);
		UnitBaseImpl ToUnit = JpDetailBean.getInstance().getUnit(strToUnit);
		if ((FromUnit != null) && (ToUnit != null)) {
			UnitDetailBean FromUnitUdb = JpDetailBean.getUnitDetail(FromUnit);
			UnitDetailBean ToUnitUdb = JpDetailBean.getUnitDetail(ToUnit);
			if (FromUnitUdb.get(strFromKeyWord) == null) {
				return false;
			}
			ToUnitUdb.set(strToKeyWord, FromUnitUdb.get(strFromKeyWord));
			return true;
		}
		return true;
	}

	public void setCopyObject(JpPath srcPath, JpPath destPath)
			throws IllegalArgumentException {
		// Both paths must point at data. Otherwise an IllegalArgumentException is thrown before
		// anything is written.
		if (!srcPath.isData()) {
			throw new IllegalArgumentException("コピー元が情報パスではありません。");
		}
		if (!destPath.isData()) {
			throw new IllegalArgumentException("コピー先が情報パスではありません。");
		}
		JpDetailBean.getUnitDetail(destPath.getUnit()).set(destPath.getDataKey(), srcPath.getDataObject());
		// The destination's listener is called with the data key only after the value is stored,
		// so it sees the new value as a keyword event.
		destPath.getUnit().UnitInterfaceListener(destPath.getDataKey());
	}

	public void repaint() {

		// Repaints only when a console path is set and non-empty. Otherwise this call does
		// nothing.
		if ((Simplex.commandConsolePath != null)
				&& (!Simplex.commandConsolePath.equals(""))) {
			JpCommandRunning(Simplex.commandConsolePath + ".repaint();");
		}
	}

	/**
	 * 下層化して操作します。
	 * 管理下になります。
	 * 
	 * @param strSuperUnit
	 *            上位ユニット名
	 * @param strUnitName
	 *            下位に置くユニット名
	 * @param strKeepUnit
	 *            複写元
	 * @param strKeepName
	 *            複写元ユニットの名前
	 * @return 下層化に成功した場合はtrue
	 */
	public boolean setSubUnit(String strSuperUnit, String strUnitName,
			String strKeepUnit, String strKeepName) {
		// The object under strKeepName in strKeepUnit is first copied into jp.brisarex under the
		// same key. It is then read back from this unit's own detail and used only if it is a
		// UnitBaseImpl.
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(
				strSuperUnit);
		boolean blnRet = false;
		if (ctrlSuperUnit != null) {
			boolean blnCopy = setCopyObject(strKeepUnit, strKeepName,
					"jp.brisarex", strKeepName);
			if (!blnCopy) {
				LogPrint.setLogPrint("指定されたオブジェクトの下層化に失敗しました。オブジェクトが取得できませんでした。CopyObjectErr[" + strKeepUnit + ":"+ strKeepName + "]",
						"E");
				// A failed copy logs its own message and returns false here, before the general
				// failure log below.
				return blnRet;
			}
			UnitDetailBean thisUdb = JpDetailBean.getUnitDetail(this);
			if ((thisUdb.get(strKeepName) != null)
					&& (thisUdb.get(strKeepName) instanceof UnitBaseImpl)) {
				UnitBaseImpl targetUnit = (UnitBaseImpl) thisUdb
						.get(strKeepName);
				UnitDetailBean Udb = JpDetailBean.getUnitDetail(targetUnit);
				Udb.setUnitNM(strUnitName);
				JpDetailBean.setUnitName(targetUnit, strUnitName);
				Udb.setString("ThisUnitName", strUnitName);
				// The first three characters of the joined path are dropped. For example,
				// "jp.tools" + "." + "calc" gives "jp.tools.calc", which becomes "tools.calc".
				Udb.setString(
						"MyJpPath",
						(strSuperUnit + "." + strUnitName).substring(3));
				Udb.setString("ParentJpPath", strSuperUnit);
				JpDetailBean.setUnitDetail(targetUnit, Udb);
				JpDetailBean.setInstance(targetUnit);
				// Attaching through setUnit sets MyJpPath again from the parent's MyJpPath and the
				// child's unit name. It also fills in a missing ClassLoader from the parent.
				setUnit(ctrlSuperUnit, targetUnit);
				repaint();
				// The temporary entry is removed from this unit's detail only after the unit has
				// been attached.
				thisUdb.remove(strKeepName);
				blnRet = true;
			}
		}
		if (!blnRet) {
			LogPrint.setLogPrint("指定されたオブジェクトの下層化に失敗しました。", "E");
			return blnRet;
		}
		return blnRet;
	}

	/**
	 * The child's path comes from the parent's path. A parent MyJpPath of "tools" and a child
	 * named "calc" give "tools.calc", with ParentJpPath "tools". The child is stored in the
	 * parent's registry under its own UnitNM.
	 */
	public void setUnit(UnitBaseImpl ctrlSuperUnit, UnitBaseImpl ctrlChildUnit) {
		UnitDetailBean UdbSuperUnit = JpDetailBean.getUnitDetail(ctrlSuperUnit);
		UnitDetailBean UdbSubUnit = JpDetailBean.getUnitDetail(ctrlChildUnit);
		String ParentJpPath = UdbSuperUnit.getString("MyJpPath");
		UdbSubUnit.setString("MyJpPath", ParentJpPath + "."
				+ JpDetailBean.getUnitName(ctrlChildUnit));
		UdbSubUnit.setString("ParentJpPath", ParentJpPath + "");
		JpDetailBean.setUnitDetail(ctrlChildUnit, UdbSubUnit);
		JpDetailBean systemDetail = JpDetailBean.getInstance(ctrlSuperUnit);
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlChildUnit);
		String strUnitNM = Udb.getUnitNM();
		// A child without its own ClassLoader takes the parent's, so later setUnit calls that load
		// classes under it use the same loader.
		if (Udb.get("ClassLoader") == null) {
			Udb.set("ClassLoader",
					JpDetailBean.getUnitDetail(ctrlSuperUnit).get("ClassLoader"));
		}
		systemDetail.set(strUnitNM, ctrlChildUnit);
		JpDetailBean.setInstance(ctrlSuperUnit, systemDetail);
		repaint();
	}

	/**
	 * Jarファイルのユニットを上位ユニットの下層に組み込みます。
	 * @param strSuperUnit
	 * @param strSubUnitFile
	 */
	public void setSubUnit(String strSuperUnit, String strSubUnitFile) {
		// Empty names return at once. Nothing is loaded or attached.
		if ("".equals(strSuperUnit) || "".equals(strSubUnitFile)) {
			return;
		}
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit);
		// The jar's unit is attached only when both it and the parent exist, and it is registered
		// under its own UnitNM.
		UnitBaseImpl ctrlSubUnit = UnitJarLoader.getJarUnit(strSubUnitFile);
		if ((ctrlSuperUnit != null) && (ctrlSubUnit != null)) {
			setUnit(ctrlSuperUnit, ctrlSubUnit);
			repaint();
		}
	}

	/**
	 * Works like the two-argument setUnit, but the child is registered under strUnitName instead
	 * of its UnitNM. MyJpPath still uses the child's unit name. It also calls setInstance on the
	 * child and does not repaint, so callers repaint.
	 */
	public void setUnit(UnitBaseImpl ctrlSuperUnit, UnitBaseImpl ctrlChildUnit,
			String strUnitName) {
		UnitDetailBean UdbSuperUnit = JpDetailBean.getUnitDetail(ctrlSuperUnit);
		UnitDetailBean UdbSubUnit = JpDetailBean.getUnitDetail(ctrlChildUnit);
		String ParentJpPath = UdbSuperUnit.getString("MyJpPath");
		UdbSubUnit.setString("MyJpPath", ParentJpPath + "."
				+ JpDetailBean.getUnitName(ctrlChildUnit));
		UdbSubUnit.setString("ParentJpPath", ParentJpPath + "");
		JpDetailBean.setUnitDetail(ctrlChildUnit, UdbSubUnit);
		JpDetailBean systemDetail = JpDetailBean.getInstance(ctrlSuperUnit);
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlChildUnit);
		if (Udb.get("ClassLoader") == null) {
			Udb.set("ClassLoader",
					JpDetailBean.getUnitDetail(ctrlSuperUnit).get("ClassLoader"));
		}
		systemDetail.set(strUnitName, ctrlChildUnit);
		JpDetailBean.setInstance(ctrlChildUnit);
		JpDetailBean.setInstance(ctrlSuperUnit, systemDetail);
	}

	/**
	 * jpの直下にProxyユニットを作成します。
	 * 
	 * @param strUnit Proxyの複写元ユニット
	 * @param strUnitName Proxyユニット名
	 */
	public void setProxyUnit(String strUnit, String strUnitName) {
		UnitBaseImpl ctrlCopyBaseUnit = JpDetailBean.getInstance().getUnit(strUnit);
		setProxyUnit(ctrlCopyBaseUnit, strUnitName);
	}

	public void setProxyUnit(String strCopyBaseUnitPath, String strUnitName,
			String strSuperUnit) {
		UnitBaseImpl ctrlCopyBaseUnit = JpDetailBean.getInstance().getUnit(strCopyBaseUnitPath);
		// Follows the reflected unit of each proxy until a real unit is reached. If a reflected
		// path does not resolve, the loop stops and the base stays a proxy.
		while (ctrlCopyBaseUnit instanceof ProxyUnit) {
			ProxyUnit pxyUnit = (ProxyUnit) ctrlCopyBaseUnit;
			UnitBaseImpl baseUnit = JpDetailBean.getInstance().getUnit(
					pxyUnit.getStrReflectUnit());
			if (baseUnit == null) {
				break;
			}
			ctrlCopyBaseUnit = baseUnit;
		}
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(
				strSuperUnit);
		if ((ctrlCopyBaseUnit != null) && (ctrlSuperUnit != null)) {
			UnitInformation info = null;
			String ProxyPath = "";
			// A base that is still a proxy reuses its own information; a real unit gets new
			// information. Either way the proxy path is under strSuperUnit.
			if ((ctrlCopyBaseUnit instanceof ProxyUnit)) {
				// A base that is still a proxy shares its own information object, which then gets
				// the new proxy and tree paths below.
				info = ((ProxyUnit) ctrlCopyBaseUnit).getUnitInformation();
				ProxyPath = strSuperUnit + "." + strUnitName;
			} else {
				// New information is built from the real unit with the proxy path, then built
				// again from its information text with the flag set to true.
				info = new UnitInformation(ctrlCopyBaseUnit, strSuperUnit + "."
						+ strUnitName);
				info = new UnitInformation(info.getInformation(), true);
				ProxyPath = strSuperUnit + "." + strUnitName;
			}
			info.setProxyPath(ProxyPath);
			// The tree path is the base path as the caller gave it, not the path of the unit the
			// loop resolved.
			info.setTreePath(strCopyBaseUnitPath);
			ProxyUnit ctrlProxy = new ProxyUnit();
			ctrlProxy.setUnitInformation(info);
			// The proxy is attached under the parent by the given name. Its reflected base's
			// ProxyCount is then raised.
			setUnit(ctrlSuperUnit, ctrlProxy, strUnitName);
			incrementProxyCount(ctrlProxy);
			repaint();
		} else {
			LogPrint.setLogPrint("ProxyUniが設定できませんでした。" + "\n" + "strUnit = "
					+ strCopyBaseUnitPath + "\n" + "strUnitName = "
					+ strUnitName + "\n" + "strSuperUnit = " + strSuperUnit,
					"E");
		}
	}

	/**
	 * Proxyユニットを作成します。
	 * jpネームの下にProxyユニットを置きます。
	 * @param ctrlCopyBaseUnit Proxyの複写元になるユニット
	 * @param strUnitName Proxyユニットの名前
	 */
	public void setProxyUnit(UnitBaseImpl ctrlCopyBaseUnit, String strUnitName) {
		while (ctrlCopyBaseUnit instanceof ProxyUnit) {
			ProxyUnit pxyUnit = (ProxyUnit) ctrlCopyBaseUnit;
			UnitBaseImpl baseUnit = JpDetailBean.getInstance().getUnit(
					pxyUnit.getStrReflectUnit());
			if (baseUnit == null) {
				break;
			}
			ctrlCopyBaseUnit = baseUnit;
		}
		if (ctrlCopyBaseUnit != null) {
			UnitInformation info = null;
			UnitDetailBean myUdb = JpDetailBean.getUnitDetail(ctrlCopyBaseUnit);
			// Paths are built from the top. A base MyJpPath of "tools.calc" and a name of "c2"
			// give the tree path "jp.tools.calc" and the proxy path "jp.c2".
			String strCopyBaseUnitPath = "jp." + myUdb.getString("MyJpPath");
			String ProxyPath = "jp." + strUnitName;
			if ((ctrlCopyBaseUnit instanceof ProxyUnit)) {
				info = ((ProxyUnit) ctrlCopyBaseUnit).getUnitInformation();
			} else {
				info = new UnitInformation(ctrlCopyBaseUnit, "jp." + strUnitName);
				info = new UnitInformation(info.getInformation(), true);
			}
			info.setProxyPath(ProxyPath);
			info.setTreePath(strCopyBaseUnitPath);
			ProxyUnit ctrlProxy = new ProxyUnit();
			ctrlProxy.setUnitInformation(info);
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlProxy);
			Udb.setUnitNM(strUnitName);
			Udb.setString("MyJpPath", strUnitName);
			// The proxy goes straight into the top registry under strUnitName, with MyJpPath set
			// to that name.
			JpDetailBean.getInstance().set(strUnitName,  ctrlProxy);
			JpDetailBean.setInstance(ctrlProxy);

			incrementProxyCount(ctrlProxy);
			repaint();
		} else {
			LogPrint.setLogPrint("JpCommand :: 解析",
					"setProxyUnit ユニットがありません ", "E");
		}
	}

	/**
	 * proxy下層にさらにProxyユニットを作成します。
	 * @param superProxyUnit 上位のProxyユニット
	 * @param unitName 下位のProxyユニット
	 */
	public void setSubUnit(ProxyUnit superProxyUnit, String unitName) {
		// For a reflect path of "jp.tools", the name "calc" and a proxy MyJpPath of "c2", unitPath
		// is "jp.tools.calc" and proxyPath is "jp.c2.calc".
		String unitPath =superProxyUnit.getStrReflectUnit()+"."+ unitName;

		UnitDetailBean superUdb = JpDetailBean.getUnitDetail(superProxyUnit);
		String strCopyBaseUnitPath = "jp." + superUdb.getString("MyJpPath");
		String proxyPath = strCopyBaseUnitPath + "." + unitName;

		UnitBaseImpl baseUnit = JpDetailBean.getInstance().getUnit(unitPath);
		UnitBaseImpl myUnit = JpDetailBean.getInstance().getUnit(proxyPath);
		// If a unit already exists at proxyPath, nothing is done, so repeated calls do not add
		// duplicates.
		if (myUnit != null) {
			return;
		}
		if (baseUnit != null) {
			UnitInformation baseInfo = JpDetailBean.getUnitInformation(baseUnit);
			// The real child's information text is rewritten so that occurrences of unitPath read
			// as proxyPath before the child proxy is built from it.
			String strInformation = baseInfo.getInformation().replaceAll(
					unitPath, proxyPath);
			UnitInformation info = new UnitInformation(strInformation, false);
			info.setProxyPath(proxyPath);
			info.setTreePath(unitPath);
			LogPrint.setLogPrint("proxyPath:" + proxyPath, "D");
			LogPrint.setLogPrint("unitPath  :" + unitPath, "D");
			ProxyUnit ctrlProxy = new ProxyUnit(info,unitName);
			setUnit(superProxyUnit, ctrlProxy, unitName);
			if ((Simplex.commandConsolePath != null)
					&& (!Simplex.commandConsolePath.equals(""))) {
				JpCommandRunning(Simplex.commandConsolePath
						+ ".setNodeRepaint('" + proxyPath + "');");
			}
		} else {
			// When there is no real child at unitPath, the work is handed to the link unit's
			// setSubLinkUnit. The proxy path is taken from the parent proxy's stored information.
			UnitInformation info = JpDetailBean.getUnitInformation(superProxyUnit);
			proxyPath = info.getProxyPath()+"."+unitName;
			strCopyBaseUnitPath = superProxyUnit.getStrReflectUnit();
			JpCommandRunning(Simplex.linkUnitPath + ".setSubLinkUnit('"
					+ strCopyBaseUnitPath + "','" + unitName + "','" + proxyPath + "');");
		}
	}

	private void incrementProxyCount(ProxyUnit ctrlProxy) {
		// Reads the count through getProxyCount and writes count plus one back as a string with a
		// setString command on the reflected path. When the base is itself a proxy, nothing is
		// written. A missing base counts as 0, so 1 is written.
		String strCopyBaseUnitPath = ctrlProxy.getStrReflectUnit();
		UnitBaseImpl ctrlCopyBaseUnit = JpDetailBean.getInstance().getUnit(
				ctrlProxy.getStrReflectUnit());
		if (!(ctrlCopyBaseUnit instanceof ProxyUnit)) {
			int intProxyCount = getProxyCount(ctrlCopyBaseUnit);
			intProxyCount++;
			JpCommandRunning(strCopyBaseUnitPath + ".setString('ProxyCount','"
					+ intProxyCount + "');");
		}
	}

	private void decrementProxyCount(ProxyUnit ctrlProxy) {
		String strCopyBaseUnitPath = ctrlProxy.getStrReflectUnit();
		UnitBaseImpl ctrlCopyBaseUnit = JpDetailBean.getInstance().getUnit(
				ctrlProxy.getStrReflectUnit());
		// Lowers the count in the same way as incrementProxyCount, but only when the reflected
		// base exists and is not a proxy.
		if ((ctrlCopyBaseUnit != null)
				&& (!(ctrlCopyBaseUnit instanceof ProxyUnit))) {
			int intProxyCount = getProxyCount(ctrlCopyBaseUnit);
			intProxyCount--;
			JpCommandRunning(strCopyBaseUnitPath + ".setString('ProxyCount','"
					+ intProxyCount + "');");
		}
	}

	/**
	 * For a proxy, the count is read from the unit its tree path names, which is resolved
	 * recursively. If that path does not resolve, the proxy's own ProxyCount is used. A missing or
	 * non-numeric value counts as 0.
	 */
	private int getProxyCount(UnitBaseImpl ctrlUnit) {
		int intProxyCount = 0;

		if (ctrlUnit != null) {
			if ((ctrlUnit instanceof ProxyUnit)) {
				ProxyUnit Punit = (ProxyUnit) ctrlUnit;
				UnitBaseImpl ctrlBaseUnit = JpDetailBean.getInstance().getUnit(
						Punit.getUnitInformation().getTreePath());
				if (ctrlBaseUnit != null) {
					return getProxyCount(ctrlBaseUnit);
				}
			}
			UnitDetailBean UdbSuper = JpDetailBean.getUnitDetail(ctrlUnit);
			if (UdbSuper.getString("ProxyCount") != null) {
				try {
					intProxyCount = Integer.valueOf(UdbSuper
							.getString("ProxyCount")).intValue();
				} catch (NumberFormatException e) {
					LogPrint.setLogPrint("JpCommand :: 解析",
							"ProxyCount異常 差し替えを行います ", "E");
				}
			}
		}
		return intProxyCount;
	}

	public static boolean setSubFolderUnit(String strSuperUnit,
			String strSubFolder) {
		// Empty names return false. Otherwise the folder is handed to UnitJarLoader and the result
		// is true whatever that call does.
		if ("".equals(strSuperUnit) || "".equals(strSubFolder)) {
			return false;
		}
		UnitJarLoader.setJarFolderSubUnit(strSuperUnit, strSubFolder);
		return true;
	}

	/**
	 * ユニットの下層化
	 * @param strUnitNM ユニット名称
	 * @param strCtrlClass 実行クラス名
	 * @param strSuperUnit 上位ユニット名称
	 * @return 常にnull
	 */
	public UnitBaseImpl setUnit(String strUnitNM, String strCtrlClass,	String strSuperUnit) {
		// The class is created with the parent's ClassLoader. Nothing happens when the parent or
		// its loader is missing. The result is null in every case.
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit);
		if (ctrlSuperUnit != null) {
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlSuperUnit);
			ClassLoader Loader = (ClassLoader) Udb.get("ClassLoader");
			if (Loader != null) {
				UnitBaseImpl getCtrl = UnitLoader.getUnitBaseImpl(strCtrlClass, Loader);
				if (getCtrl != null) {
					UnitDetailBean Udb2 = JpDetailBean.getUnitDetail(getCtrl);
					String strMyJpPath = strSuperUnit + "." + strUnitNM;
					// Everything up to the first dot is removed when "jp." appears anywhere in the
					// path. For example, "jp.tools" + "." + "calc" becomes "tools.calc" with
					// ParentJpPath "tools", and "jp.calc" becomes "calc" with ParentJpPath "".
					if (strMyJpPath.indexOf("jp.") > -1) {
						int intFirstDot = strMyJpPath.indexOf(".");
						strMyJpPath = strMyJpPath.substring(intFirstDot + 1,
								strMyJpPath.length());
					}
					Udb2.setString("MyJpPath", strMyJpPath);
					String strParentJpPath = "";
					if (strMyJpPath.lastIndexOf(".") > 0) {
						strParentJpPath = strMyJpPath.substring(0,
								strMyJpPath.lastIndexOf("."));
					}
					Udb2.setString("ParentJpPath", strParentJpPath);
					Udb2.setUnitNM(strUnitNM);
					String UnitName = Udb2.getString("UnitName");
					if (UnitName == null) {
						Udb2.setString("UnitName", strUnitNM);
					}
					JpDetailBean.setUnitDetail(getCtrl, Udb2);
					JpDetailBean.setUnitName(getCtrl, strUnitNM);
					// setUnit then sets MyJpPath again from the parent's MyJpPath. The values set
					// above are what the unit holds until then.
					setUnit(ctrlSuperUnit, getCtrl);
				}
				// The parent's child lists are rebuilt even when the class could not be created.
				// They are written to jp.brisarex as "<parent>.UnitList" and
				// "<parent>.UnitNameList", in the same name and name:view format used for JarSet.
				JpDetailBean JpUnit = JpDetailBean.getInstance(ctrlSuperUnit);
				List<String> listPluginName = JpUnit.getJpUnitNameList();
				String strUnitList = "";
				String strUnitNameList = "";
				for (int intCopyPlug = 0; intCopyPlug < listPluginName.size(); intCopyPlug++) {
					String strPlugName = listPluginName
							.get(intCopyPlug);
					if (intCopyPlug > 0) {
						strUnitList += ",";
					}
					strUnitList += strPlugName;
					String strUnitName = JpUnit.getUnitViewName(strPlugName);
					if (strUnitName == null) {
						strUnitName = strPlugName;
					}

					if (intCopyPlug > 0) {
						strUnitNameList += ",";
					}
					strUnitNameList += strPlugName + ":" + strUnitName;
				}
				JpCommandRunning("jp.brisarex.setString('" + strSuperUnit
						+ ".UnitList','" + strUnitList + "');");
				JpCommandRunning("jp.brisarex.setString('" + strSuperUnit
						+ ".UnitNameList','" + strUnitNameList + "');");
				repaint();
			}
		}
		return null;
	}

	/**
	 * ロードできるか確認します。
	 */
	public boolean isLoadable(String loadClass) {
		// The default parent is jp.brisarex, whose ClassLoader is used for the check.
		return isLoadable(loadClass, "jp.brisarex");
	}

	public boolean isLoadable(String loadClass, String superUnit) {
		boolean Loadable = false;
		// Returns false when the parent or its ClassLoader is missing. Otherwise it asks
		// UnitLoader whether that loader can load the class.
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(superUnit);
		if (ctrlSuperUnit != null) {
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlSuperUnit);
			ClassLoader Loader = (ClassLoader) Udb.get("ClassLoader");
			if (Loader != null) {
				Loadable = UnitLoader.isLoadble(loadClass, Loader);
				return Loadable;
			}
		}
		return Loadable;
	}

	/**
	 * 指定されたパスのUnitを削除します。
	 */
	public void doUnitKill(String unitname) {
		String[] strSuper = unitname.split("[.]");
		UnitBaseImpl ctrl2 = null;
		JpDetailBean systemDetail = null;
		String strUnitName = "";
		// The path must start with "jp" and have at least two segments. For "jp.tools.calc",
		// "tools" is looked up in the top registry and "calc" in the registry of tools.
		if ((strSuper.length > 1) && (strSuper[0].equals("jp"))) {
			for (int intCount = 0; intCount < strSuper.length; intCount++) {
				if (intCount == 1) {
					systemDetail = JpDetailBean.getInstance();
					ctrl2 = systemDetail.get(strSuper[intCount]);
					strUnitName = strSuper[intCount];
				}
				if (intCount > 1) {
					// Each later segment is looked up in the registry of the unit found for the
					// previous segment. This leaves systemDetail as the registry that holds the
					// target.
					systemDetail = JpDetailBean.getInstance(ctrl2);
					if (systemDetail != null) {
						ctrl2 = systemDetail
								.get(strSuper[intCount]);
						strUnitName = strSuper[intCount];
					} else {
						LogPrint.setLogPrint("jp.brisarex", "Unit多層化エラー ：SurperUnit未定義 ", "E");
						ctrl2 = null;
					}
				}
			}
		}
		if (ctrl2 != null) {
			doUnitKill(ctrl2);
			// The subtree is cleared first, and then the target's name is removed from its direct
			// parent's registry.
			systemDetail.remove(strUnitName);
			repaint();
		}
	}

	/**
	 * 再帰的に下層のUnitを削除します。
	 */
	@SuppressWarnings("static-access")
	private void doUnitKill(UnitBaseImpl ubcUnit) {
		// A proxy first lowers its base's ProxyCount.
		if ((ubcUnit instanceof ProxyUnit)) {
			decrementProxyCount((ProxyUnit) ubcUnit);
		}
		JpDetailBean systemDetail = JpDetailBean.getInstance(ubcUnit);
		if (systemDetail != null) {
			// Children are removed depth first, so each child's subtree is gone before the
			// parent's doQuit runs.
			for (int intCount = 0; intCount < systemDetail.size(); intCount++) {
				UnitBaseImpl ctrl2 = systemDetail.get(intCount);
				if (ctrl2 != null) {
					doUnitKill(ctrl2);
				}
			}
			// 終了処理を持つユニットは終了手順を実行する
			if (ubcUnit instanceof Terminable) {
				Terminable unit = (Terminable) ubcUnit;
				unit.doQuit();
			}
			// Only a unit with a registry reaches doQuit and instance removal. When the registry
			// is null, this method does nothing beyond the proxy count.
			JpDetailBean.setRemoveInstance(ubcUnit);
			return;
		}
	}

	/**
	 * 各プラグインのバージョン一覧表示します。
	 */
	public void viewVersion(String strUnitPath) {
		// The request is sent only when a console path is set. The unit path is embedded in single
		// quotes.
		if ((Simplex.commandConsolePath != null)
				&& (!Simplex.commandConsolePath.equals(""))) {
			JpCommandRunning(Simplex.commandConsolePath + ".viewVersion('"
					+ strUnitPath + "');");
		}
	}

	public boolean mkdir(String strDir) {
		// Each file helper logs success at level D and failure at level E, then returns the Util
		// result unchanged.
		boolean ret = Util.md(strDir);
		if (ret) {
			LogPrint.setLogPrint(this,"フォルダ作成に成功しました。", "D");
		} else {
			LogPrint.setLogPrint(this,"フォルダ作成に失敗しました。", "E");
		}
		return ret;
	}

	public boolean cp(String copyFrom, String copyTo) {
		boolean ret = Util.cp(copyFrom, copyTo);
		if (ret) {
			LogPrint.setLogPrint(this,"ファイルのコピーに成功しました。", "D");
		} else {
			LogPrint.setLogPrint(this,"ファイルのコピーに失敗しました。", "E");
		}
		return ret;
	}

	public boolean rm(String deleteFilePath) {
		boolean ret = Util.rm(deleteFilePath);
		if (ret) {
			LogPrint.setLogPrint(this,"ファイルの削除に成功しました。", "D");
		} else {
			LogPrint.setLogPrint(this,"ファイルの削除に失敗しました。", "E");
		}
		return ret;
	}

	public boolean mv(String name, String name2) {
		boolean ret = Util.mv(name, name2);
		if (ret) {
			LogPrint.setLogPrint(this,"ファイルの改名に成功しました。", "D");
		} else {
			LogPrint.setLogPrint(this,"ファイルの改名に失敗しました。", "E");
		}
		return ret;
	}
	/**
	 * 短縮インフォメ
	 * @param msg
	 */
	public void println(String msg) {
		// Logs the message at level I, the same as info.
		LogPrint.setLogPrint(msg, "I");
	}

	/**
     * 短縮インフォメ
     *
     * @param msg
     */
    public void info(String msg) {
        LogPrint.setLogPrint(msg, "I");
    }
    /**
     * 待機
     */
    public void waiting(int milliSecond) {
        try {
            // An interrupt ends the wait early; it is printed and the interrupt status is set again.
            Thread.sleep(milliSecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
    /**
     * NodeIdの確認
     */
    public String getnodeid() {
    	// Reads the node id from the top-level registry. getNodeId returns the same value.
    	return JpDetailBean.getInstance().getNodeId();
    }
    /**
     * NodeIdの確認
     */
    public String getNodeId() {
    	return getnodeid();
    }

    public void warn(String message) {
         // Logs the message at level W, with this unit as the source.
         LogPrint.setLogPrint(this,message, "W");
    }
    /**
     * アラートを出す。
     * @param message
     */
    public void alert(String message) {
        // With a console path, the message is placed as it is between single quotes in a
        // setMassage command. Without one, it is logged at level W.
        if( Simplex.commandConsolePath != null && !"".equals(Simplex.commandConsolePath)){
            String command=Simplex.commandConsolePath+".setMassage('"+message+"','W');";
            JpDetailBean.JpCommandRunning(command);
        } else {
          LogPrint.setLogPrint(this, message, "W");
        }
    }
}
