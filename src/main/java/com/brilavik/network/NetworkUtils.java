/*
 * Reports app start and end, notification opt-in, and push-message clicks or reads to a fixed
 * stats endpoint. Each public request method builds a query string from short parameter keys and
 * device details from Utils. It appends that to BASE_URL plus a script name and passes the result
 * to the one HttpAsyncAgent built in the constructor. The agent is given no form map, so each
 * request goes out as a POST with an empty body and all its data in the URL. Each script has its
 * own request code, which comes back with the result.
 */
package com.brilavik.network;

import com.brilavik.common.MZConstants;
import com.brilavik.common.Utils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NetworkUtils {
	/**
	 * HttpAsyncTaskProvider uses this code for an unknown host; it is public so listeners can
	 * compare against it.
	 */
	public static final int ERROR_NETWORK_DISCONNECT = -3;
	
	private HttpAsyncAgent httpAgent = null;

	private final String BASE_URL = "https://stats.example/timemachine/";
	/**
	 * These request codes are returned in listener callbacks to show which script answered.
	 */
	private final int REQUEST_EXEC = 1;
	private final int REQUEST_NOTI = 2;
	private final int REQUEST_PNS = 3;

	private final String CMD_EXEC = "log_exec.php";
	private final String CMD_PNS = "pns.php";
	private final String CMD_NOTI = "noti.php";
	
	private final String P_MARKET = "p";
	private final String P_DEVICEID = "d";
	private final String P_A = "a";
	private final String P_TOKEN = "dt";
	private final String P_STARTEND = "t";
	private final String P_FIRSTSTART = "e";
	private final String P_COUNTRY = "n";
	private final String P_VERSION = "v";
	private final String P_MODEL = "m";
	private final String P_MANUFACTURER = "i";
	private final String P_OPERATOR = "c";
	private final String P_STATUS = "status";
	
	public interface OnNetworkListener	{
		public void onSuccess(int code, String msg, JSONObject data );
		public void onFailed(int code, String msg);
	}
	
	/**
	 * Field initializers run before the constructor body, so this is non-null when passed to
	 * HttpAsyncAgent.
	 */
	public HttpAsyncAgent.OnHttpAsyncListener onHttpAsyncListener = new HttpAsyncAgent.OnHttpAsyncListener() {
		
		@Override
		public void onSuccess(int requestCode, int code, String msg, JSONObject data) {
		}
		
		@Override
		public void onFailed(int requestCode, int resultCode, String error) {
		}
	};
	
	public NetworkUtils( )	{
		httpAgent = new HttpAsyncAgent( onHttpAsyncListener );
	}

	/**
	 * The three wrappers set the t and e flags: first start sends ("1","1"), a normal start
	 * ("1","0"), and an end ("0","0").
	 */
	public void requestAppFirstStart() throws Exception	{
		requestAppExec( "1" , "1" );
	}
	public void requestAppStart() throws Exception	{
		requestAppExec( "1" , "0" );
	}
	public void requestAppEnd() throws Exception	{
		requestAppExec( "0" , "0" );
	}

	private void requestAppExec( String startEnd, String firstStart ) throws Exception	{
		int requestCode = REQUEST_EXEC;
		String cmd = CMD_EXEC;
		// The market value goes in unencoded because getStringMarket returns only fixed lowercase
		// words. Every other value is encoded with the one-argument URLEncoder.encode, which uses
		// the platform default charset. Example: a model "SM G9" becomes "&m=SM+G9".
		String strRequest = getQuestionmarkWithParam( P_MARKET, getStringMarket() ) +
				getAmpersandWithParamURLEncoding( P_DEVICEID, Utils.getDeviceid() ) +
				getAmpersandWithParamURLEncoding( P_A, "f" ) +
				getAmpersandWithParamURLEncoding( P_TOKEN, Utils.getToken() ) +
				getAmpersandWithParamURLEncoding( P_STARTEND, startEnd ) +
				getAmpersandWithParamURLEncoding( P_FIRSTSTART, firstStart ) +
				getAmpersandWithParamURLEncoding( P_COUNTRY, Utils.getCountry() ) +
				getAmpersandWithParamURLEncoding( P_VERSION, Utils.getPackageVersion() ) +
				getAmpersandWithParamURLEncoding( P_MODEL, Utils.getModel() ) +
				getAmpersandWithParamURLEncoding( P_MANUFACTURER, Utils.getManufacturer() ) +
				getAmpersandWithParamURLEncoding( P_OPERATOR, Utils.getOperator() ) ;
		httpAgent.HttpConnect( requestCode, BASE_URL + cmd + strRequest );
	}

	public void requestNotificationStatus( boolean on ) throws Exception	{
		int requestCode = REQUEST_NOTI;
		String cmd = CMD_NOTI;
		// Here the device id is the first parameter, unencoded, under the literal key "deviceid"
		// rather than P_DEVICEID.
		String strRequest = getQuestionmarkWithParam( "deviceid", Utils.getDeviceid() ) +
				getAmpersandWithParamURLEncoding( P_STATUS, on ? "1" : "0" ) ;
		httpAgent.HttpConnect( requestCode, BASE_URL + cmd + strRequest );
	}
	
	public void requestPnsClick( String pns_id ) throws Exception		{
		requestPnsStat( pns_id, "c" );
	}
	public void requestPnsRead( String pns_id ) throws Exception		{
		requestPnsStat( pns_id, "r" );
	}
	
	private void requestPnsStat( String pns_id, String stat ) throws Exception	{
		int requestCode = REQUEST_PNS;
		String cmd = CMD_PNS;
		// pns_id goes in unencoded; t is "c" for a click or "r" for a read, and o is always "a".
		String strRequest = getQuestionmarkWithParam( "i", pns_id ) +
				getAmpersandWithParamURLEncoding( "t", stat ) +
				getAmpersandWithParamURLEncoding( "o", "a" );
		httpAgent.HttpConnect( requestCode, BASE_URL + cmd + strRequest );
	}
	
	
	/**
	 * Maps the configured store constant to a market label; STORE_GOOGLE yields "android", while
	 * any unmatched store yields "google".
	 */
	private String getStringMarket() {
		String market = null;
		switch(MZConstants.store) {
		case MZConstants.STORE_TSTORE : market = "tstore"; break;
		case MZConstants.STORE_OLLEH : market = "olleh"; break;
		case MZConstants.STORE_NAVER : market = "naver"; break;
		case MZConstants.STORE_UPLUS : market = "uplus"; break;
		case MZConstants.STORE_GOOGLE : market = "android"; break;
		default : market = "google"; break;
		}
		return market;
	}

	/**
	 * The "?" helpers start a query string and the "&" helpers append to it; each pair comes with
	 * an encoding and a raw variant.
	 */
	private String getQuestionmarkWithParamURLEncoding( String param, String value ) {
		return "?" + param + "=" + URLEncoder.encode( value );
	}
	private String getQuestionmarkWithParam( String param, String value ) {
		return "?" + param + "=" + value;
	}
	private String getAmpersandWithParamURLEncoding( String param, String value ) {
		return "&" + param + "=" + URLEncoder.encode( value );
	}
	private String getAmpersandWithParam( String param, String value ) {
		return "&" + param + "=" + value;
	}
}
