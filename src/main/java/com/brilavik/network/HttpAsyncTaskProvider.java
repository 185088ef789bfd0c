/*
 * Runs one form-encoded POST on a background thread and passes the outcome to an
 * OnHttpAsyncListener on the main thread. doInBackground encodes mapParams as the body and
 * connects to targetURL. It packs the status code and either the body text or an error string into
 * a ResultItem. onPostExecute then sends HTTP 200 to onSuccess and everything else to onFailed.
 * The timeout setters must run before execute, because the background pass reads those fields when
 * it opens the connection. The connection is kept in a field so onCancelled can disconnect it
 * mid-request.
 */
package com.brilavik.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTaskProvider extends AsyncTask<URL, String, HttpAsyncTaskProvider.ResultItem> {
		private URL targetURL = null;
		private HttpAsyncAgent.OnHttpAsyncListener onHttpAsyncListener = null;
		private Map<String, String> mapParams = null;
		/**
		 * Both timeouts are in milliseconds (15 s each); HttpURLConnection treats 0 as no timeout.
		 */
		private int mConnectionTimeout = 15000;
		private int mReadTimeout = 15000;
		private boolean createLoadingDlg = false;
		private InputStream mis = null;
		private InputStreamReader misr = null;
		private OutputStreamWriter mwr = null;
		/**
		 * Written on the background thread and read by onCancelled on the main thread so a cancel
		 * can abort a blocked request.
		 */
		private HttpURLConnection http = null;
		/**
		 * Passed back unchanged in every listener callback.
		 */
		private int requestCode = 0;

		public void setMapParam( Map<String, String> mapParams)	{
			this.mapParams = mapParams;
		}
		
		public void setCreateLoadingDlg( boolean show )	{
			createLoadingDlg = show;
		}
		
		public void setTimeoutChange(int connectionTimeout, int readTimeout)	{
			mConnectionTimeout = connectionTimeout;
			mReadTimeout = readTimeout;
		}

		public HttpAsyncTaskProvider( int requestCode, URL targetURL, HttpAsyncAgent.OnHttpAsyncListener onHttpAsyncListener) {
			super();
			this.requestCode = requestCode;
			this.targetURL = targetURL;
			this.onHttpAsyncListener = onHttpAsyncListener;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// http stays null until doInBackground opens the connection, so cancelling earlier
			// does nothing here.
			if( http != null )	{
				try {
					http.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
 		}
		
		/**
		 * Joins entries as key=value pairs separated by "&", URL-encoding only the values as
		 * UTF-8; keys go in as they are. Pair order follows map iteration, which a HashMap does
		 * not fix. Example: {q: "a b"} gives "q=a+b". A null or empty map gives "".
		 */
		public static String encodeUrl(Map<String, String> parameters) {
			if (parameters == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (first) first = false;
				else sb.append("&");
				try {
					// A null value is sent empty, so the key and its separator still match.
					sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "utf-8"));
				} catch( Exception e )		{
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
		
		@Override
		protected HttpAsyncTaskProvider.ResultItem doInBackground( URL... urls) {
			StringBuilder	retValue = new StringBuilder();
			String	current;
			String params = encodeUrl(mapParams);
			
			ResultItem	result = new ResultItem();
			
			try {
				// Builds a new URL object from targetURL's text before opening the connection.
				URL url = new URL( targetURL.toString() );
				http = (HttpURLConnection) url.openConnection();
				http.setConnectTimeout( mConnectionTimeout );
				http.setReadTimeout( mReadTimeout );

				// With doOutput on and no method set, HttpURLConnection sends a POST.
				http.setDoOutput(true);

                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Asks the server to close the socket after the response instead of keeping it
                // alive.
                http.setRequestProperty("connection", "close");
                mwr = new OutputStreamWriter(http.getOutputStream());
                // The body is written even when empty, so the request is always a POST with a body
                // stream.
                mwr.write(params);
                mwr.flush();
                
                
                // Sends the request and blocks until the status line arrives; the read timeout
                // applies here.
                int resultCode = http.getResponseCode();
                result.resultCode = resultCode;
			
				// Only 200 counts as success; other 2xx codes such as 201 fall to the error branch
				// and are passed to onFailed.
				if(resultCode == HttpURLConnection.HTTP_OK) {
					mis = http.getInputStream();
					misr = new InputStreamReader(mis);
					BufferedReader br = new BufferedReader( misr );
					
					while( (current = br.readLine()) != null)
					{
						// Each line gets "\n" appended, so "\r\n" endings become "\n" and the text
						// always ends with a newline.
						retValue.append( current + "\n" );
					}
					br.close();
				    
					result.result = retValue.toString();
				}
				else	{
					// The body is replaced with fixed text, but resultCode still holds the real
					// status for onFailed.
					result.result = "HTTP Error";
				}				
			} catch (UnknownHostException e)	{
				e.printStackTrace();
				// A DNS failure maps to -3, kept apart from the -1 used for timeouts and other I/O
				// errors.
				result.resultCode = NetworkUtils.ERROR_NETWORK_DISCONNECT;
				result.result = e.toString();
			} catch (Exception e)	{
				e.printStackTrace();
				result.resultCode = -1;
				result.result = e.toString();
			}	finally		{
				// Closes the writer, reader and stream, then disconnects; a throw from one close
				// skips the later ones.
				try {
					if( mwr != null )	mwr.close();
					if( misr != null )	misr.close();
					if( mis != null )	mis.close();
					if( http != null )	http.disconnect();
				} catch( Exception e )	{
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultItem result) {
			int resultCode = result.resultCode;

			if( onHttpAsyncListener != null )	{
				// On success data is null and code is 0; the raw body arrives as msg. If the
				// listener's onSuccess throws, the same request is then reported through onFailed
				// with -1.
				if( resultCode == HttpURLConnection.HTTP_OK ) {
					try {
						onHttpAsyncListener.onSuccess(requestCode, 0, result.result, null);
					} catch (Exception e) {
						e.printStackTrace();
						onHttpAsyncListener.onFailed( requestCode, -1, e.toString() );
					}
				}	else	{
					onHttpAsyncListener.onFailed( requestCode, resultCode, result.result );
				}
			}
		}
		
		protected void onPreExecute() {
			super.onPreExecute() ;
		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate( progress ) ;
		}

		private HttpItem getHttpItemFromString( String result ) throws JSONException
		{
			return null;
		}
		
		private class HttpItem	{
			public	int code = -1;
			public	String msg = "";
			public JSONObject data = null;
			
			public HttpItem()	{
				code = -1;
				msg = "";
				data = null;
			}
		}
		
		/**
		 * Carries the outcome from doInBackground to onPostExecute across threads.
		 */
		public class ResultItem
		{
			public	String result;
			public	int resultCode;
		}
}
