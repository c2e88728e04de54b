/*
 * Sends one crash report as a URL-encoded UTF-8 form POST over HTTPS and reports whether the
 * server answered with status 200. submitReport builds a client with three-second connect and read
 * timeouts. It adds a fixed token and the five caller values as form fields, executes the request,
 * and shuts the connection manager down before returning. The call blocks until a response arrives
 * or a timeout ends it. An encoding, protocol or I/O failure is printed and yields false.
 */
package com.zalletia.remotedebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class BugReporter {

	public static boolean submitReport(String apkName, String versionCode, String mainPackage, String deviceInfo, String stackTrace){
		boolean ret = false;
		//Get HttpParams object
		  BasicHttpParams httpParameters = new BasicHttpParams();
		  // Set the timeout in milliseconds until a connection is established.
		  // The default value is zero, that means the timeout is not used.
		  int timeoutConnection = 3000;
		  HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		  // Set the default socket timeout (SO_TIMEOUT)
		  // in milliseconds which is the timeout for waiting for data.
		  int timeoutSocket=3000;
		  HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		  HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		  //DefaultHttpClient Object 
		  DefaultHttpClient httpClient = new DefaultHttpClient();
		  //Attach parameters to client 
		  httpClient.setParams(httpParameters);
		  HttpPost httpPost = new HttpPost("https://bugreport.example/app/bugreport/interface.php");
		  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	      // The token goes first, followed by the five report fields under the keys the form
	      // carries.
	      nameValuePairs.add(new BasicNameValuePair("security_token", "YOUR_SECURITY_TOKEN"));
	      nameValuePairs.add(new BasicNameValuePair("apk_name", apkName));
	      nameValuePairs.add(new BasicNameValuePair("version_code", versionCode));
	      nameValuePairs.add(new BasicNameValuePair("main_package", mainPackage));
	      nameValuePairs.add(new BasicNameValuePair("device_msg", deviceInfo));
	      nameValuePairs.add(new BasicNameValuePair("stack_trace", stackTrace));
	      try {
	    	  // UTF-8 keeps non-ASCII text in stack traces and device messages intact; this
	    	  // constructor is where UnsupportedEncodingException can arise.
	    	  httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	    	  HttpResponse response = httpClient.execute(httpPost);
	    	  // Only a non-null response whose status line is exactly 200 counts as success; any
	    	  // other code, including other 2xx codes and redirects, leaves ret false.
	    	  if (response != null){
					//检查返回值是否正确
					StatusLine statusLine = response.getStatusLine();
					if(statusLine != null && statusLine.getStatusCode() == 200){
						ret = true;
					}
	    	  }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after success and after each caught failure, so the client's connections are
		// released either way.
		httpClient.getConnectionManager().shutdown();
	return ret;
	}
}
