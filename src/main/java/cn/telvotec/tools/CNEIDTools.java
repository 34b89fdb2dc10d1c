/*
 * Holds the toolkit's version string and returns it through one static getter.
 */
package cn.telvotec.tools;

/**
 * CNEIDTools, 国家电子身份认证通用工具包
 *
 */
public class CNEIDTools {
	private final static String VERSION_INFO = "1.1.0beta";
	
	/**
	 * 获取软件版本号
	 * @return
	 */
	public static String getVersionInfo(){
		return VERSION_INFO;
	}
}
