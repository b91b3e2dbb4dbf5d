/*
 * Sends the given name/value pairs as a form-encoded POST to one of two fixed endpoints and
 * returns the raw response entity. The request runs only when
 * NorteFenConstants.checkInternetConnection reports a connection. Otherwise, and after any
 * exception, the result is null, so callers must check for null before reading it.
 */
package com.nortefen;

import android.content.Context;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class PushBannerPost {
	
	protected static HttpEntity postDataForNotification(List<NameValuePair> values, Context ctx, boolean banner)
	{
		Log.iTest("NorteFenHttpPostData Post Data Notification");
		// Logs every parameter, including the hashed device id that getValues supplies.
		for(int i=0;i<values.size();i++)
		{
			Log.i("Parameters "+ values.get(i));
		}
		HttpEntity resEntity= null;
		if(NorteFenConstants.checkInternetConnection(ctx))
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 7000 ms, so a stalled server fails each phase
			// after about seven seconds.
			int timeoutConnection=7000;
			httpParameters.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
			int timeoutSocket=7000;
			httpParameters.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			try 
			{
				HttpPost httppost;
				// true selects the banner endpoint, false the notification endpoint.
				if(banner)
				{
					httppost = new HttpPost("https://banner-cdn.example/anticb.php");
				}
				else
				{
					httppost = new HttpPost("https://notify-cdn.example/anticn.php");	
				}
				httppost.setEntity(new UrlEncodedFormEntity(values));
				HttpResponse httpResponse = httpclient.execute(httppost);
				Log.i("NorteFenHttpPostData HTTP request url "+httppost.getURI());
				// The entity is returned unread, and the caller is responsible for consuming its
				// content.
				resEntity = httpResponse.getEntity();
			} 
			catch (SocketTimeoutException t)
			{
				Log.e("NorteFenHttpPostData SocketTimeoutException Thrown "+ t);
			}
			catch (ClientProtocolException e) 
			{
				Log.e("NorteFenHttpPostData ClientProtocolException Thrown "+ e);
			}
			catch (MalformedURLException e) 
			{
				Log.e("NorteFenHttpPostData MalformedURLException Thrown "+ e);
			}
			catch (IOException e) 
			{
				Log.e("NorteFenHttpPostData IOException Thrown "+ e);
			}
			catch (Exception e) 
			{
				Log.e("NorteFenHttpPostData NorteFenAd SDK"+ e);
			}

		}
		return resEntity;
	}
}
