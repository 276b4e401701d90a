/*
 * Creates unit instances from class names and registers them by name in the shared JpDetailBean.
 * The setUnit overloads return an already registered unit for a name; otherwise they build one
 * through getUnitBaseImpl, register it, and record its class loader, name and path before calling
 * JpDetailBean.setInstance. Name-based creation uses Class.forName until a unit has passed through
 * setUnit(String, UnitBaseImpl), and from then on the class loader of that unit. Failures are
 * logged and come back as null.
 */
package jp.brisarex.unitloader;

import java.net.URLClassLoader;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;

/**
 * クラス名からユニットを生成、登録する
 *
 */
public class UnitLoader {
	/**
	 * Set from the class of the last unit passed to setUnit(String, UnitBaseImpl); once non-null
	 * it decides where every name-based creation loads its class.
	 */
	private static ClassLoader LocalLoader = null ;
	
	
	/**
	 * Local用ユニットインスタンスの生成＆追加チェックを行う
	 * @param strUnitNM ユニット名
	 * @return 生成したユニット
	 */
	protected static UnitBaseImpl getUnitBaseImpl(String strUnitNM) {
		// The class name follows the unit name, e.g. "clock" gives "jp.clock.clock".
		String strCtrlClass = "jp." + strUnitNM + "." + strUnitNM ;
		return getUnitBaseImpl(strUnitNM, strCtrlClass) ;
	}

	/**
	 * Local用ユニットインスタンスの生成＆追加チェック（未存在の場合のみ）を行う
	 * @param strUnitNM ユニット名
	 * @return 登録済みまたは生成したユニット
	 */	
	public static UnitBaseImpl setUnit(String strUnitNM) {
		//UnitNMのさす実クラスをタグから生成してIMAPのcontrolユニットに組み込む

		//まず既存チェックする
		JpDetailBean JpUnit = JpDetailBean.getInstance() ;

		UnitBaseImpl ctrl = JpUnit.get(strUnitNM) ;
	    // An already registered unit is returned untouched; an empty name skips creation.
	    if ( ctrl == null && !strUnitNM.equals("") ) {
	    	try{
		    	//ユニットの生成を行う
				ctrl = getUnitBaseImpl(strUnitNM) ;
				// Turning null into an exception sends it to the logged error path; ctrl stays
				// null and is returned.
				if (ctrl == null) throw(new Exception()) ;

				//ユニットの登録
				setUnit(strUnitNM, ctrl) ;
	    	}catch (Exception e){
	    		LogPrint.setLogPrint("JpUnit.setUnit", "[UNITクラス作製エラー]：オブジェクトの生成ができませんでした。" ,"E");
	        }
		}
	    
	    return ctrl ;
	}
	
