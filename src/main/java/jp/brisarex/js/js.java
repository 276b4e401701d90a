/*
 * Loads JavaScript source files from disk, rewrites and evaluates them in a JavaScriptUnit, and
 * registers the result as a child unit in the JpDetailBean unit tree. At startup, doAction runs
 * autoexec.jsu from the working directory, then a boot script if the first boot argument ends in
 * ".jsu". Each such run loads the file under a time-stamped unit name, calls its main function if
 * it has one, and kills the unit afterwards. The load overloads pass through readScript and
 * setJavaScriptUnit into addJavaScriptUnit, which evaluates the bundled defaltcommand.jsu before
 * the user script.
 */
package jp.brisarex.js;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;
import jp.brisarex.info.UnitInfoData;
import jp.brisarex.info.UnitInformation;

public class js extends UnitBaseCtrl  {

    private static final long serialVersionUID = 6874699364247430461L;
    public js() {
        UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
        myUdb.setString("UnitName", "スクリプトユニットファクトリー");
        myUdb.setString("version", "1.1.0");
        myUdb.setString("creator", "サンプル作者");
        myUdb.setString("since", "2009.11.01");
    }
    @Override
    public void doAction(){
		try {
			doAutoexec();
		} catch (Exception e) {
			// Failures are logged at level "E" and not rethrown, so a broken startup script does
			// not propagate out of doAction.
			LogPrint.setLogPrint(" 起動時自動実行スクリプトの実施が出来ませんでした。", e, "E");
		}
    }

    @Override
	public void UnitInterfaceListener(String tmpUnitNm) {
	}

    /**
     * 自動実行スクリプトを実施します。
     * @throws Exception
     */
    public boolean doAutoexec() throws Exception {
    	// autoexec.jsu is always attempted first. A boot script's result overwrites that value, so
    	// the return reflects only the last script run.
    	boolean result = doAutoexec("autoexec.jsu");
    	String bootfile = getBootJsu();
    	if(bootfile != null){
    		result = doAutoexec(bootfile);
    	}
    	return result;
    }

    /**
     * 指定ファイルを自動実行スクリプトとして、実施します。
     * @param filename ファイル名
     * @throws Exception
     */
    public boolean doAutoexec(String filename) throws Exception {
    	// The name is resolved against user.dir, e.g. user.dir "/app" with separator "/" gives
    	// "/app/autoexec.jsu". A boot argument "run.jsu" likewise becomes "/app/run.jsu".
    	String filepath = System.getProperty("user.dir") + System.getProperty("file.separator") + filename;
		LogPrint.setLogPrint("【autoexec】自動実行スクリプトを実施します。","I");
		return execScript(filepath);
    }

    /**
     * スクリプトを実施します。
     * @param filepath スクリプトファイルのパス
     * @throws Exception
     */
	public boolean execScript(String filepath) throws Exception{
		//スクリプトの実施
		File file = new File(filepath);
		// A missing file counts as success, so an absent autoexec.jsu is not reported as an error.
		if(!file.isFile()) {
			return true;
		}
		return execScript(file);
	}

    /**
     * スクリプトを実施します。
     * @param file スクリプトファイル
     * @throws Exception
     */
	public boolean execScript(File file) throws Exception{
		boolean ret = false;
        //スクリプトの実施
		if(file.isFile()) {
	        //スクリプトのロード
	        String localunit = "jp." + JpDetailBean.getlocalunit();
	        // The date and time make the unit name differ between runs. A reused name would make
	        // addJavaScriptUnit kill the earlier unit at that path.
	        String unit = "execjsu"+JpDetailBean.getNowDate()+JpDetailBean.getNowTime();

			LogPrint.setLogPrint("【start】スクリプトを実施します。","I");
	        // If loading fails, nothing is run and false is returned.
	        if(!load(file, localunit, unit)) return ret;

	        String[] args = getBootArgs();
	        String first = getBootJsu(args);
	        // The boot script path is removed from the arguments, e.g. boot args ["run.jsu","a"]
	        // give main ["a"]. This happens for the autoexec run too.
	        if(args.length > 0 && first != null){
	        	List<String> list = new ArrayList<String>(Arrays.asList(args));
	        	list.remove(first);
	        	args = list.toArray(new String[list.size()]);
	        }

	        //スクリプトの実施
	        String targetUnit = localunit+"."+unit;
	        // The path must match the one load registered: the same parent path plus the same unit
	        // name.
	        JavaScriptUnit jsunit = (JavaScriptUnit)JpDetailBean.getInstance().getUnit(targetUnit);
	        // The finally block kills the temporary unit even when main throws; the exception
	        // still propagates after cleanup.
	        try {
	        if(jsunit.isFunction("main")){
				// The whole array is wrapped as one element, so the script's main receives the
				// argument array as its single parameter.
				jsunit.invokeFunction("main", new Object[]{args});
	        }
	        } finally {
	        //スクリプトユニットを開放
			JpDetailBean.JpCommandRunning("jp.brisarex.doUnitKill('" + targetUnit + "');");
	        }
			LogPrint.setLogPrint("【end】スクリプトを終了、開放しました。","I");
	        ret = true;
		}
		return ret;
	}

