/*
 * Boots the application by building a UnitManifest from the given object. If the manifest names a
 * starting unit, that unit is started; otherwise the standard sub units are loaded and the command
 * console is opened. Sub units are loaded, shown and queried through command strings passed to
 * JpDetailBean.JpCommandRunning, such as setUnit, setSubUnit and isLoadable calls on jp.brisarex.
 * The static fields carry state between the steps: init fills commandConsolePath and linkUnitPath,
 * which viewConsole later reads, and the args stored by main are copied into units as boot.args.
 * An unexpected startup error ends the process with status 1, and a fallback with no console ends
 * it with status 0.
 */
package jp.brisarex;

import java.io.File;

import jp.brisarex.info.UnitInfoData;
import jp.brisarex.info.UnitInformation;
import jp.brisarex.unitloader.UnitManifest;

/**
 *
 * plum-simplexの公開用メインインターフェースです。<BR>
 * java.jar ファイルを直接マニュフェストクラスパスとして起動するのはこちらのクラスを指定します。<BR>
 * 組み込んだアプリケーションのメイン起動クラスを、初期のユニットとして読み込み<BR>
 * その名前で起動します。<BR>
 * その後、各ユニットを読み込みを行いコマンドコンソールを表示します。<BR>
 * 	<BR>
 * コマンドコンソールが表示された場合はコンソールからの文書で各ユニットの<BR>
 * インターフェースを参照して実行/切断/モニタリング等を行ってください。<BR>
 * 	<BR>
 */
public class Simplex{
  /**
   * Set by the main overloads before startup; setBootArgs skips every unit while it is still null.
   */
  private static String[] args = null ;
  /**
   * Command string run once startup finishes, in both the manifest path and the console path.
   */
  private static String doAutoexec = "jp.brisarex.jsu;"; //先に格納したローカルAutoExeを格納します
  /**
   * Dotted path of the console unit, filled by init from the first entry of commonUnit;
   * viewConsole does nothing while it is empty.
   */
  public static String commandConsolePath = "";
  public  static String linkUnitPath = "";
  public  static String version = "7.0.0";
  /**
   * Comma-separated list that init reads after removing the spaces; the first entry becomes the
   * console and the second the link unit.
   */
  static String commonUnit = "NaviGate , jplink , Xml ";

  /**
   * Entry point with no embedding object, so the instance of common serves as the manifest source.
   */
  public static void main(String ofiles[]) {
    Simplex.args = ofiles;
		main(common.getInstance()); // 組み込む単位で実行
   }

	public static void main( Object util, String ofiles[]) {
    Simplex.args = ofiles;
		main( util);
	}

