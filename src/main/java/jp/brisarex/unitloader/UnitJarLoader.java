/*
 * Turns jar files into units held by name in the shared JpDetailBean. getJarUnit reads the jar's
 * manifest for a unit name, entry class and group, chooses a private or group-shared
 * URLUnitLoader, adds Class-Path files to it, creates the instance through UnitLoader, and records
 * name, paths, group and loader in the unit's detail bean. setJarFileUnit registers one such unit
 * under its recorded name, and setJarFolderUnit does so for each jar listed directly in a folder
 * under the working directory. setJarFolderSubUnit also runs .jsu scripts from the folder and
 * attaches each jar unit beneath a named parent unit.
 */
package jp.brisarex.unitloader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;
import jp.brisarex.js.js;

/**
 * Jarファイルからユニットをロードする
 *
 */
public class UnitJarLoader {
	private static final String UNIT_LOAD_COMPLETED = "UnitLoading Completed :" ;
	/**
	 * Shared singleton that holds units by name and group class loaders by group name; a loader
	 * stored here by one call is found again by later calls for the same group.
	 */
	private static JpDetailBean jdb = JpDetailBean.getInstance() ;
	
	public static void setJarFileUnit(String strFilePath){
		//指定jarファイルより生成したユニットを独立ユニットとして追加する
		//link用のインスタンスを生成する
		UnitBaseImpl ctrl = getJarUnit(strFilePath) ;

		//ユニットの追加
		if (ctrl != null){ //追加に成功した場合
			// The name is read back from the detail bean that getJarUnit filled, so the
			// registration key is the manifest's Jp-Unit-Name or, without it, the name taken from
			// the file.
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrl) ;
			String strUnitNM = Udb.getUnitNM() ;
			jdb.set(strUnitNM, ctrl) ;
			LogPrint.setLogPrint(UNIT_LOAD_COMPLETED + strUnitNM, "D") ;		
		}
	}//end of setJarFileUnit
	
	/**
	 * 渡されたファイル名（Jar）より対象のユニットインスタンスを作成
	 * @param strFilePath 対象jarファイルのパス
	 * @return 生成したユニット、失敗時はnull
	 */
	public static UnitBaseImpl getJarUnit(String strFilePath){
		//渡されたJarファイルより対象ユニットをロードし、UnitBaseImplのインスタンスで返す。
		//対象ユニットは別階層フォルダのjarファイルから指定可能
		//対象ユニットがロードできない場合の戻り値はNull
		//Manifestに登録されるクラス名が優先される
		//登録クラス名が探索可能であっても対象ユニットがUnitBaseImplの継承でなかった場合はnullを返す

		//link用のインスタンスを生成する
		UnitBaseImpl ctrl = null ;

		// Both start empty so that a path without a separator or ".jar" leaves no file-based
		// fallback name.
		String unitName = "" ;
		String strUnitKeepNM = "" ;
		try{
			// The fallback name is the text between the last separator and the last ".jar", e.g.
			// "/opt/units/clock.jar" gives "clock"; a separator at position 0 or a missing ".jar"
			// skips this.
			if ((strFilePath.lastIndexOf(System.getProperty("file.separator")) > 0) &&
					strFilePath.lastIndexOf(".jar") > 0) {
				unitName = strFilePath.substring(strFilePath.lastIndexOf(System.getProperty("file.separator")) + 1, strFilePath.lastIndexOf(".jar")) ;
				strUnitKeepNM = unitName ;
			}

			// The canonical file resolves relative parts before the manifest is read and the URL
			// is built; a jar that cannot be opened makes the UnitManifest constructor throw,
			// which the catch below turns into null.
			File baseDir = new File(strFilePath).getCanonicalFile();
			UnitManifest unitManifest = new UnitManifest(baseDir.toString()) ;
			unitName = unitManifest.getManifestData("Jp-Unit-Name") ;
			// getManifestData returns an empty string for an absent key, and also for a key with
			// an empty value, so either case falls back to the file-based name.
			if ("".equals(unitName)) unitName = strUnitKeepNM ;



			//Jp相当クラス名の取得
			String strLoadClass = unitManifest.getManifestData("Jp-Unit") ;
			// Without Jp-Unit the entry class is derived from the unit name, e.g. "clock" gives
			// "jp.clock.clock".
			if ("".equals(strLoadClass)) {
				strLoadClass = "jp." + unitName + "." + unitName;
			}
			URL baseURL = baseDir.toURI().toURL();


			//URLClassLoaderを生成し、jarをクラスパスとして用意する
			URLUnitLoader loader = null ;

			//Groupの有無を確認し有ればそれを設定
			String strGroup = unitManifest.getManifestData("Jp-Unit-Group") ;
			// No group: the unit gets a class loader of its own.
			if ("".equals(strGroup)) {
				//Unitの個別ClassLoaderを用意する
				loader = new URLUnitLoader(new URL[] { baseURL });

			}else{
				//JarのManifest内にGroup指定がある場合はグループでのClassLoaderを用意する
				loader = jdb.getGroupClassLoader(strGroup) ;
				// The first jar of a group creates the loader; later jars of that group only add
				// their URL to it, so units in one group share loaded classes. The loader is
				// stored back under the group either way.
				if (loader == null) {
					//ClassLoaderが存在しない場合は新規にクラスローダーを生成する
					loader = new URLUnitLoader(new URL[] { baseURL });
				}else{
					//ClassLoaderが存在する場合はクラスパスのみ追加する
					loader.setURL(baseURL) ;
				}
				//新規クラスローダーをセット
				jdb.setGroupClassLoader(strGroup, loader) ;
			} //end if

			//ClassPath指定がある場合はファイルを追加する
			String strClassPath = unitManifest.getManifestData("Class-Path") ;
			// Entries are split on single spaces and each is resolved against the JVM working
			// directory; entries that are not existing regular files, such as directories or
			// missing paths, are skipped without a message.
			if (strClassPath != null && !"".equals(strClassPath.trim())) {
				String[] strClassPaths = strClassPath.split(" ") ;
				if (strClassPaths.length > 0 ) {
					for (int intClassPaths=0; intClassPaths < strClassPaths.length; intClassPaths++) {
						File fileTargetClassPath = new File(strClassPaths[intClassPaths]) ;
						if (fileTargetClassPath.isFile()) {
							if(loader != null){
								loader.setURL(fileTargetClassPath.toURI().toURL()) ;
							}
						}
					}
				}
			}

			// On failure UnitLoader logs the cause and returns null, which ends this method with
			// null before any detail is written.
			ctrl = UnitLoader.getUnitBaseImpl(strLoadClass, loader);
			
			if (ctrl == null) return null ;
			
			// Top-level units get their own name as MyJpPath and an empty parent path; GroupName
			// is the empty string for ungrouped units.
			JpDetailBean.setUnitName(ctrl, unitName) ;
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrl) ;
			Udb.setUnitNM(unitName);
			Udb.setString("MyJpPath", unitName);
			Udb.setString("ParentJpPath", "");
			//グループ名と使用したクラスローダーを保持する
			Udb.set("GroupName", strGroup) ;
			Udb.set("URLClassLoader", loader) ;

			JpDetailBean.setUnitDetail(ctrl, Udb);

		}catch (Exception e){
			// Any exception on the way, including a null path failing at the first lastIndexOf, is
			// logged with code 001 and gives null.
			LogPrint.setLogPrint("[UNIT取得エラー]001:" + e, "E");
			return null ;
	    }
		
		return ctrl ;

	}//end of getJarUnit

	/**
	 * 対象フォルダ指定よりrunnable Jarのユニットロードを行う
	 * @param strJarFolder 実行フォルダからの相対フォルダ名
	 */
	public static void setJarFolderUnit(String strJarFolder){
		//上位指定なしで指定フォルダ以下のrunnable jarファイルを取得、それぞれを独立ユニット
		//として登録する

		try{
			//指定フォルダ以下のjarファイルから読み込み対象ファイルを取得
			//jar指定の場合は指定ファイルを実行ユニットとして取得
			List<String> listJarFileName = new ArrayList<String>() ;


			// The folder is taken relative to user.dir, e.g. "units" becomes "<user.dir>/units";
			// an empty folder name is refused with a warning and nothing loads.
			String strFUser = System.getProperty("user.dir");	//実行時における一般的なルートフォルダ

			if ( !"".equals(strJarFolder)) {
				strFUser = strFUser + System.getProperty("file.separator") + strJarFolder ;
			}else{
				LogPrint.setLogPrint(new UnitJarLoader(), 
						"読み込み対象とするフォルダには空白、もしくは空は指定できません。", 
						"W") ;
				return ;
			}

			String prefix = "";
			File file = new File(strFUser, prefix);
			// list() returns null when the path is not a readable directory, leaving nothing to
			// load; only direct children are listed, without recursion.
			String[] fileNameList = file.list();
			if(fileNameList != null){
				for(int ii = 0; ii < fileNameList.length; ii++){
					// ".jar" may appear anywhere in the name and the name is cut at its first
					// occurrence, e.g. "clock.jar.bak" yields "clock" and the path rebuilt below
					// ends in "clock.jar".
					if(fileNameList[ii].indexOf(".jar") != -1){
						listJarFileName.add(fileNameList[ii].substring(0, fileNameList[ii].indexOf(".jar")));
					}
				}
			}

			for (String strUnitNM : listJarFileName){

				String strFilePath = strFUser + System.getProperty("file.separator") + strUnitNM + ".jar" ;

				//対象指定されたjarファイルから独立ユニットをロードする
				try {
					// A jar that fails to load gives null from getJarUnit and is simply not
					// registered; the catch keeps the remaining jars loading.
					setJarFileUnit(strFilePath) ;


				} catch (Exception e) {
					LogPrint.setLogPrint("Jarが読み込めませんでした" + e, "E");
				}

			}//Jarループ

		}catch (Exception exp) {
			// Reached only by failures outside the per-jar loop, such as while listing the folder.
			LogPrint.setLogPrint("Jarが読み込めませんでした" + exp, "E");
			exp.printStackTrace() ;
		}//end of try

	}//end of setJarFolderunit

	/**
	 * 親ユニット指定、対象フォルダに存在するrunnable Jarのユニットロードを行う
	 * @param strSuperUnit 親ユニット名
	 * @param strJarFolder 実行フォルダからの相対フォルダ名
	 */
	public static void setJarFolderSubUnit(String strSuperUnit, String strJarFolder){
		//上位ユニット（Superユニット）指定を行い、指定されたユニットの下位ユニットを登録する。
		//登録されるユニットは指定フォルダ以下のrunnable jarファイル、ユニット

		if ("".equals(strSuperUnit) || "".equals(strJarFolder)) return ;

		//上位ユニットインスタンスの取得
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit) ;
		
		//指定フォルダ以下のユニットの取得
		try{
			//指定フォルダ以下のjar&jsuファイルから読み込み対象ファイルを取得
			//jar指定の場合は指定ファイルを実行ユニットとして取得
			//jsuファイルについてはjsuファイルを実行して、ユニットをロードさせる
			List<String> listJarName = new ArrayList<String>() ;


			// Both arguments are non-empty here, so the folder is always appended to user.dir.
			String strFUser = System.getProperty("user.dir");	//実行時における一般的なルートフォルダ

			if ( !"".equals(strJarFolder)) {
				strFUser = strFUser + System.getProperty("file.separator") + strJarFolder ;

			} //end if


			// フォルダ,リストを取得したいフォルダに応じて
			String prefix = "";
			File file = new File(strFUser, prefix);
			String[] fileNameList = file.list();
			if(fileNameList != null){
				for(int ii = 0; ii < fileNameList.length; ii++){
					// A name containing ".jar" is never checked for ".jsu".
					if(fileNameList[ii].indexOf(".jar") != -1){
						listJarName.add(fileNameList[ii].substring(0, fileNameList[ii].indexOf(".jar")));
					}else if(fileNameList[ii].indexOf(".jsu") != -1){
						//jsuファイル処理
						String jsuPath = strFUser + System.getProperty("file.separator") + fileNameList[ii];
						// A .jsu script runs as soon as it is listed, before any .jar in the same
						// folder is loaded. A script that fails to load is logged and the listing goes on.
						boolean ret = false ;
						try {
							// Any exception from the lookup, the cast or load is logged and leaves
							// ret false, so the failure message below is also written.
							ret = ((js)JpDetailBean.getInstance().getUnit("jp.brisarex.jsu")).load(jsuPath, strSuperUnit) ;
						} catch (Exception e) {
							LogPrint.setLogPrint("jsuが読み込めませんでした" + e, "E");
						}

						// Success needs no action; failure is logged at level "I" and the listing
						// continues.
						if(ret){ //追加成功

						}else{ //追加失敗
							LogPrint.setLogPrint("ユニット追加に失敗しました。処理は続行されます:" + 
									"追加ファイル[" + jsuPath + "]:" + "指定親ユニット:[" + strSuperUnit + "]", "I") ;

						} //end if
						
					}//end if
				}
			}

			
			// Jars are loaded only after the whole listing, so every .jsu script in the folder has
			// already run.
			for (String strUnitNM : listJarName){

				String strSubUnitFile = strFUser + System.getProperty("file.separator") + strUnitNM + ".jar" ;
				
				//対象jarユニットの構築
				UnitBaseImpl ctrlSubUnit = getJarUnit(strSubUnitFile) ;

				//対象上位ユニットへのユニットセット
				common cmn = common.getInstance() ;
				// Each jar unit is attached under the parent found by name at the start of this
				// method.
				cmn.setUnit(ctrlSuperUnit, ctrlSubUnit) ;
				
			}
			
		}catch (Exception e) {
			// Any exception from listing, loading or attaching stops the remaining jars and is
			// logged with code 002.
			LogPrint.setLogPrint("[UNIT取得エラー]002:" + e, "E");
		}//end of try
	}//end of setJarFolderSubunit
	

}//end of UnitJarloader