	/**
	 * 起動時の自動読み込みのjsuスクリプトパスを取得します
	 * (autoexec.jsu以降の優先実行となります)
	 * @return 起動jsuファイルパス
	 */
	private String getBootJsu(){
		String[] args = getBootArgs();
		return getBootJsu(args);
	}

	/**
	 * 起動時の自動読み込みのjsuスクリプトパスを取得します
	 * @param args JPYのも Argv
	 * @return 起動jsuファイルパス
	 */
	private String getBootJsu(String[] args){
		String first = null;
        // Only the first argument is checked, e.g. ["a","b.jsu"] yields null.
        if(args.length > 0 && args[0].endsWith(".jsu")){
        	first = args[0];
        }
        return first;
	}

	/**
	 * 起動時の自動読み込みのjsuスクリプトの引数を取得します
	 * @return my.argsオブジェクト
	 */
	private String[] getBootArgs(){
		String[] args = new String[0];
    	UnitDetailBean myUdb = getUnitDetail();
    	// Only a String[] stored under "boot.args" is used; any other value leaves the empty
    	// array.
    	if(myUdb.get("boot.args") != null && myUdb.get("boot.args") instanceof String[]){
    		args = (String[])myUdb.get("boot.args");
    	}
    	return args;
	}


	/**
	 * スクリプトファイルのJavaScriptスクリプトを読み込み、JSUユニットとして登録します。
	 * @param jsuSourcePath スクリプトファイルのフルパス
	 * @return 正常に追加できればtrue
	 * @throws Exception スクリプトをインタープリンタした場合の例外
	 */
	public boolean load(String jsuSourcePath) throws Exception{
		String localunit = "jp." + JpDetailBean.getlocalunit();
        return load(jsuSourcePath, localunit);
	}

	/**
	 * スクリプトファイルのJavaScriptスクリプトを読み込み、JSUユニットとして登録します。
	 * @param jsuSourcePath スクリプトファイルのフルパス
	 * @param strSuperUnit スーパーユニットのフルパス(起点からのユニットパス)
	 * @return 正常に追加できればtrue
	 */
	public boolean load(String jsuSourcePath, String strSuperUnit) throws Exception{
		File file = new File(jsuSourcePath);
		// The unit name is the file name up to its first dot, e.g. "tool.v2.jsu" becomes "tool". A
		// name with no dot, or one starting with a dot, takes the error branch.
		if(file.isFile() && file.getName().indexOf(".")>0){
			return load(jsuSourcePath, strSuperUnit, file.getName().substring(0,file.getName().indexOf(".")));
		}else{
			LogPrint.setLogPrint("ファイルが存在しません。","E");
			return false;
		}
	}

	/**
	 * スクリプトファイルのJavaScriptスクリプトを読み込み、JSUユニットとして登録します。
	 * @param pathSource スクリプトファイルのフルパス
	 * @param strSuperUnit スーパーユニットのフルパス(起点からのユニットパス)
	 * @param unitName JSUユニットに登録する名称
	 * @return 正常に追加できればtrue
	 */
	public boolean load(String pathSource, String strSuperUnit, String unitName) throws Exception{
		// readScript returns null for a non-file or a read error, which leads to the failure log
		// below.
		String strJavaScript = readScript(pathSource);
		if(strJavaScript != null){
			return setJavaScriptUnit(strJavaScript, strSuperUnit, unitName);
		}
		LogPrint.setLogPrint("ファイルの読み取りに失敗しました。","E");
		return false;
	}