	/**
	 * Needs both Jp-Unit (a class) and Jp-Unit-Name in the manifest to start a unit; if either key
	 * is missing, the method loads the sub units and switches to the console.
	 */
	public static void main( final Object util) {
		try {
			String jp_unit = null ;
			String jp_unitname = null ;
			common cmn = common.getInstance();
				// These two units are registered before the manifest is read, so they exist in
				// both paths below.
				addCommonUnit("logprint","jp.brisarex.LogPrint");
				addCommonUnit("jsu","jp.brisarex.js.js");

		    UnitManifest unitManifest ;
		    unitManifest = new UnitManifest(util);
				cmn.setUnitManifest( unitManifest);


	    if(unitManifest.containsKey("Jp-Unit") &&
	       unitManifest.containsKey("Jp-Unit-Name")){
	      jp_unit = unitManifest.getProperty("Jp-Unit") ;
	      jp_unitname = unitManifest.getProperty("Jp-Unit-Name") ;

        LogPrint.setLogPrint("JpUnitName = "+jp_unitname,"I") ;
        LogPrint.setLogPrint("JpUnit = "+jp_unit,"I") ;
	    }else{
	      //もし、MANIFESTに起動させる単位情報が無ければ、コマンドプリントを起動し、
	      //ユーザにMANIFESTを確認させるように促す
	      init();
	      UnitBaseImpl js = JpDetailBean.getInstance().getUnit("jp.brisarex.jsu");
	      setBootArgs(args,js);
	      JpDetailBean.JpCommandRunning(doAutoexec); //開通工事 --------------------------

				// With no local unit in this path, the core version entry is attached to the
				// jp.brisarex unit itself.
				addInformationJpCore(JpDetailBean.getInstance().getUnit("jp.brisarex"));
	      LogPrint.setLogPrint("マニフェストが無い、もしくは取得マニフェストにユニット情報がありません。コマンドコンソールを起動します","I");
				if(!viewConsole()){ LogPrint.setLogPrint("コマンドコンソールがないためデバッグ操作不能です。","I"); System.exit(0); }
        return;
	    }
	    // The local unit is registered under its manifest name before init loads the shared sub
	    // units, and its doAction runs before the startup command. Any exception thrown here leads
	    // to the console fallback rather than to exit status 1.
	    try{
				JpDetailBean.setlocalunit(jp_unitname);
				JpDetailBean.setrootunit(jp_unitname);
				UnitBaseImpl localUnit = cmn.setUnit(jp_unitname,jp_unit);
				JpDetailBean.setUnitName(localUnit,jp_unitname);
        setBootArgs(args,localUnit);
        setBootArgs(args,JpDetailBean.getInstance().getUnit("jp.brisarex.jsu")); // 起動スクリプトはjsuが読む

	      init();
				addInformationJpCore(localUnit);

					localUnit.doAction();
        JpDetailBean.JpCommandRunning(doAutoexec); //開通工事 --------------------------
			} catch(Exception e) {
				//初期の起動単位が起動できない場合はコマンドコンソールを暫定起動する
        LogPrint.setLogPrint("ローカルユニットが起動出来ませんでした。","E");
        LogPrint.setLogPrint("MANUFEST.MFの起動用ユニットのクラス名( "+ jp_unit +" )が間違っている可能性があります。","W");
        LogPrint.setLogPrint("ローカルユニット( "+jp_unitname+" )が起動できません。コマンドコンソールを暫定起動します","I");
				if(!viewConsole()){ LogPrint.setLogPrint("コマンドコンソールがないためデバッグ操作不能です。","I"); System.exit(0); }
	    }
     } catch(Exception e) {
       LogPrint.setLogPrint("起動時想定外エラー","F");
       e.printStackTrace();
       System.exit(1);
     }
	}

	private static void init()
	{
		 // With the default list this gives NaviGate, jplink and Xml, and linkUnitPath is first
		 // preset to jp.brisarex.jplink.
		 String[] init = commonUnit.replaceAll(" ", "").split(",");
		 String[] initResult = new String[init.length];
		 int initCount = 0 ;
		 if(init.length > 1) linkUnitPath = "jp.brisarex." + init[1] ;

		 for(String readUnit : init){
       // Each entry is looked up on the classpath and then as a jar; a null result means it was
       // not found.
       initResult[initCount] = insertCommonSubUnit(readUnit);
		 	 initCount++;
		 }
		if(initCount > 0) commandConsolePath = initResult[0] ;
		// This replaces the preset link path with the load result, which is null when jplink could
		// not be loaded.
		if(initCount > 1) linkUnitPath = initResult[1] ;
	}

	private static String insertCommonSubUnit(String subunit)
	{
		 // A found unit's path is then run as a command of its own, for example
		 // "jp.brisarex.navigate;".
		 String navipath = loadCommandConsole(subunit);
		 //コマンドコンソールをロード
			 if(navipath == null || "".equals(navipath)) return navipath ;
			 JpDetailBean.JpCommandRunning(navipath+";");
		 return navipath ;
	}

	private static boolean viewConsole(){
		//すべての標準ユニットをロードした後にコンソールに切り替える
			 if(commandConsolePath == null || "".equals(commandConsolePath)) return false ;
			 // Shows the console by running, for example,
			 // "jp.brisarex.navigate.setVisible(true);"; returns false only when no console path
			 // was set.
			 JpDetailBean.JpCommandRunning(commandConsolePath+".setVisible(true);");
		return true ;
	}

  /**
   * Stores the argument array under "boot.args" in the unit's detail bean; nothing happens when
   * args is null or the unit has no detail bean.
   */
  public static void setBootArgs(String[] args,UnitBaseImpl localUnit){
		if(args == null || JpDetailBean.getUnitDetail(localUnit) == null) return ;
    JpDetailBean.getUnitDetail(localUnit).set("boot.args", args);
  }

