/*
 * Reads a jar's main manifest attributes in two separate ways. The String constructor opens the
 * named jar and keeps its Manifest, which getManifestData searches by key, giving an empty string
 * for a missing key or manifest. The Object constructor loads the attributes of the jar containing
 * that object's class into Properties, falling back to a MANIFEST.MF or manifest.mf resource
 * beside the class when Jp-Unit and Jp-Unit-Name are not both present. getProperty and containsKey
 * read only those Properties.
 */
package jp.brisarex.unitloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import jp.brisarex.LogPrint;

/**
 * JarファイルからManifest情報を取得して保持しておく。
 *
 *jp.brisarex.unitloader.UnitManifest;
 */

public class UnitManifest{
	//マニフェストのキー名
	public final String TARGET_UNIT = "Jp-Unit" ; //Jar用実行クラス指定
	public final String TARGET_UNIT_NAME = "Jp-Unit-Name" ; //Jarユニット名称指定
	public final String TARGET_UNIT_GROUP = "Jp-Unit-Group" ; //Jarグループ名称指定
	public final String TARGET_UNIT_CLASS_PATH = "Class-Path" ; //Classパス指定
	public final String TARGET_JP_PORT = "Jp-Port" ; //Portクラス指定
	
	public final String filename1 = "MANIFEST.MF" ;
	public final String filename2 = "manifest.mf" ; //UnitのManifest取得用
	/**
	 * jarManifest is filled only through the String constructor and propManifest only through the Object
	 * constructor. getManifestData and getProperty therefore read different sources.
	 */
	private Manifest jarManifest ;

    /**
     * Stays null when no source was found; getProperty then returns null and containsKey false.
     */
    Properties propManifest = null;

	public UnitManifest(String strFile) throws IOException{
		//指定されたJarファイルのマニフェストを取得する
		setJarManifest(strFile) ;
	}

	public UnitManifest(Object util) {
	    propManifest = getManifestProperties(util.getClass());
	    // The fallback replaces what the jar's manifest gave even when it held one of the two
	    // keys; the relative resource name resolves in the class's package directory, e.g.
	    // "a/b/MANIFEST.MF" for class a.b.C.
	    if (propManifest == null || !(propManifest.containsKey(TARGET_UNIT) && propManifest.containsKey(TARGET_UNIT_NAME))){
	      	//Classのjarファイル内のマニフェストファイルを取得
	      	InputStream inputStream =  util.getClass().getResourceAsStream(filename1);
	      	if (inputStream == null) inputStream =  util.getClass().getResourceAsStream(filename2);

	      	if (inputStream != null) {
	        	try{
		        	// A resource that fails to parse is ignored, keeping the earlier value.
		        	propManifest = getManifestProperties(new Manifest(inputStream));
	        	}catch(Exception e){
	        	}finally{
	            	try{
	        		  // Closed whether or not parsing succeeded.
	        		  inputStream.close();
	            	}catch(Exception e){
	            	}
	        	}
	      	}
	    }
	}

	public String getProperty(String key) {
	    if (propManifest != null) {
	      return propManifest.getProperty(key);
	    } else {
	      return null;
	    }
	  }

	  public boolean containsKey(String key) {
	    if (propManifest != null) {
	      return propManifest.containsKey(key);
	    } else {
	      return false;
	    }
	  }

	  /**
	   * 指定jarファイルのマニフェスト取得
	   * @throws IOException
	   */
	  public void setJarManifest(String strFile) throws IOException {
		  try {
			  // The jar is closed once the manifest is read, and the kept Manifest object stays
			  // usable.
			  JarFile jarFile = new JarFile(strFile);
			  setJarManifest(jarFile) ;
			  jarFile.close();
		  } catch (IOException e) {
			  // Logged and rethrown so the String constructor fails rather than leaving an empty
			  // object.
			  LogPrint.setLogPrint("[JarManifest取得エラー]file= " + strFile + ":err = " + e, "E");
				throw(e) ;
		  }
	  }

	  public void setJarManifest(JarFile jarFile) throws IOException {
		  // A jar without a manifest gives null, for which getManifestData returns "".
		  this.jarManifest = jarFile.getManifest() ;
	  }
	  
