/*
 * Fetches LPS settings, banner and joystick data from fixed remote JSP endpoints and posts view
 * and close logs back to them. Each getter builds a form map and calls getSite. getSite runs a
 * ConnectSite worker thread and polls it until it ends or timeOutMs passes. The getter then
 * re-decodes the body as UTF-8 and reads JSON keys into a String or String array. getSite hands
 * the URL, method and map to the worker through instance fields, so one LPS_Info runs one request
 * at a time. The getters block their caller, while the two static log senders post directly
 * without the time-out loop.
 */
package com.fenvinix.lps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LPS_Info {
	/**
	 * Set only by getLPSBanner and getLPSJoystick; callFailed dereferences it, so one of those
	 * must have run on this instance before callFailed is used.
	 */
	Activity activity;
	private static final String Url_getLPSInfo="http://apps.gameserver.example/lps/getLPSInfo.jsp";
	private static final String Url_getLPSBanner="http://apps.gameserver.example/lps/getLPSBanner.jsp";
	private static final String Url_getLPSJoystick="http://apps.gameserver.example/lps/getLPSJoystick.jsp";
	private static final String Url_getLPSCountryID="http://apps.gameserver.example/lps/getLPSCountryID.jsp";
	private static final String Url_getLPSMobileID="http://apps.gameserver.example/lps/getLPSMobileID.jsp";
	private static final String Url_sendLPSPageViewLog="http://apps.gameserver.example/lps/sendLPSPageViewLog.jsp";
	private static final String Url_getLPSUnityVersion="http://apps.gameserver.example/lps/getLPSUnityVersion.jsp";
	private static final String Url_getLPSVersionCode="http://apps.gameserver.example/lps/getLPSVersionCode.jsp";
	/**
	 * Sent as "os_id" by getLPSCountryID, getLPSBanner and getLPSJoystick.
	 */
	private static int os_id=1;
	/**
	 * Appended to the Unity version URL as text, so the query becomes "?istest=false".
	 */
	private static boolean istest=false;
	/**
	 * Upper bound for getSite's polling loop, checked in 500 ms steps, so the real wait is rounded
	 * up to a multiple of 500.
	 */
	private long timeOutMs=0;
	private String url=null;
	private String result=null;
	private int requestMethod=0;
	private HashMap<String, String> hashMap=null;
	/**
	 * Only these two values pass getSite's method check; any other int makes getSite return ""
	 * without a request.
	 */
	public static final int POST = 1,GET = 2;
	
	/**
	 * Each method runs on the UI thread when delivered through callFailed.
	 */
	public interface LPSCallback{
		public void onRequestSuccess(final String[] result);
		public void onRequestFailed(final String message);
	}
	
	/**
	 * Posts the failure to the UI thread through the stored activity, so the callback may touch
	 * views.
	 */
	private void callFailed( final LPSCallback callback, final String message ){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				callback.onRequestFailed(message);
			}
		});
	}
	
	/**
	 * Defaults the request time-out to 30 seconds, which getSite polls as 60 half-second waits.
	 */
	public LPS_Info () {
		timeOutMs=30000;//30 sec = 30000 ms
		System.gc();
	}

	/**
	 * A value of 0 or less skips the polling loop, so any request still running is cut off at
	 * once.
	 */
	public LPS_Info (long timeOutMs) {
		this.timeOutMs=timeOutMs;
		System.gc();
	}
	
	/**
	 * Blocks while it posts the SIM network country code and returns the server's country_id, or
	 * "-1" when the request, JSON or key fails.
	 */
	public String getLPSCountryID(Context ctx_tmp){
		String Country=null;
		String res=null;
		String country_id=null;
		TelephonyManager teleManager=(TelephonyManager)ctx_tmp.getSystemService(Context.TELEPHONY_SERVICE);   
		Country = teleManager.getNetworkCountryIso();
		// Falls back to "tw" when the telephony service reports no network country.
		if(Country==null||Country.equals("")){
			Country="tw";
		}
        try{
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("os_id", os_id+"");
            hashMap.put("Country", Country);
            res=getSite(Url_getLPSCountryID, POST, hashMap);
            // EntityUtils decodes a body that has no declared charset as ISO-8859-1; turning it
            // back into those bytes and reading them as UTF-8 restores multi-byte text. A null
            // body throws here, so the catch leaves res null.
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        if(res!=null){
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	country_id = jsonObj.getString("country_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        // Covers a failed request, bad JSON, a missing key and an empty value alike.
        if(country_id==null||country_id.equals("")){
			country_id="-1";
		}
		return country_id;
	}
	
	/**
	 * Returns open_sec, x_open_sec, x_status, open_times and open_status in that order for the
	 * given lps_id.
	 */
	public String[] getLPSInfo(String lps_id_tmp){
		String res=null;
		String open_sec=null;
		String x_open_sec=null;
		String x_status=null;
		String open_times=null;
		String open_status=null;
		// Slots stay null when the request fails. Keys are read in order, so if "x_status" is
		// missing, open_sec and x_open_sec are set and the last three stay null.
		String[] ret=new String[5];
        try{
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("lps_id", lps_id_tmp);
            res=getSite(Url_getLPSInfo, POST, hashMap);
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        if(res!=null){
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	open_sec = jsonObj.getString("open_sec");
	        	x_open_sec = jsonObj.getString("x_open_sec");
	        	x_status = jsonObj.getString("x_status");
	        	open_times = jsonObj.getString("open_times");
	        	open_status = jsonObj.getString("open_status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        int r=0;
        ret[r++]=open_sec;
        ret[r++]=x_open_sec;
        ret[r++]=x_status;
        ret[r++]=open_times;
        ret[r++]=open_status;
		return ret;
	}
	
	/**
	 * Returns ad_id, joy_id and lps_info_id in that order. Each slot is null when the request
	 * fails or a key before or at it is missing.
	 */
	public String[] getLPSVersionCode(String lps_id_tmp){
		String res=null;
		String ad_id=null;
		String joy_id=null;
		String lps_info_id=null;
		String[] ret=new String[3];
        try{
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("lps_id", lps_id_tmp);
            res=getSite(Url_getLPSVersionCode, POST, hashMap);
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        if(res!=null){
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	ad_id = jsonObj.getString("ad_id");
	        	joy_id = jsonObj.getString("joy_id");
	        	lps_info_id = jsonObj.getString("lps_info_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        int r=0;
        ret[r++]=ad_id;
        ret[r++]=joy_id;
        ret[r++]=lps_info_id;
		return ret;
	}
	
	/**
	 * Makes two blocking requests, one for the country id and one for the banner list. It returns
	 * the raw List JSON, URL, and comma-joined http_url, img_file and ad_id values.
	 */
	public String[] getLPSBanner(Activity activity1,String lps_id_tmp){
		String res=null;
		String lps_banner_list=null;
		String lps_banner_URL=null;
		String lps_banner_HttpUrl=null;
		String lps_banner_ImgUrl=null;
		String lps_banner_Ad_id=null;
		String country_id=null;
		int    screenW     = 0;
		int    screenH     = 0;
		// Runs before the banner request because country_id is one of its form fields; a failure
		// here sends "-1".
		country_id=getLPSCountryID(activity1);
		DisplayMetrics dm = new DisplayMetrics();
		// Keeps the activity for callFailed and reads the current display size in pixels to send
		// as width and height.
		this.activity=activity1;
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
        try{
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("lps_id", lps_id_tmp);
            hashMap.put("country_id", country_id);
            hashMap.put("os_id", os_id+"");
            hashMap.put("width", screenW+"");
            hashMap.put("height", screenH+"");
            res=getSite(Url_getLPSBanner, POST, hashMap);
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        if(res!=null){
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	lps_banner_list = jsonObj.getString("List");
	        	lps_banner_URL = jsonObj.getString("URL");
	        	// Start empty so that an empty List array yields "" rather than null in the last
	        	// three slots.
	        	lps_banner_HttpUrl="";
	        	lps_banner_ImgUrl="";
	        	lps_banner_Ad_id="";
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				if(lps_banner_list!=null){
					JSONArray ListArr = new JSONArray(lps_banner_list);
					// Joins each field across rows in list order. Rows {a,x,1} and {b,y,2} give
					// "a,b", "x,y" and "1,2", so the three strings stay index-aligned.
					for (int i = 0; i < ListArr.length(); i++) {
						JSONObject row = ListArr.getJSONObject(i);
						// The first row sets the value with no leading comma; later rows append
						// ",value".
						if(i==0){
							lps_banner_HttpUrl=row.getString("http_url");
							lps_banner_ImgUrl=row.getString("img_file");
							lps_banner_Ad_id=row.getString("ad_id");
						}else{
							lps_banner_HttpUrl+=","+row.getString("http_url");
							lps_banner_ImgUrl+=","+row.getString("img_file");
							lps_banner_Ad_id+=","+row.getString("ad_id");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        int r=0;
        String[] ret=new String[5];
        ret[r++]=lps_banner_list;
        ret[r++]=lps_banner_URL;
        ret[r++]=lps_banner_HttpUrl;
        ret[r++]=lps_banner_ImgUrl;
        ret[r++]=lps_banner_Ad_id;
		return ret;
	}
	
	/**
	 * Returns size, img_url, a click URL with device parameters added, and sec, in that order. It
	 * makes three blocking requests in sequence: country id, mobile id and joystick data.
	 */
	public String[] getLPSJoystick(Activity activity1,String lps_id_tmp){
		String res=null;
		String joystickSIZE=null;
		String joystickIMG=null;
		String country_id=null;
		String mobile_id=null;
		String member_id="";
		String lps_id=lps_id_tmp;
		String joystickURL=null;
		String joystickSEC=null;
		// country_id and mobile_id go only into the click URL, not into the joystick form post.
		country_id=getLPSCountryID(activity1);
		mobile_id=getLPSMobileID(activity1);
		// The device's ANDROID_ID stands in as member_id in the click URL.
		member_id=android.provider.Settings.Secure.getString(activity1.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		int    screenW     = 0;
		int    screenH     = 0;
		DisplayMetrics dm = new DisplayMetrics();
		this.activity=activity1;
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
		
		
        try{
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("lps_id", lps_id_tmp);
            hashMap.put("os_id", os_id+"");
            hashMap.put("width", screenW+"");
            hashMap.put("height", screenH+"");
            res=getSite(Url_getLPSJoystick, POST, hashMap);
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        if(res!=null){
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	joystickSIZE = jsonObj.getString("size");
	        	joystickIMG = jsonObj.getString("img_url");
	        	// Appends the query to the server's http_url as given. For http_url "h" and lps_id
	        	// "7", the URL starts "h?lps_id=7&member_id=" followed by the device id. A missing
	        	// "http_url" key leaves this slot and "sec" null.
	        	joystickURL = jsonObj.getString("http_url")+"?lps_id="+lps_id+"&member_id="+member_id+"&country_id="+country_id+"&ua="+mobile_id+"&width="+screenW+"&height="+screenH;
	        	joystickSEC = jsonObj.getString("sec");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        int r=0;
        String[] ret=new String[4];
        ret[r++]=joystickSIZE;
        ret[r++]=joystickIMG;
        ret[r++]=joystickURL;
        ret[r++]=joystickSEC;
		return ret;
	}
	
	/**
	 * Posts the space-free user agent string and returns the server's mobile_id, or "-1" on any
	 * failure.
	 */
	public String getLPSMobileID(Context ctx_tmp){
		String res=null;
		String mobile_id="-1";
		String UserAgent=null;
		UserAgent = getUserAgent(ctx_tmp);
        try{
            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("ua", UserAgent);
            res=getSite(Url_getLPSMobileID, POST, hashMap);
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        // A body of "" or "-1" is taken as no match and skips JSON parsing, keeping the "-1"
        // default.
        if((res!=null)&&(!res.equals(""))&&(!res.equals("-1")))
        {
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	mobile_id = jsonObj.getString("mobile_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		return mobile_id;
	}
	
	/**
	 * Builds the string sent as "ua" from build fields and the WebView user agent, with every
	 * space removed.
	 */
	public String getUserAgent(Context ctx_tmp){
		String UserAgent="";
		String MANUFACTURER = android.os.Build.MANUFACTURER;
		String BOARD = android.os.Build.BOARD;
		String BRAND = android.os.Build.BRAND;
		String MODEL = android.os.Build.MODEL;
		String PRODUCT = android.os.Build.PRODUCT;
		String WebUserAgentString = new android.webkit.WebView(ctx_tmp).getSettings().getUserAgentString();
		// The five build fields are joined with no separator before the WebView string.
		UserAgent=MANUFACTURER+BOARD+BRAND+MODEL+PRODUCT+WebUserAgentString;
		if((UserAgent==null)||(UserAgent.equals(""))||(UserAgent.length()<=0))
			UserAgent="-1";
		else
		{
			// replaceAll takes a regex, but a single space has no special meaning, so every space
			// is dropped.
			if(UserAgent.indexOf(" ")>-1)
				UserAgent=UserAgent.replaceAll(" ", "");
		}
		return UserAgent;
	}

	/**
	 * Returns the server's "version" value, or "-1" when the request, JSON or key fails.
	 */
	public String getLPSUnityVersion(){
		String res=null;
		String version=null;
        try{
        	// The query string carries istest, so getSite gets a null map and sends the POST with
        	// no form body.
        	String Url=Url_getLPSUnityVersion+"?istest="+istest;
            res=getSite(Url, POST, null);
            res=new String(res.getBytes("ISO-8859-1"), "utf-8");
        }catch(Exception ex){
	    	ex.printStackTrace();
        }
        if(res!=null){
	        try {
	        	JSONObject jsonObj = new JSONObject(res);
	        	version = jsonObj.getString("version");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        if(version==null||version.equals("")){
			version="-1";
		}
		return version;
	}
	
	/**
	 * getSite可以使用指定請求方式呼叫遠端網頁。
	 * e.g: hashMap.put("fname", fname);
	 * @param url_Tmp String
	 * @param method_Tmp static final int POST & GET
	 * @param hashMap_Tmp HashMap<String,String>
	 * @return String
	 */
	public String getSite(String url_Tmp,int method_Tmp,HashMap<String,String> hashMap_Tmp){
		// Returns "" for an empty URL or unknown method before any thread is started.
		if(url_Tmp==null||url_Tmp.equals(""))
			return "";
		if(!(method_Tmp == POST || method_Tmp == GET))
			return "";
		// These must be set before ConnectSite is built, because its field initializers copy them
		// at construction.
		url=url_Tmp;
		requestMethod=method_Tmp;
		hashMap=hashMap_Tmp;
		result=null;
		try {
			// The worker thread lets this method stop waiting after timeOutMs even if the HTTP
			// call is still blocked.
			ConnectSite site = new ConnectSite();
			Thread t = new Thread(site);
			t.start();
			long waited = 0;
			// Stops early when the worker has ended. Otherwise it sleeps in 500 ms steps until
			// waited reaches timeOutMs.
			while (waited < timeOutMs) {
				if (t.isAlive() == false)
					break;
				Thread.sleep(500);
				waited = waited + 500;
			}
			// On time-out the worker is interrupted and the thrown message lands in the catch
			// below.
			if (t.isAlive() == true) {
				t.interrupt();
				result = null;
				throw new Exception("###Http Time Out###");
			}
			// site.result is null when the final status was not 200 or the worker caught an I/O
			// error. A null return makes callers' getBytes throw, so their res stays null.
			result = site.result;
		} catch (Exception e) {
			// On time-out the returned string is "###Http Time Out###"; callers then fail JSON
			// parsing and keep their defaults.
			result= e.getMessage();
		}
		return result;
	}
	/**
	 * Performs one HTTP request on the worker thread and leaves the trimmed body in result for
	 * getSite to read once the thread ends.
	 */
	private class ConnectSite implements Runnable{
		// Each request keeps its own copies, so a thread still running after its time-out cannot
		// change or answer the next request.
		private String url = LPS_Info.this.url;
		private int requestMethod = LPS_Info.this.requestMethod;
		private HashMap<String, String> hashMap = LPS_Info.this.hashMap;
		private String result = null;
		/**
		 * Any method other than POST or GET matches no case and leaves result null, though getSite
		 * already filters those out.
		 */
		public void run() {
			try {
		        	switch (requestMethod) {
		        	case POST:
		        		HttpPost httppost = null;
		        		httppost = new HttpPost(url);
		        		if (httppost != null) {
		        			if (hashMap != null) {
		        				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		        				Iterator<?> it = hashMap.keySet().iterator(); // 迭代器遍歷
		        				while(it.hasNext()) {
		        					String key = it.next() + "";
		        					nvps.add(new BasicNameValuePair(key,hashMap.get(key)+""));
		        				}
		        				// Every map value goes through string concatenation, so a null
		        				// value is sent as the text "null".
		        				httppost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
		        			}
		        			HttpResponse response = new DefaultHttpClient().execute(httppost);
		        			// Follows 302 replies only, repeating the same method on a new client
		        			// for each Location target until another status arrives.
		        			while(response.getStatusLine().getStatusCode() == 302 && response.getFirstHeader("location") != null && response.getFirstHeader("location").getValue() != null){
		        				httppost = new HttpPost(response.getFirstHeader("location").getValue());
		        				response = new DefaultHttpClient().execute(httppost);
		        			}
		        			// Any final status other than 200 leaves result null.
		        			if (response.getStatusLine().getStatusCode() == 200) {
		        				result = EntityUtils.toString(response.getEntity()).trim();
		        			}
		        		}
		        		break;
	
		        	case GET:
						HttpGet httpget = new HttpGet(url);
		        		if(httpget != null) {
		        			HttpResponse response = new DefaultHttpClient().execute(httpget);
		        			while(response.getStatusLine().getStatusCode() == 302 && response.getFirstHeader("location") != null && response.getFirstHeader("location").getValue() != null){
		        				httpget = new HttpGet(response.getFirstHeader("location").getValue());
		        				response = new DefaultHttpClient().execute(httpget);
		        			}
		        			if (response.getStatusLine().getStatusCode() == 200) {
		        				result = EntityUtils.toString(response.getEntity()).trim();
		        			}
							
						}
		        		break;
		        	}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
	        	// Clears this worker's own copies only; the outer fields are left as getSite set
	        	// them.
	        	url=null;
	        	hashMap=null;
	        }
		}
	}
	
	
	/**
	 * 判斷網路連線是否可用
	 * @param context context
	 * @return boolean
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true only when an active network exists, is connected and is available. A null
		// context or manager is caught as NullPointerException and gives false.
		boolean connection = false;
		try {
			ConnectivityManager connectivitymanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = ((connectivitymanager.getActiveNetworkInfo() != null)) ? connectivitymanager.getActiveNetworkInfo() : null;
			if(info != null && info.isConnected()){
				if(info.isAvailable()){
					connection = true;
				}
			}else{
				connection = false;
			}
		} catch (NullPointerException e) {
			connection = false;
		}
		return connection;
	}
	
	
	/**LPS紀錄
	 */
	public static void sendLPSPageViewLog(Context ctx_tmp,int log_type,String lps_id,String banner_ad_id) {
		String log_date = "";
		
        // Device string of the form manufacturer_model_Android plus release number, with
        // underscores instead of spaces.
        String useragent=android.os.Build.MANUFACTURER+"_"+android.os.Build.MODEL+"_Android"+android.os.Build.VERSION.RELEASE;
        String android_id = Settings.Secure.getString(ctx_tmp.getContentResolver(),
        		Settings.Secure.ANDROID_ID);
        final Calendar c = Calendar.getInstance();
        // The log date is the device's local date as a four-digit year, two-digit month and
        // two-digit day separated by slashes.
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd");
		log_date = curFormater.format(c.getTime());
	        // Posts directly on the calling thread with no time-out loop, so the caller blocks
	        // until the client returns or fails.
	        HttpPost hp = new HttpPost(Url_sendLPSPageViewLog);
	        
	        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	        paramList.add(new BasicNameValuePair("log_type", String.valueOf(log_type)));
	        // String.valueOf on a null String takes the Object overload and sends "null".
	        paramList.add(new BasicNameValuePair("lps_id", String.valueOf(lps_id) ));
	        paramList.add(new BasicNameValuePair("member_id", String.valueOf(android_id) ));
	        paramList.add(new BasicNameValuePair("log_date", String.valueOf(log_date) ));
	        paramList.add(new BasicNameValuePair("ua", String.valueOf(useragent) ));
	        paramList.add(new BasicNameValuePair("ad_id", String.valueOf(banner_ad_id) ));
	        
			try {
				UrlEncodedFormEntity urf = new UrlEncodedFormEntity(paramList,"UTF-8");
				hp.setEntity(urf);
				HttpResponse hr = new DefaultHttpClient().execute(hp);
				// The status code is read and discarded; failures are only printed, never reported
				// to the caller.
				hr.getStatusLine().getStatusCode();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	/**LPS-close紀錄
	 * x_click_sec (按x按鈕的時間)
	 */
	public static void sendLPScloseLog(Context ctx_tmp ,int log_type ,String lps_id ,float x_click_sec ,String banner_ad_id){
		
		// Uses the same endpoint and fields as sendLPSPageViewLog, plus x_click_sec. A float of
		// 2.5 is sent as "2.5".
		String log_date = "";
	   
        String useragent=android.os.Build.MANUFACTURER+"_"+android.os.Build.MODEL+"_Android"+android.os.Build.VERSION.RELEASE;
        String android_id = Settings.Secure.getString(ctx_tmp.getContentResolver(),
        		Settings.Secure.ANDROID_ID);
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd");
        log_date = curFormater.format(c.getTime());
        
      
        // Close events post to the page-view log URL, and log_type is the caller's way to tell the
        // two apart.
        HttpPost hp = new HttpPost(Url_sendLPSPageViewLog);
        
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("log_type", String.valueOf(log_type)));
        paramList.add(new BasicNameValuePair("lps_id", String.valueOf(lps_id) ));
        paramList.add(new BasicNameValuePair("member_id", String.valueOf(android_id) ));
        paramList.add(new BasicNameValuePair("x_click_sec", String.valueOf(x_click_sec) ));
        paramList.add(new BasicNameValuePair("log_date", String.valueOf(log_date) ));
        paramList.add(new BasicNameValuePair("ua", String.valueOf(useragent) ));
        paramList.add(new BasicNameValuePair("ad_id", String.valueOf(banner_ad_id) ));
        try {
			UrlEncodedFormEntity urf = new UrlEncodedFormEntity(paramList,"UTF-8");
			hp.setEntity(urf);
			// Blocks the caller like sendLPSPageViewLog; I/O errors are printed and swallowed.
			HttpResponse hr = new DefaultHttpClient().execute(hp);
			hr.getStatusLine().getStatusCode();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