	private static void addInformationJpCore(UnitBaseImpl unit)
	{
    UnitInformation info = JpDetailBean.getUnitInformation(unit);
		// The version is fetched by command, and any result that is not a String leaves an empty
		// string in the JP_SYSTEM entry.
		Object objJpVersion =  JpDetailBean.JpCommandRunning("jp.brisarex.getString('version');");
		String jpVersion = "" ;
		if(objJpVersion instanceof String)
		{ jpVersion = (String) objJpVersion ; }
		UnitInfoData infoCore = new UnitInfoData("JP_SYSTEM");
		infoCore.add(jpVersion);
		infoCore.setTitle("plum Core");
		info.setUnitInfoData(infoCore);
	}

	private static void addCommonUnit(String unitname,String path)
	{
		// Registers the class under the given name with 'jp.common' as the third argument, e.g.
		// setUnit('jsu','jp.brisarex.js.js','jp.common').
		JpDetailBean.JpCommandRunning("jp.brisarex.setUnit('"+unitname+"','"+path+"','jp.common');");
	}


	private static String loadCommandConsole(String classname)
	{
		// The classpath is tried before any jar in the working directory.
		String navipath = loadClassNaviUnit(classname);
		if(navipath == null)
		{ navipath = loadjarCommandConsole(classname); }
		return navipath ;
	}

	//カレントディレクトリや lib をサーチして Jarファイルをロード
	private static String loadjarCommandConsole(String classname)
	{
		String path = "";
		// Looks for the lower-cased name first in the working directory, then in its lib
		// subdirectory: "Xml" gives xml.jar, returned as "jp.brisarex.xml". Null when neither file
		// exists.
		String unitname = classname.toLowerCase();
		//libを見てisFileで確認
			String sCurrentDir = System.getProperty("user.dir")	;
			String separator = System.getProperty("file.separator");
			String jar = ".jar";

			String strJp = "jp.brisarex";
			String navipath = strJp+"."+unitname ;
			path = sCurrentDir + separator + unitname + jar;
		  File file = new File(path);
		  if (file.isFile()) {
				// The jar is registered by its file path as a sub unit of jp.brisarex.
				JpDetailBean.JpCommandRunning(
				"jp.brisarex.setSubUnit('"+strJp+"','"+path+"');");
				return navipath ; // (ユニット名は常に小文字にして渡す)
			}else{
				path = sCurrentDir + separator + "lib" + separator +  unitname + jar;
		        file = new File(path);
				if (file.isFile()) {
			 		JpDetailBean.JpCommandRunning(
					"jp.brisarex.setSubUnit('"+strJp+"','"+path+"');");
					return navipath ; // (ユニット名は常に小文字にして渡す)
		        }else{
		 			return null ;
		 		}
			 }
	}

	private static String loadClassNaviUnit(String classname)
	{
        // Only the package part is lower-cased: "NaviGate" loads class jp.brisarex.navigate.NaviGate
        // as unit "navigate" and returns "jp.brisarex.navigate".
        String unitname = classname.toLowerCase();
        String navipath = "jp.brisarex."+unitname ;
        String loadUnit = navipath+"."+classname ;

        // When the class resolves, it is registered with 'jp.brisarex' as the third argument, not
        // 'jp.common' as in addCommonUnit.
        if(isLoadable(loadUnit))
		{
			String jpCommand =
			"jp.brisarex.setUnit('"+unitname+"'"+
			",'"+loadUnit +"'"+
			",'"+"jp.brisarex'" +
			");";
			JpDetailBean.JpCommandRunning(jpCommand);

			return navipath ; // (ユニット名は常に小文字にして渡す)
		}
		return null ;
	}

  public static boolean isLoadable(String loadClass){
    String jpCommand =
    "jp.brisarex.isLoadable('"+loadClass+"'"+//判定string
    ");";
		// The command result is cast to Boolean; any other type throws ClassCastException, and a
		// null result throws NullPointerException in booleanValue.
		Boolean ret = (Boolean) JpDetailBean.JpCommandRunning(jpCommand);
		return ret.booleanValue();
  }
}