	  public Properties getManifestProperties(){
	    return propManifest ;
	  }

	  /**
	   * Class自身の属するjarから、マニフェスト取得
	   */
	  public Properties getManifestProperties(Class content) {
		Properties props = null ;
	    JarFile jar = getParentJarFile(content);
	    
	    if (jar != null) {
	      props = getJarManifest(jar);
	      try { jar.close(); } catch (IOException e) { e.printStackTrace(); }
	    }
	    return props;  
	  }

	  /**
	   * マニフェスト情報からプロパティ取得
	   */

	  public Properties getManifestProperties(Manifest manifest) {
		Properties props = new Properties();

		Attributes attr = manifest.getMainAttributes() ;
		for (Iterator it = attr.keySet().iterator(); it.hasNext();) {
		    Object key = it.next();
		    // Keys are the attribute names' text and values their string form.
		    props.put(key.toString(), attr.get(key).toString()) ;
		}

		return props;

	  }


	  public Properties getJarManifest(JarFile jarFile) {
	    Properties props = null ;
	    try {
	      Manifest mf = jarFile.getManifest();
	      // null when the jar has no manifest.
	      if(mf != null) props = getManifestProperties(mf) ;
	    } catch(IOException e) {
	      e.printStackTrace();
	    }
	    return props;
	  }

		  
	  private JarFile getParentJarFile(Class content) {
	    // The simple class file name, e.g. "a.b.Clock" gives "Clock.class", resolved relative to
	    // the class's own package.
	    String className = content.getName().substring(content.getName().lastIndexOf('.') + 1) + ".class";
	    String jarPath = content.getResource(className).toString();
	    // A class loaded from a directory yields a "file:" URL and so no jar.
	    if (!jarPath.startsWith("jar:file:")) {
	      return null;
	    }
	    // This drops "jar:file:" and the entry part, keeping the leading slash:
	    // "jar:file:/home/u/app.jar!/x/Y.class" becomes "/home/u/app.jar".
	    jarPath = jarPath.substring(9, jarPath.lastIndexOf('!'));
		try {
			// Decodes escapes such as "%20" in the path back to characters.
			jarPath = URLDecoder.decode(jarPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//ignore and go ahead
		}
		// A backslash must be escaped in a replaceAll replacement, so "\\\\" inserts one; e.g.
		// "/C:/app/x.jar" becomes "\C:\app\x.jar".
		if (System.getProperty("file.separator").equals("\\")) {
			jarPath = jarPath.replaceAll("/", "\\\\");
		}else{
			jarPath = jarPath.replaceAll("/", System.getProperty("file.separator"));
		}

	    JarFile jar = null;
	    try {
	      // A jar that cannot be opened gives null without a message.
	      jar = new JarFile(jarPath);
	    } catch (IOException e) {}

	    return jar;
	  }

	  /**
	   * 指定のjarマニフェストデータより、指定キーの取得
	   * @param strTarget
	   * @return
	   */
	  public String getManifestData(String strTarget) {
		  return getManifestData(this.jarManifest, strTarget) ;
	  }
	  
	  /**
	   * 指定のIOStreamマニフェストデータより、指定キーの取得
	   * @param strTarget
	   * @return
	   */
	  public String getManifestData(Manifest manifest, String strTarget) {
		  // Every main attribute is scanned and compared case-sensitively by name text; the last
		  // match wins, an absent key gives "", and an exception is logged and also gives "".
		  String strReturn = "" ;
		  if(manifest != null){
			  try {
				  //MANIFEST.MFからのデータ読み込み
				  Attributes mainAttributes = manifest.getMainAttributes() ;
				  Set<?> set = mainAttributes.keySet();
				  for (Iterator<?> it = set.iterator(); it.hasNext();) {
				      Attributes.Name name = (Attributes.Name) it.next();
				      String value = mainAttributes.getValue(name);
 
				      if(name.toString().equals(strTarget)){ //この処理で対象のデータの取得
				    	  strReturn = value ;
				      }//end if
				  }
				  return strReturn ;
			  } catch (Exception e) {
				  LogPrint.setLogPrint(e.toString(), "E") ;
			  } //end of try
		  }//end of if
		  return strReturn ;
	  }
	  
}
