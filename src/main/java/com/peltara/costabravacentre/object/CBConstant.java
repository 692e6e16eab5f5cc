package com.peltara.costabravacentre.object;

/**
 * Customs constantes
 */
public class CBConstant {
	//FONTS
	public static String fontCostaBrava = "fonts/HelveticaNeueLTPro-Lt.otf";
	public static String fontCostaBravaBold = "fonts/HelveticaNeueLTPro-Bd.otf";
	public static String fontCostaBravaTitle = "fonts/HelveticaNeueLTPro-LtCn.otf";
	public static String fontCostaBravaTitleBold = "fonts/HelveticaNeueLTPro-BdCn.otf";
	
	//NETWORK
	public static final int TIMEOUT_CONNECTION = 5000;
	public static final int TIMEOUT_SOCKET = 3000;
	
	//QUERIES
	public static String qSERVER = "http://www.guide-service.example/ws";
	
	//PUSH
	/**
	 * Project number of the push account that sends the app's messages.
	 */
	public static String SENDER_ID = "1234567890";
	/**
	 * Kept as a String, ready to be put into a query.
	 */
	public static final String NUM_RESULTS = "10";
	/**
	 * Default coordinate pair, in decimal degrees.
	 */
	public static final double DEFAULT_LAT = 41.8734334;
	public static final double DEFAULT_LON = 3.1374654;
	
	//debug
	public static boolean inDebug = false;
}