	/**
	 * スクリプトファイルのJavaScriptスクリプトを読み込み、JSUユニットとして登録します。
	 * @param fileSource スクリプトファイルのフルパス
	 * @param strSuperUnit スーパーユニットのフルパス(起点からのユニットパス)
	 * @param unitName JSUユニットに登録する名称
	 * @return 正常に追加できればtrue
	 */
	public boolean load(File fileSource, String strSuperUnit, String unitName) throws Exception{
		String strJavaScript = readScript(fileSource);
		if(strJavaScript != null){
			return setJavaScriptUnit(strJavaScript, strSuperUnit, unitName);
		}
		LogPrint.setLogPrint("ファイルの読み取りに失敗しました。","E");
		return false;
	}

	/**
	 * JavaScriptのソースをJSUユニットとして、JPYユニットに追加します。
	 * @param JavaScript JavaScriptのソース
	 * @param strSuperUnit JSUユニットの親にあたるユニットパス(起点からのユニットパス)
	 * @param unitName JSUユニットに登録する名称
	 * @return 正常に追加できればtrue
	 */
	public boolean setJavaScriptUnit(String JavaScript, String strSuperUnit, String unitName) throws Exception{
		// The parent is looked up by its full path. A null result makes addJavaScriptUnit attach
		// the unit directly under "jp.brisarex".
		UnitBaseImpl unitSuper = JpDetailBean.getInstance().getUnit(strSuperUnit);
		return addJavaScriptUnit(JavaScript, unitName, unitSuper);
	}

	/**
	 * JavaScriptのソースをJSUユニットとして、JPYユニットに追加します。
	 * @param JavaScript JavaScriptのソース
	 * @param unitname JSUユニットに登録する名称
	 * @param unitSuper JSUユニットの親にあたるクラスオブジェクト
	 * @return 正常に追加できればtrue
	 */
	public boolean addJavaScriptUnit(String JavaScript, String unitname, UnitBaseImpl unitSuper) throws Exception{
		boolean result = false;
		try {
			//JSクラスの作成
			JavaScriptUnit jsu = new JavaScriptUnit(unitSuper);
			//コマンドの追加
	        String defaultCode = getDefaltCommand();
	        // The default commands are rewritten and evaluated before the user script, so their
	        // definitions exist when the user script is evaluated.
	        if(defaultCode != null){
				LogPrint.setLogPrint("defalucode："+defaultCode, "D");
		        defaultCode = jsu.changeJpCommandLine(defaultCode);
				jsu.eval(defaultCode);
			}

	        //スクリプトソースエンコードの変更(jpyコマンドの置き換え)
	        JavaScript = jsu.changeJpCommandLine(JavaScript);

			//JavaScriptのコンパイル
			jsu.eval(JavaScript);
			//UnitDetailBeanの設定
			UnitDetailBean udbJSU = JpDetailBean.getUnitDetail(jsu);
			udbJSU.setString("UnitName", "jsu_"+unitname);
			udbJSU.setString("ThisUnitName", unitname);

			//JPYユニットとして追加
			addJavaScriptUnit(jsu, unitname, unitSuper);
			result = true;
		} catch (Exception e) {
			LogPrint.setLogPrint("スクリプトの読込に失敗しました：" + e.getClass().getName()+"：" + e.getMessage(), "E");
			// The error is logged and rethrown, so this method either returns true or throws; it
			// never returns false.
			throw e;
		}
		return result;
	}

