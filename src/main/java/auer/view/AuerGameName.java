package auer.view;

/** 	
 * 設定 app name 
 * 	*.jar *.jad name
 * 	
 * */
public class AuerGameName {
	
	/**
	 * The value includes the file extension; keep it in step with the bundled .jad file name.
	 */
	public static final String APP_NAME =
		"Live_in_Love_240_320.jad";
}
