/*
 * Static network helpers built on Android's ConnectivityManager and Apache HttpClient.
 * executeRequest runs a caller-built request on a fresh DefaultHttpClient with one timeout for
 * connecting and reading, adds a carrier proxy on some mobile connections, and picks the target
 * host from the URI. isNetworkAvailable and isWifiConnected only inspect connectivity state and
 * send nothing.
 */
package com.lanrovan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanrovan.FrameManager;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParamBean;
import org.apache.http.params.HttpParams;

/**
 * 封装大部分网络操作，如果网络操作内容不多，尽量放在这里，以便统一处理
 * 
 * 
 */
public abstract class NetworkUtil
{
	/**
	 * 执行指定的HTTP请求，并获得响应内容。
	 * <p>
	 * 调用者需要自己封装请求对象HttpRequestBase。
	 * 
	 * @param uri
	 *            服务器URI
	 * @param request
	 *            HTTP请求对象
	 * @param timeout
	 *            连接及读取超时
	 * @return 响应内容
	 */
	public static HttpResponse executeRequest(URI uri, HttpUriRequest request,
			int timeout) throws IOException
	{
		// A new client per call, so no connection or parameter state is shared between requests.
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();

		HttpConnectionParamBean paramBean = new HttpConnectionParamBean(params);
		// The same timeout, in milliseconds, bounds both establishing the connection and waiting
		// for data.
		paramBean.setSoTimeout(timeout);
		paramBean.setConnectionTimeout(timeout);

		if (params != null)
		{
			ConnectivityManager connectManager = (ConnectivityManager) FrameManager.getInstance()
					.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = connectManager.getActiveNetworkInfo();

			//如果是使用wifi网，则不设置代理
			if (info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI)
			{
				// Without a preferred APN, the request goes out with no proxy.
				ApnInfo apn = ApnInfo.getPreferredApn();

				if (apn != null)
				{
					String apnName = apn.apn;

					// SIM 卡运营商；
					TelephonyManager telManager = (TelephonyManager) FrameManager.getInstance()
						.getContext().getSystemService(Context.TELEPHONY_SERVICE);

					String simOperator = telManager.getSimOperator();
					String operator = null;

					// getSimOperator gives the three-digit country code followed by the network
					// code, so characters 3 and 4 are the network code; a shorter or null value
					// leaves the carrier Unknown.
					if (simOperator != null && simOperator.length() >= 5)
					{
						operator = simOperator.substring(3, 5);
					}

					OperatorType operatorType = OperatorType.Unknown;

					if (operator != null)
					{
						if (new String("00").equals(operator) || new String("02").equals(operator))
						{
							// 中国移动
							operatorType = OperatorType.China_Mobile;
						}
						else if (new String("01").equals(operator))
						{
							// 中国联通
							operatorType = OperatorType.China_Unicom;
						}
						else if (new String("03").equals(operator)
								|| new String("05").equals(operator))
						{
							// 中国电信
							operatorType = OperatorType.China_Telecom;
						}
					}

					// Only a China Unicom SIM whose APN name starts with uniwap or cmwap gets the
					// fixed proxy on port 80; the other carriers are detected but get no proxy
					// here.
					if (operatorType == OperatorType.China_Unicom
							&& (apnName.startsWith("uniwap") || apnName.startsWith("cmwap")))
					{
						// 联通
						HttpHost host = new HttpHost("10.0.0.172", 80);
						params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
					}
				}
			}
		}

		HttpHost host;

		if (uri != null)
		{
			String protocol = uri.getScheme();

			// An https URI targets port 443 with the https scheme; any other scheme, or none,
			// targets FrameManager.serverPort with the default scheme, and the URI's own port is
			// not used in either case.
			if (protocol != null && uri.getScheme().equals("https"))
			{
				host = new HttpHost(uri.getHost(), 443, protocol);
			}
			else
			{
				host = new HttpHost(uri.getHost(), (int) FrameManager.serverPort);
			}
		}
		else
		{
			host = null;
		}

		return httpclient.execute(host, request);
	}

	/**
	 * True only when an active network exists and is both available and connected; a missing
	 * ConnectivityManager counts as no network.
	 */
	public static boolean isNetworkAvailable(){
	
		ConnectivityManager conMgr = (ConnectivityManager) FrameManager.getInstance()
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr == null)
		{
			return false;
		}	
		 NetworkInfo netInfo = conMgr.getActiveNetworkInfo();		
		if (netInfo != null	&& netInfo.isAvailable()&& netInfo.isConnected()) {           
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Scans every network, not just the active one, and returns true at the first connected WiFi
	 * network.
	 */
	public static boolean isWifiConnected(){
		ConnectivityManager conMgr = (ConnectivityManager) FrameManager.getInstance()
		.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();	
		if (netInfo != null	&& netInfo.length>0){
			for (NetworkInfo info : netInfo){
				 if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI){           
			           return true;
			        }
			}
		}
		return false;
	}
}
