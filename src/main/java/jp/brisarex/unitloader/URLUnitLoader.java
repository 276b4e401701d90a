/*
 * Class loader for plug-in jars whose parent is this class's loader, so plug-in classes see the
 * program's classes. setURL lets more jars join a loader.
 */
package jp.brisarex.unitloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Jarユニット用のクラスローダーです。<BR>
 * 親はプログラム自身のクラスローダーで、同じJp-Unit-GroupのJarは一つのローダーを共有します。
 */
public class URLUnitLoader extends URLClassLoader {

	public URLUnitLoader(URL[] urls) {
		super(urls, URLUnitLoader.class.getClassLoader());
	}

	/**
	 * クラスパスを追加します。
	 * @param url 追加するJarファイルのURL
	 */
	public void setURL(URL url) {
		addURL(url);
	}
}
