/*
 * Sends the ad request: posts the parameters as a URL-encoded form to the ad endpoint and returns
 * the response entity. It returns null when there is no connection or the request throws.
 */
package com.nortefen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class NorteFenHttpPostData {

	@SuppressWarnings("deprecation")
	protected static HttpEntity postDataForNotification(List<NameValuePair> params, Context context) {
		Log.iTest("NorteFenHttpPostData Post Data Notification");
		for(int i=0;i<params.size();i++){
			Log.i("Parameters "+params.get(i));
		}
		HttpEntity entity = null;
		SharedPreferences mydataprefs;
		// With no connectivity no request is made, and the method returns null.
		if(NorteFenConstants.checkInternetConnection(context)){
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting and each socket read may each wait up to 7000 ms before a timeout
			// exception ends the request.
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			int timeoutSocket = 7000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
		    HttpResponse httpResponse;
		    HttpPost httpPost;
		    try
			{
		    	
		    	mydataprefs = context.getSharedPreferences(NorteFenConstants.FiverrAdDeviceDataPref,Context.MODE_PRIVATE);
		    	
		    	System.out.println("hello "+ mydataprefs.getBoolean(NorteFenConstants.KEY_DEBUGMODE, false));
		    	Log.i("debugMode "+mydataprefs.getBoolean(NorteFenConstants.KEY_DEBUGMODE, false));
		    	android.util.Log.e("debugging",""+mydataprefs.getBoolean(NorteFenConstants.KEY_DEBUGMODE, false));
		    	if (!mydataprefs.getBoolean(NorteFenConstants.KEY_DEBUGMODE, false))
		    			httpPost = new HttpPost("https://adserver.example/anti.php");
		    		else
		    			httpPost = new HttpPost("https://adserver.example/anti.php");
		    	
		    	// UrlEncodedFormEntity without a charset argument encodes values as ISO-8859-1.
		    	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
		    	httpPost.setEntity(ent);
		    	httpResponse = httpclient.execute(httpPost);
		    	Log.i("NorteFenHttpPostData HTTP request url "+httpPost.getURI());
		    	// The entity is returned whatever the HTTP status code, so error bodies also reach
		    	// the caller's decrypt step.
		    	entity = httpResponse.getEntity();
			}
		    catch (SocketTimeoutException e) {
		    	Log.e("NorteFenHttpPostData SocketTimeoutException Thrown "+e);
		    }
		    catch (ClientProtocolException e) {
		    	Log.e("NorteFenHttpPostData ClientProtocolException Thrown "+e);
	    	}
		    catch(MalformedURLException e){
		    	Log.e("NorteFenHttpPostData MalformedURLException Thrown "+e);
		    }
		    catch (IOException e) {
		    	Log.e("NorteFenHttpPostData IOException Thrown "+e);
			}
		    catch (Exception e) {
    	    	Log.e("NorteFenHttpPostData NorteFenAd SDK"+e);
    	    }
		}	
		return entity;	
	}

}