	public static void setUnit(String strUnitNM, UnitBaseImpl ctrl) {
		
		JpDetailBean JpUnit = JpDetailBean.getInstance() ;

 		// Registration comes first, then the class loader (which also updates LocalLoader), the
 		// name and the path, and setInstance last.
 		if (ctrl != null){
			//ユニットの登録
			JpUnit.set(strUnitNM, ctrl) ;
	
			//ClassLoaderを設定する
			setClassLoader(ctrl) ;
			
			//Unit名称の設定
			JpDetailBean.setUnitName(ctrl, strUnitNM) ;
	
			//パスの設定
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrl) ;
			// A unit registered here is top-level: its path is its own name with no parent.
			Udb.setString("MyJpPath", strUnitNM);
			Udb.setString("ParentJpPath", "");
			JpDetailBean.setUnitDetail(ctrl, Udb);
	
			JpDetailBean.setInstance(ctrl) ;
		}else{
			LogPrint.setLogPrint("JpUnit.setUnit", "設定する対象のユニットがnullでした。", "E");
		}
	}
	
	public static UnitBaseImpl setUnit(String strUnitNM, String strCtrlClass) {
		//UnitNMのさす実クラスをタグから生成してIMAPのcontrolユニットに組み込む

		//まず既存チェックする
		JpDetailBean JpUnit = JpDetailBean.getInstance() ;

		UnitBaseImpl ctrl = JpUnit.get(strUnitNM) ;
	    if ( ctrl == null && !strUnitNM.equals("") ) {
	    	try{
		    	//ユニットの生成を行う
				ctrl = getUnitBaseImpl(strUnitNM, strCtrlClass) ;
				// Unlike the one-argument version, a null result is passed on and logged by
				// setUnit as a null unit.
				setUnit(strUnitNM, ctrl) ;
	    	}catch (Exception e){
	    		LogPrint.setLogPrint("JpUnit.setUnit", "[UNITクラス作製エラー]：オブジェクトの生成ができませんでした。" ,"E");
	        }
		}
	    
	    if(ctrl != null){
			JpUnit.set(strUnitNM, ctrl) ;
	    }
		return ctrl ;
	}
	
	/**
	 * 対象クラス名を指定して、ユニットをロードする
	 * @param UnitNM ユニット名
	 * @param strCtrlClass 生成するクラス名
	 * @return 生成したユニット、失敗時はnull
	 */
	protected static UnitBaseImpl getUnitBaseImpl(String UnitNM, String strCtrlClass) {
		// Once LocalLoader is set, UnitNM is not used and the two-argument overload also records
		// the loader and calls setInstance; the Class.forName path does neither.
		if (LocalLoader != null) {
			return getUnitBaseImpl(strCtrlClass, LocalLoader) ;
		}

		UnitBaseImpl unit = null;
        try {
			// newInstance needs an accessible no-argument constructor; that failure, a missing
			// class or a class that is not a UnitBaseImpl is logged with code 003 and gives null.
			unit = (UnitBaseImpl)Class.forName(strCtrlClass).newInstance();
        } catch (Exception e) {
		LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]003:[" + strCtrlClass + "]=" + e, "E");
		}
        return unit; 
	
	}
	
	
	/**
	 * Exceptions such as a missing class or a failed cast are logged with code 004; Errors such as
	 * NoClassDefFoundError from a dependency missing on the loader's path are logged with severity
	 * "F". Both leave null.
	 */
	public static UnitBaseImpl getUnitBaseImpl(String strCtrlClass, ClassLoader classLoader) {
		UnitBaseImpl unit = null;
        try {
        	Class<?> clazz = classLoader.loadClass(strCtrlClass);
			unit = (UnitBaseImpl)clazz.newInstance();
			
			//使用したクラスローダーをユニットに設定
			setClassLoader(unit, classLoader) ;

        	JpDetailBean.setInstance(unit) ;
        	
        } catch (Exception e) {
		LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]004:取得指定クラス=" + strCtrlClass + "：" + e, "E");
		e.printStackTrace() ;
		} catch (Error e) {
		    LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得障害]005:[" + strCtrlClass + "]=" + e, "F");
		    e.printStackTrace() ;
        }
        return unit;
        
	}


	
	/**
	 * classpath に存在しているかチェックする
	 * @param loadClass 対象クラス名
	 * @param classLoader 探索に使うクラスローダー
	 * @return ロード可能ならtrue
	 */

	public static boolean isLoadble(String loadClass, ClassLoader classLoader){
		// Only ClassNotFoundException maps to false; the class is loaded but not instantiated, and
		// other throwables propagate.
		boolean Loadable = false ;
        try {
        	classLoader.loadClass(loadClass);
        	Loadable = true ;
        } catch (ClassNotFoundException e) {
        	Loadable = false ;
		}
        return Loadable;

        
	}
	

	private static void setClassLoader(UnitBaseImpl unit){
		// Overwrites the shared loader, changing where later name-based creations resolve.
		LocalLoader = unit.getClass().getClassLoader() ;
		
		//unitのUnitDetailBeanへのセット処理追加
		setClassLoader(unit, LocalLoader) ;
	}

	private static void setClassLoader(UnitBaseImpl unit, ClassLoader classLoader){
		//unitのUnitDetailBeanへのセット処理追加
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(unit) ;
		// Stored under "ClassLoader", a different key from the "URLClassLoader" entry that
		// UnitJarLoader records.
		Udb.set("ClassLoader", classLoader) ;
		JpDetailBean.setUnitDetail(unit, Udb);

	}

	/**
	 * 指定クラスローダーから対象クラスのユニットをロードする
	 * @param strCtrlClass 生成するクラス名
	 * @param loader 使用するクラスローダー
	 * @return 生成したユニット、失敗時はnull
	 */
	protected static UnitBaseImpl getUnitBaseImpl(String strCtrlClass, URLClassLoader loader) {
		try {
			ClassLoader TmpLoader = loader ;
			// A null loader is logged with code 006 instead of failing inside the ClassLoader
			// overload.
			if (TmpLoader != null){
				return getUnitBaseImpl(strCtrlClass, TmpLoader) ;
			}
			LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]006:[" + strCtrlClass + "]", "E");
		} catch (Exception e) {
			LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]007:[" + strCtrlClass + "]=" + e, "E");
		}
		return null ;
	}


}//end of UnitLoader