	/**
	 * JavaScriptクラスをJSUユニットとして、JPYユニットに追加します。
	 * @param jsu JavaScriptクラスオブジェクト
	 * @param unitname JSUユニットに登録する名称
	 * @param unitSuper JSUユニットの親にあたるクラスオブジェクト
	 * @return 正常に追加できればtrue
	 */
	public boolean addJavaScriptUnit(JavaScriptUnit jsu, String unitname, UnitBaseImpl unitSuper){
		boolean result = false;
		//JPY interface
		common cmn = (common)JpDetailBean.getInstance().getUnit("jp.brisarex");
		UnitDetailBean superUdb = JpDetailBean.getUnitDetail(unitSuper);
		// The unit path is built from the parent's MyJpPath, e.g. "brisarex.local" and "tool" give
		// "jp.brisarex.local.tool". Without parent detail it is "jp.tool".
		String unitPath = (superUdb != null)?
				"jp." + superUdb.getString("MyJpPath") + "." + unitname
				:"jp."+unitname;
		//同一ユニットパスのユニットを開放
		if(JpDetailBean.getInstance().getUnit(unitPath) != null){
			// A unit already at the same path is killed first, so loading a script again replaces
			// the old unit.
			cmn.doUnitKill(unitPath);
		}
		//ユニットの追加
		if(unitSuper != null){
			cmn.setUnit(unitSuper, jsu, unitname);
		}else{
			// Units without a parent hang directly under jp.brisarex.
			jsu.setParent(cmn);
			cmn.setUnit(unitname, jsu);
		}
		//ユニットインフォメーション
		UnitInformation info = JpDetailBean.getUnitInformation(jsu);
		// The generic method info is replaced with one entry per script function, formed as path
		// plus function plus ";".
		info.remove("INFO_METHOD");
		UnitInfoData infoData = new UnitInfoData("INFO_JS_FUNCTION");
		infoData.setTitle(info.getTitle("INFO_JS_FUNCTION"));
		for(String function : jsu.getFunctionList()){
			String strFunctionPath = unitPath+"."+function+";";
			infoData.add(strFunctionPath);
		}
		info.setUnitInfoData(infoData);
		//UnitListener
		UnitDetailBean udbJSU = JpDetailBean.getUnitDetail(jsu);
        List<String> lstFunc = jsu.getFunctionList();
        for(String func : lstFunc){
        	// The listener name is the text before "(", e.g. "main(args)" gives "main". Entries
        	// with no "(" or starting with "(" are skipped.
        	int intFirst = func.indexOf("(");
        	if(intFirst > 0){
        		String functionName = func.substring(0,intFirst);
        		LogPrint.setLogPrint("add UnitListener ["+functionName+"]", "D");
	            udbJSU.addUnitListener(functionName);
        	}
        }
        result = true;

		return result;
	}

	/**
	 * スクリプトの読み取りを行います。
	 * @param strFile スクリプトファイルのパス
	 * @return スクリプトの内容。ファイルでなければnull
	 */
	public String readScript(String strFile){
		File file = new File(strFile);
		if(file.isFile()) {
			return readScript(file);
		}else{
			return null;
		}
	}
	/**
	 * スクリプトの読み取りを行います。
	 * @param file スクリプトファイル
	 * @return スクリプトの内容。読み取りに失敗した場合はnull
	 */
	protected static String readScript(File file){
		StringBuffer stbScript = new StringBuffer();
		try{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String strLine = null;
			while((strLine = br.readLine()) != null){
				// Each line is rejoined with "\n", so CRLF endings become LF and a trailing
				// newline is always added. FileReader decodes with the platform default charset.
				stbScript.append(strLine + "\n");
			}
			br.close();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return null;
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}
		return stbScript.toString();
	}

	/**
	 * デフォルト値登録コマンドを返します。
	 * @return defaltcommand.jsuの内容。取得できなければnull
	 */
	protected String getDefaltCommand(){
		String result = null;
		try {
			// The resource is resolved relative to the class of common's instance. A missing
			// resource or any exception yields null, and the caller then skips the default code.
			InputStream in = common.getInstance().getClass().getResourceAsStream("defaltcommand.jsu");
	        if(in != null){
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String str;
				while( (str = reader.readLine()) != null){
					buf.append(str);
					buf.append("\n");
				}
				reader.close();
		        result = buf.toString();
		        return result;
	        }else{
	        	return result;
	        }
		} catch (IOException e) {
			return null;
		} catch(Exception e){
			return null;
		}
	}
}
