/*
 * Collects device and network details, asks a remote ad server for an offer of a chosen ad format,
 * and opens the matching viewer activity or service when the answer's error field is "0". Init
 * stores the context and publisher id. It starts LoadInfoASynch to fill the screen, connection,
 * carrier and IP-country fields and to prefetch a video offer into app-private storage, and starts
 * a thread that reads the advertising id. Each Show method checks that id, clears Rx_Offer outside
 * demo mode and calls AdRequest, which runs StartRequest in the background. StartRequest's
 * onPostExecute hands the parsed fields to the viewer. All state lives in static fields shared by
 * these steps, and the Show methods read ctx and GoogleID, which Init sets.
 */
package com.fenbemex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FenbeMex{
	/**
	 * Request fields sent with every ad request. Until LoadInfoASynch finishes they keep the blank
	 * values set by the constructor or Init, so an early request sends zeros and empty strings.
	 */
	protected static String FenbeMex_TAG;
	protected static String Pub_Id;
	protected static String Ip_Address;
	protected static String SDK_Platform;
	protected static int     OS_Ver;
	protected static String   Ad_Type;
	protected static String App_Package;
	protected static int Screen_Res_X;
	protected static int Screen_Res_Y;
	protected static String Screen_DPI;
	protected static String Conn_Status;
	protected static String User_Country;
	protected static String City;
	protected static String User_Carrier;
	protected static String User_Carrier_Code;
	protected static String ver="1.3.9"; // SDK Version
	/**
	 * Parsed fields of the server answer. Names ending in 2 hold the second slot of a PinTwin
	 * request; the others hold slot 1, which every other ad type uses.
	 */
	protected static String Rx_ReqId;
	protected static String Rx_ReqId2;
	public static String Rx_Offer;
	public static String Rx_Offer2;
	protected static String Rx_Error;
	protected static String Rx_Error2;
	protected static String Rx_LnkTrk;
	protected static String Rx_LnkTrk2;
	protected static String Rx_LnkImg;
	protected static String Rx_LnkImg2;
	protected static String  Ad_Ext;
	protected static String  Ad_Ext2;
	protected static String Link_Video;
	protected static String TypeLinkVideo;
	protected static String GenVideo;
	protected static String GenDescr;
	protected static String Button_Bar;
	protected static String Image_Bar;
	protected static String Rate_Bar;
	protected static String Download_Bar;
	/**
	 * Set in onPostExecute when each half of a PinTwin answer arrives, and cleared by AdRequest;
	 * the twin viewer opens only when both are true.
	 */
	protected static boolean Twin1;
	protected static boolean Twin2;
	protected static String IMEI_Dev;
	
	protected static String Position_X;
	protected static String Position_Y;
	/**
	 * startReq carries every first request; startReq2 is created only for the second half of a
	 * PinTwin pair.
	 */
	static StartRequest startReq;
	static StartRequest startReq2;
	static LoadInfoASynch ldinfo;
	static LoadCacheASynch loadCache;
	public static Context ctx;
	/**
	 * Absolute path of the cached video, also persisted under the "FileVideo" preference so it
	 * survives restarts.
	 */
	protected static String filevideo="";
	public static boolean Demo=false;// for debugging
	protected static String PinNotePos="";
	/**
	 * Snapshot of Rx_Offer taken by AdRequest and sent as "testoffer". Outside demo mode it is the
	 * empty string, because every Show method cleared Rx_Offer first.
	 */
	private static String testoffer;
	/**
	 * "0" for non-video requests; for video requests it is the offer id saved by CacheVideo, so
	 * the server can answer with the offer whose file is already cached.
	 */
	private static String VideoOffer;
	public String pth;
	/**
	 * Empty until the id thread finishes. "0" when no advertising id could be read, and then every
	 * Show method shows a toast instead of requesting.
	 */
	public static String GoogleID;
	public static String GoogleAdTracking;
	
	/**
	 * Resets the shared static fields to blank values. It starts no work; Init must still be
	 * called before ads can be requested.
	 */
	public FenbeMex(Context context)
	  {	    ctx =  context;
			FenbeMex_TAG="";
			Pub_Id="";
			SDK_Platform="";
			OS_Ver=0;
			Ad_Type="";
			App_Package="";
			Screen_Res_X=0;
			Screen_Res_Y=0;
			Screen_DPI="";
			Conn_Status="";
			User_Carrier="";
			User_Carrier_Code="";
			User_Country="";
			Ip_Address="";
			PinNotePos="";
			Demo=false;
			VideoOffer="0";
			GoogleID="";
			
	  }
		/**
		 * ctx is stored first because getPackageName and both background tasks read it. The
		 * viewstate flags are reset so a Show method is not blocked by a flag left from an earlier
		 * session.
		 */
		public static void Init(Context myContext, String myPubId) {
			ctx=myContext;
			Pub_Id=myPubId; //the publisher Id
			//Initialize viewerstate value
			PinNote.viewstate=false;
			ViewerPinInterstitial.viewstate=false;
			ViewerPinTwin.viewstate=false;
			ViewerPinVideo.viewstate=false;
			FenbeMex_TAG="FenbeMex";
			SDK_Platform="Android";
			OS_Ver=android.os.Build.VERSION.SDK_INT;
			App_Package=ctx.getPackageName();//It takes the Package name of the app
			// Runs in the background, so screen, carrier and IP fields fill in later; a request
			// sent before it ends carries the blank values.
			ldinfo=new LoadInfoASynch();
			ldinfo.execute();
			// Google ADS ID
			GoogleID="";
			try{
				getGoogleID.start();}
			catch(Exception e){}
		}
		 /**
		  * Requests only slot 1 here. onPostExecute then requests slot 2 and opens the twin viewer
		  * once both halves have arrived. Unlike the interstitial and video calls, there is no
		  * viewstate check.
		  */
		 public static void ShowPinTwin() {
			if (GoogleID.equals("0")){
				Toast.makeText(ctx, "Google Services not found!", Toast.LENGTH_LONG).show();
			} else{
			if (Demo==false){
				Rx_Offer=""; // Put Rx_offer = empty string only when you not in demo-mode 
			}
			Conn_Status=getConnStatus(ctx);
			VideoOffer="0"; // 0-> no video pull
			if (Conn_Status!="None"){
				AdRequest("PinTwin");
			}}
		 }
		  /**
		   * Skips the request while the interstitial viewer's viewstate is true, so repeated calls
		   * do not stack viewers.
		   */
		  public static void ShowPinInterstitial() {
				if (GoogleID.equals("0")){
					Toast.makeText(ctx, "Google Services not found!", Toast.LENGTH_LONG).show();
				} else if(ViewerPinInterstitial.viewstate==false){
			// Put Rx_offer = empty string only when you not in demo-mode
			if (Demo==false){
				Rx_Offer="";
			}
			Conn_Status=getConnStatus(ctx);
			VideoOffer="0";
			if (Conn_Status!="None"){
				AdRequest("Interstitial");
			}
		  }}
		  /**
		   * The flag is cleared before stopService, so a later ShowPinNote is allowed even if
		   * stopping the service throws.
		   */
		  public static void HidePinNote() {
				PinNote.viewstate=false;
				try {
					Intent i = new Intent(ctx, PinNote.class);
					ctx.stopService(i);
					
				} 
				catch (Exception e) {
				}	
		  }
		  
		  /**
		   * Outside demo mode, it only plays a video already on disk. With no saved path, it
		   * starts LoadCacheASynch to fetch one and sends no request, so this call shows nothing.
		   * With a saved path whose file is gone, it only logs. VideoOffer is read from the saved
		   * settings so the server returns the cached offer.
		   */
		  public static void ShowPinVideo() {
			if (GoogleID.equals("0")){
				Toast.makeText(ctx, "Google Services not found!", Toast.LENGTH_LONG).show();
			} else if(ViewerPinVideo.viewstate==false){		
			// Put Rx_offer = empty string only when you not in demo-mode
			if (Demo==false){
				Rx_Offer="";
			}
			Conn_Status=getConnStatus(ctx);			
			if (Conn_Status!="None"){
				if(Demo==false){
					// Take the cached offer from saved settings
					String paramsaved="com.fenbemex.sdk";
					// Same preferences file and keys that CacheVideo writes ("Rx_Offer",
					// "FileVideo").
					SharedPreferences settings=ctx.getSharedPreferences(paramsaved, 0);
					VideoOffer=settings.getString("Rx_Offer","0");
					filevideo=settings.getString("FileVideo", "");			
					if (filevideo.equals("")){
						loadCache=new LoadCacheASynch();
						loadCache.execute();
					} else {           		                 
						File video = new File(filevideo);
						if (video.exists() == false){
							Log.e(FenbeMex_TAG, "No video in cache");
						} else{
							AdRequest("Video"); 
						}
					}
				}else{
					AdRequest("Video");
				}
			}
		  }}
		  
		  
		  /**
		   * Any position other than the six accepted strings falls back to "Random"; for example,
		   * "Middle" becomes "Random".
		   */
		  public static void ShowPinNote(String PinNotePosition) {
			  if (GoogleID.equals("0")){
					Toast.makeText(ctx, "Google Services not found!", Toast.LENGTH_LONG).show();
			} else if(PinNote.viewstate==false){   
				if (Demo==false){
					Rx_Offer="";
				}	

				String Position=PinNotePosition;
				if (!Position.equals("Center") && !Position.equals("TopLeft") && !Position.equals("TopRight")
						&& !Position.equals("BottomRight") && !Position.equals("BottomLeft") && !Position.equals("Random")){
					Position="Random";
				}
				VideoOffer="0";
				PinNotePos=Position;
				// The flag is set before the request, so further calls are ignored while the
				// answer is pending; the error branch of onPostExecute clears it again.
				PinNote.viewstate=true;
				AdRequest("PinNote");			
				// AdRequest refreshes Conn_Status, so this check sees the status that request
				// used.
				if (Conn_Status.equals("None")) PinNote.viewstate=false; // no request: no note to wait for
		  }}
		  
		  /**
		   * No connection check here, unlike the other Show methods; AdRequest performs it anyway.
		   */
		  public static void ShowPinBanner() {
			if (GoogleID.equals("0")){
					Toast.makeText(ctx, "Google Services not found!", Toast.LENGTH_LONG).show();
				} else{
			// Put Rx_offer = empty string only when you not in demo-mode
			if (Demo==false){
				Rx_Offer=""; 
			}
			VideoOffer="0";
				AdRequest("Banner");
			}
		  }
		  /**
		   * A "Generic" answer opens the interstitial viewer in onPostExecute, the same as
		   * "Interstitial".
		   */
		  public static void ShowPinGeneric() {
			if (GoogleID.equals("0")){
					Toast.makeText(ctx, "Google Services not found!", Toast.LENGTH_LONG).show();
				} else{	  
			// Put Rx_offer = empty string only when you not in demo-mode
			if (Demo==false){
				Rx_Offer="";
			}
			Conn_Status=getConnStatus(ctx);
			VideoOffer="0";
			if (Conn_Status!="None"){
				AdRequest("Generic");
			}}
		  	}
		  
	/**
	 * Maps densityDpi to a label: 320 and 400 dpi both give "HIGH-X". Any density not listed
	 * leaves Screen_DPI at its previous value. Relies on OS_Ver, which Init sets before starting
	 * the task that calls this.
	 */
	public static void getRes(Context ctx){
		final android.view.WindowManager wm =
		        (android.view.WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		final android.util.DisplayMetrics metrics =
		        new android.util.DisplayMetrics();
		final android.view.Display display =
		        wm.getDefaultDisplay(); // deprecated
		display.getMetrics(metrics);
		switch(metrics.densityDpi){
		case android.util.DisplayMetrics.DENSITY_LOW:{Screen_DPI="LOW"; break;}
		case android.util.DisplayMetrics.DENSITY_MEDIUM:{Screen_DPI="MEDIUM"; break;}
		case android.util.DisplayMetrics.DENSITY_HIGH:{Screen_DPI="HIGH"; break;}
		case android.util.DisplayMetrics.DENSITY_XHIGH:{Screen_DPI="HIGH-X"; break;}
		case android.util.DisplayMetrics.DENSITY_400:{Screen_DPI="HIGH-X"; break;}
		case android.util.DisplayMetrics.DENSITY_XXHIGH:{Screen_DPI="HIGH-XX"; break;}
		case android.util.DisplayMetrics.DENSITY_XXXHIGH:{Screen_DPI="HIGH-XXX"; break;}
		}
		
		android.graphics.Point size = new android.graphics.Point();
		// API 13 added Display.getSize; older versions fall back to getWidth and getHeight.
		if (OS_Ver>=13){
			display.getSize(size);
			Screen_Res_X=size.x;
			Screen_Res_Y=size.y;
		} else {
			Screen_Res_X=display.getWidth(); // deprecated
			Screen_Res_Y=display.getHeight(); // deprecated
		} 
	}
	
	  /**
	   * Scans every network and lets a later connected match overwrite an earlier one. If Wi-Fi
	   * and mobile are both connected and mobile comes later in the array, the result is "Mobile".
	   * "None" means no Wi-Fi or mobile network is connected.
	   */
	  private static String getConnStatus(Context ctx){
		  String Conn_Status="None";
		  ConnectivityManager cm=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo[ ] netInfo = cm.getAllNetworkInfo();
		  for (NetworkInfo ni :  netInfo){
		    if (ni.getTypeName( ).equalsIgnoreCase("WIFI"))
		    
		      if (ni.isConnected( ))
		        Conn_Status="WIFI";
		    if (ni.getTypeName( ).equalsIgnoreCase("MOBILE"))
		      if (ni.isConnected( ))
		        Conn_Status="Mobile";
		  }
		  return Conn_Status;
		  }
	
	  /**
	   * Constants matching the exact strings ShowPinNote accepts.
	   */
	  public static class PinNotePosition {
		  public static final String Center = "Center";
		  public static final String TopLeft = "TopLeft";
		  public static final String TopRight = "TopRight";
		  public static final String BottomRight = "BottomRight";
		  public static final String BottomLeft = "BottomLeft";
		  public static final String Random = "Random";
		}	
	
	  	/**
	  	 * Clears both twin flags so a new PinTwin pair starts fresh, and always sends slot 1.
	  	 * Rx_Offer is copied into testoffer here, after the Show method has cleared it or, in demo
	  	 * mode, left the developer's value.
	  	 */
	  	protected static void AdRequest(String AdType){ // all types of ads
		  // make sure to set manifest property for network access.
		 
		  Twin1=false;
		  Twin2=false;
		  // Lifts the calling thread's StrictMode checks; the ad request itself runs on
		  // StartRequest's background thread.
		  if(android.os.Build.VERSION.SDK_INT>9)
		  {
		  StrictMode.ThreadPolicy policy =
		  new StrictMode.ThreadPolicy.Builder().permitAll().build();
		  StrictMode.setThreadPolicy(policy);
		  }
		 
			Conn_Status=getConnStatus(ctx);
			if (Conn_Status!="None"){
			Log.i(FenbeMex_TAG, "Sent " + AdType + " request");
			testoffer=Rx_Offer;
			Ad_Type=AdType; 
			startReq=new StartRequest(1,AdType); 
			startReq.execute();						
		}			
	  }	
	  
	  private static String[] getIpCountry(){
		  String[] ret=new String[3];
		  String myCountry="None";
		  String myIP="0.0.0.0";
		  String myCity="";
		if(android.os.Build.VERSION.SDK_INT>9)
		{
		StrictMode.ThreadPolicy policy =
		new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		}
		String result="";
		BufferedReader br;
		    try {
		        URL url = new URL("http://ip-api.com/json");
		        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		        // Read timeout is 350000 ms and connect timeout 35000 ms.
		        conn.setReadTimeout(350000);
		        conn.setConnectTimeout(35000);
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        conn.setDoOutput(true);
		        conn.connect();
		        int responseCode=conn.getResponseCode();
		        if(responseCode == HttpsURLConnection.HTTP_OK){
		            String line;
		            br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
		            while ((line=br.readLine()) != null) {
		                result+=line;
		                }
		        }
		        else {
		           result="";
		            }
		        }
		    catch (MalformedURLException e) { }
		    catch (IOException e) { }
		
		  try{ 
			    JSONObject d = new JSONObject(result);
				myCountry=d.getString("countryCode");
				myIP=d.getString("query");
				myCity=d.getString("city");
 
			 }  catch (JSONException e) {
				 Log.e(FenbeMex_TAG, "I can not get the IP and Country" );
		    	}
			  ret[0]=myIP;
			  ret[1]=myCountry;
			  ret[2]=myCity;
		return ret;
		  
	  }
	  	
		   
	  /**
	   * Writes to a private app file named filename.ext, mode 0 being MODE_PRIVATE. Only "png" and
	   * "jpg" are compressed; any other ext gives a file that is opened and closed with nothing
	   * written.
	   */
	  protected static void saveImgCache(Bitmap bitmapImage, String filename, String ext){
			 if (bitmapImage == null) return; // nothing was fetched: no empty file in the cache
			 try{	
				FileOutputStream fos = ctx.openFileOutput(filename+"."+ext, 0); 
				if (ext.equals("png")){
					bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} 
				if (ext.equals("jpg")){
					bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);                	
				}
				fos.close(); 
			} catch (Exception ce) {Log.e(FenbeMex_TAG, "Error " + ce);}
	  }
	  
	  /**
	   * Returns null when the file is missing or cannot be decoded; callers treat null as "not
	   * cached yet".
	   */
	  protected static Bitmap loadImgCache(String filename, String ext){
		  Bitmap b = null;
		  try {
				FileInputStream fis = ctx.openFileInput(filename+ "." + ext);
				b = BitmapFactory.decodeStream(fis);
				fis.close();   							
			} catch  (Exception ce) {b=null;}
		  return b;
   }	  
		/**
		 * Returns null when the connection, the HTTP status or the decode fails; IOException is
		 * swallowed.
		 */
		protected static Bitmap LoadImage(String URL, BitmapFactory.Options options)
		{       
			Bitmap bitmap = null;
			InputStream in = null;       
			try {           
				in = OpenHttpConnection(URL);
				bitmap = BitmapFactory.decodeStream(in, null, options);
				if (in!=null){
					in.close();
				}
			} catch (IOException e1){
			
			}
			
			return bitmap;       
		}   
		/**
		 * Returns null unless the server answers 200; a cast failure for a non-HTTP URL is also
		 * caught and yields null. Errors from new URL or openConnection are thrown to the caller.
		 */
		private static InputStream OpenHttpConnection(String strURL) throws IOException{
			InputStream inputStream = null;
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection (); 
				try{
					HttpURLConnection httpConn = (HttpURLConnection)conn;           
					httpConn.setRequestMethod("GET");
					httpConn.connect();
					if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) 
					{   
						inputStream = httpConn.getInputStream();
					}   
				} 
				catch (Exception ex)
				{
				}
			return inputStream;
		}  
	/**
	 * Streams the URL into a private app file. A 404 from openStream raises FileNotFoundException,
	 * which the first branch handles before any file exists. Other IO errors delete the partial
	 * file and return false.
	 */
	protected static boolean downloadFile(String url, String filename, String ext){
		try {
			URL u = new URL(url);
			DataInputStream stream = new DataInputStream(u.openStream());
		    FileOutputStream fos = ctx.openFileOutput(filename+"."+ext, 0);
			byte[] buffer = new byte[8192]; // in parts: the length may be unknown (-1) or too big to hold
			for (int n; (n = stream.read(buffer)) != -1; ) fos.write(buffer, 0, n);
			stream.close();
		    fos.flush();
		    fos.close(); 			    
		    return true;
		}
		catch(FileNotFoundException ee) {Log.e(FenbeMex_TAG, "I can't save the file in cache"); return false;}
		catch(IOException e) {ctx.deleteFile(filename+"."+ext); Log.e(FenbeMex_TAG, "I can't save the file in cache"); return false;}
		}
	  /**
	   * Asks the cache endpoint for a video offer and fills the Rx_ fields. It then prefetches the
	   * ad image, the shared pin, close and info icons and, for "VideoBar", the button and icon.
	   * It downloads the video if absent and saves the offer id and path to preferences. Runs only
	   * from background tasks because it does network IO.
	   */
	  private static void CacheVideo(){
		  String paramsaved="com.fenbemex.sdk";
		  SharedPreferences settings=ctx.getSharedPreferences(paramsaved, 0);
		  
			Conn_Status=getConnStatus(ctx);
			if (Conn_Status!="None"){		
		  String result="";
		  Uri.Builder builder = new Uri.Builder()
		  .appendQueryParameter("adtype","Video")
		  .appendQueryParameter("testoffer",testoffer)
		  .appendQueryParameter("pubid",Pub_Id)
          .appendQueryParameter("pckg",App_Package)
		  .appendQueryParameter("dimx",""+Screen_Res_X)
          .appendQueryParameter("dimy",""+Screen_Res_Y)
          .appendQueryParameter("dpi",Screen_DPI)
          .appendQueryParameter("platform",SDK_Platform)
          .appendQueryParameter("osver",""+OS_Ver)
          .appendQueryParameter("conn",Conn_Status)
          .appendQueryParameter("ip",Ip_Address)
          .appendQueryParameter("country",User_Country)
          .appendQueryParameter("carrier",User_Carrier)
          .appendQueryParameter("carrierCode",User_Carrier_Code)
          .appendQueryParameter("sdkver",ver);
		  String query = builder.build().getEncodedQuery();
		  OutputStream os;
		  BufferedWriter writer;
		  BufferedReader br;
		    try {
		        URL url = new URL("https://servicedb.mediahub.example/dbscript/sendreqcache.aspx");
		        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		        conn.setReadTimeout(350000);
		        conn.setConnectTimeout(35000);
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        conn.setDoOutput(true);
		        os=conn.getOutputStream();
		        writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        writer.flush();
		        writer.close();
		        os.close();
		        conn.connect();
		        int responseCode=conn.getResponseCode();
		        if(responseCode == HttpsURLConnection.HTTP_OK){
		            String line;
		            br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
		            while ((line=br.readLine()) != null) {
		                result+=line;
		                }
		        }
		        else {
		           result="";
		            }
		        }
		    
		    catch (MalformedURLException e) { }
		    catch (IOException e) { }
			  try{ 
				    JSONObject d = new JSONObject(result);
					Rx_Error=d.getString("error");
					Rx_ReqId=d.getString("reqid");
					Rx_Offer=d.getString("offer");
					Rx_LnkTrk=d.getString("lnktrk");
					Rx_LnkImg=d.getString("lnkimg");
					TypeLinkVideo=d.getString("lnktype");
					GenVideo=d.getString("genvideo");
					GenDescr=d.getString("gendescr");
					Link_Video=d.getString("lnkvideo");
					Button_Bar=d.getString("lnkbutton");
					Image_Bar=d.getString("lnkico");
					Rate_Bar=d.getString("rate");
					Download_Bar=d.getString("download");
					Ad_Ext2=d.getString("extvideo");
					int nlen=Rx_LnkImg.length();
					String exts="";
					// Takes the last three characters as the extension; for example, ".../ad.JPG"
					// gives "jpg". A link of four characters or fewer gives "".
					if (nlen>4){
						exts=Rx_LnkImg.substring(nlen-3, nlen);
					}
					exts=exts.toLowerCase(Locale.US);
					Ad_Ext=exts;
					
					// The image is keyed by offer id; offer "42" with "png" is cached as
					// "il42.png". A GIF is saved byte for byte through downloadFile, since
					// saveImgCache writes only PNG or JPEG.
					String filenameimg="il"+Rx_Offer;
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inSampleSize = 1;
					if (loadImgCache(filenameimg,exts)==null){			
						if (Ad_Ext.equals("gif")){
							downloadFile(Rx_LnkImg,filenameimg, exts);
						} else{
							saveImgCache(LoadImage(Rx_LnkImg,bmOptions),filenameimg, exts);
						}
						
						}
						if (loadImgCache("pin1","png")==null){
						Bitmap b=LoadImage("http://www.mediahub.example/imgsjar/pin1.png",bmOptions);
						saveImgCache(b,"pin1","png");
						}
						if (loadImgCache("btclose","png")==null){
						Bitmap   b=LoadImage("http://www.mediahub.example/imgsjar/fenbemex_icon_close.png",bmOptions);
						saveImgCache(b,"btclose","png");
						}
						if (loadImgCache("info","png")==null){
							Bitmap b=LoadImage("http://www.mediahub.example/imgsjar/fenbemex-info.png",bmOptions);
							saveImgCache(b,"info","png");
							}
						String filename="";
						String url="";
						String ext=Ad_Ext2;
                        String btntmp=Button_Bar;
		                if (TypeLinkVideo.equals("VideoBar")){
		                	// GenVideo must be at least six characters long. For example,
		                	// "abcdef12" gives "vgen12". A shorter value throws
		                	// StringIndexOutOfBoundsException, which the JSONException handler
		                	// does not catch.
		                	filename="vgen"+GenVideo.substring(6);
		                	url=Link_Video;
							if (loadImgCache(btntmp,"png")==null){
							Bitmap b=LoadImage("http://www.mediahub.example/imgsjar/"+btntmp+".png",bmOptions);
								saveImgCache(b,btntmp,"png");
							}
							if (loadImgCache("icobar"+Rx_Offer,"png")==null){
								Bitmap b=LoadImage(Image_Bar,bmOptions);
									saveImgCache(b,"icobar"+Rx_Offer,"png");
								}
		                }
		                // For any lnktype other than these two, filename and url stay empty;
		                // downloadFile then fails on the empty URL and returns false.
		                if (TypeLinkVideo.equals("Uploaded")){
		                	filename="v"+Rx_Offer;
		                	url=Link_Video;
			                }			
						
						
						// Empty, null or "mov" in three spellings become "mp4"; for example, "MOV"
						// becomes "mp4" and "webm" is kept.
						if (ext==null || ext.equals("") || ext.equals("mov") || ext.equals("MOV") || ext.equals("Mov")){
							ext="mp4";
						} 
					
					// Built from getFilesDir so it names the same file that downloadFile creates
					// through openFileOutput.
					filevideo=ctx.getFilesDir().getPath() + "/"+ filename + "."+ext;
					File video=new File(filevideo);
						
					// Downloads only when the file is absent, so offers already on disk are
					// reused.
					if (video.exists() == false){	
						downloadFile(url,filename, ext);	
					}
					
			} catch (JSONException ee) {
				Log.e(FenbeMex_TAG, "Server unreachable 3" );
				Log.e(FenbeMex_TAG, ee.toString());
		    	Log.e("result", result);
				Rx_Error="3";
				Rx_ReqId="0";
				Rx_Offer="0";
				Rx_LnkTrk="http://www.mediahub.example/imgsjar/fenbemex_icon_close.png";
				Rx_LnkImg="http://www.google.com";
				Ad_Ext="jpg";
				Ad_Ext2="mp4";
				
		    } 
			  // Written even after a parse failure, so the saved offer then becomes "0". commit is
			  // synchronous, which is fine on this background thread.
			  SharedPreferences.Editor editor=settings.edit();
			  editor.putString("Rx_Offer", Rx_Offer);
			  editor.putString("FileVideo", filevideo);
			  editor.commit();			
					
			}
	}
	    /**
	     * Runs the advertising-id lookup off the main thread, where Google Play services refuses
	     * that call.
	     */
	    static Thread getGoogleID=new Thread(){
		@Override public void run(){
		String[] idGoogle=getIdThread();
		GoogleID=idGoogle[0];
		GoogleAdTracking=idGoogle[1];

		}
		};

	
		/**
		 * Returns {id, "Enabled" or "Disabled"} for the limit-ad-tracking setting. It returns
		 * {"0","None"} when the Play services class is not on the classpath or the lookup throws
		 * one of the caught exceptions.
		 */
		public static String[] getIdThread() {
			String[] ret={"0","None"};
			 boolean gs=false;
		        try {
		            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		            gs = true;
		        } catch (Exception e) { 
		        }
			try {
				if(gs){
				AdvertisingIdClient.Info adInfo 
				     = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			    String id = adInfo.getId();
			    boolean isLAT = adInfo.isLimitAdTrackingEnabled();//returns whether the user has chosen to limit Ad Tracking
			    ret[0]=id;
			    if (isLAT==true){
			    	ret[1]="Enabled";
			    } else{
			    	ret[1]="Disabled";
			    }
				}
			} catch (IOException | GooglePlayServicesRepairableException
					| GooglePlayServicesNotAvailableException e) {
			
			}
		 return ret;    
		}
		public static String GetPubId() {
          return Pub_Id;
		}
		public static String GetVer() {
	          return ver;
		}
	  /**
	   * Runs CacheVideo off the UI thread when ShowPinVideo finds no saved video path.
	   */
	  static class LoadCacheASynch extends AsyncTask<Void, Void, Void> {		  
		    String cacheResult="";
		    boolean tempMsg=false;
		   
			@Override
			protected Void doInBackground(Void... params) {
				CacheVideo();
				return null; 
			}
			
	 }
 /**
  * Fills screen, connection, carrier and IP-country fields in that order, then prefetches a video
  * outside demo mode. Everything here, including the network calls, runs on the background thread.
  */
 private static class LoadInfoASynch extends AsyncTask<Void, Void, Void> {
		@Override
	 protected Void doInBackground(Void... params) {  
			String paramsaved="com.fenbemex.sdk";
			getRes(ctx);
			Conn_Status=getConnStatus(ctx);
			TelephonyManager telephonyManager = 
		              (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			User_Carrier=telephonyManager.getNetworkOperatorName();
			User_Carrier_Code=telephonyManager.getNetworkOperator();
			String[] ret=getIpCountry();
			Ip_Address=ret[0];
			User_Country=ret[1];
			City=ret[2];
			SharedPreferences settings=ctx.getSharedPreferences(paramsaved, 0);
			filevideo=settings.getString("FileVideo", "");
			if (Demo==false){
	            // Recaches when no path was ever saved or when the saved file was deleted, so a
	            // cache is normally ready before ShowPinVideo.
	            if (filevideo.equals("")){ // empty cache
	            	CacheVideo();
	            } else {           		                 
	            	File video = new File(filevideo);
	            	if (video.exists() == false){ // no  video in cache
	            		CacheVideo();		            		
	            	} 
	            }
			}
			return null; 
	 }
	
	 protected void onPostExecute(Void result){
		
	   }
 }
	/**
	 * One ad request. twinpos 1 writes the main Rx_ fields; any other value writes the fields
	 * ending in 2, which only the PinTwin second half uses. adtp is sent as "adtype" and picks the
	 * viewer in onPostExecute.
	 */
	private static class StartRequest extends AsyncTask<Void, Void, Void>
	 {
		 private int twinpos;
		 private String adtp; 
		 public StartRequest(int tpos, String Adtype) {
		  twinpos=tpos;	
		  adtp=Adtype;
		  }
		  protected Void doInBackground(Void... params)
		  {	
			  	Conn_Status=getConnStatus(ctx);
				if (Conn_Status!="None"){
					//make sure to set manifest property for network access
				  String result="";
				  Uri.Builder builder;
				  // In demo mode, the developer's test offer goes in "videooffer" too; otherwise
				  // the cached video offer or "0".
				  String offtst=VideoOffer;
				if (Demo==true){
					 offtst=testoffer;
				}
				  builder = new Uri.Builder()
				  .appendQueryParameter("adtype",adtp)
				  .appendQueryParameter("testoffer",testoffer)
				  .appendQueryParameter("videooffer",offtst)
				  .appendQueryParameter("pubid",Pub_Id)
		          .appendQueryParameter("pckg",App_Package)
				  .appendQueryParameter("dimx",""+Screen_Res_X)
		          .appendQueryParameter("dimy",""+Screen_Res_Y)
		          .appendQueryParameter("dpi",Screen_DPI)
		          .appendQueryParameter("platform",SDK_Platform)
		          .appendQueryParameter("osver",""+OS_Ver)
		          .appendQueryParameter("conn",Conn_Status)
		          .appendQueryParameter("ip",Ip_Address)
		          .appendQueryParameter("country",User_Country)
		          .appendQueryParameter("carrier",User_Carrier)
		          .appendQueryParameter("carrierCode",User_Carrier_Code)
		          .appendQueryParameter("sdkver",ver);
				  String query = builder.build().getEncodedQuery();
				  OutputStream os;
				  BufferedWriter writer;
				  BufferedReader br;
				    try {
				        URL url = new URL("https://servicedb.mediahub.example/dbscript/sendreq.aspx");
				        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				        conn.setReadTimeout(350000);
				        conn.setConnectTimeout(35000);
				        conn.setRequestMethod("POST");
				        conn.setDoInput(true);
				        conn.setDoOutput(true);
				        os=conn.getOutputStream();
				        writer = new BufferedWriter(
				                new OutputStreamWriter(os, "UTF-8"));
				        writer.write(query);
				        writer.flush();
				        writer.close();
				        os.close();
				        //Connection
				        conn.connect();
				        int responseCode=conn.getResponseCode();
				        if(responseCode == HttpsURLConnection.HTTP_OK){
				            String line;
				            br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				            while ((line=br.readLine()) != null) {
				                result+=line;
				                }
				        }
				        else {
				           result="";
				            }
				        }
				    
				    catch (MalformedURLException e) { }
				    catch (IOException e) { }
					  // A non-200 reply or network error leaves result empty, so parsing throws
					  // and the fallback values with error "3" are stored.
					  if (twinpos==1){
						  try{ 
							    JSONObject d = new JSONObject(result);
								Rx_Error=d.getString("error");
								Rx_ReqId=d.getString("reqid");
								Rx_Offer=d.getString("offer");
								Rx_LnkTrk=d.getString("lnktrk");
								Rx_LnkImg=d.getString("lnkimg");
								TypeLinkVideo=d.getString("lnktype");
								GenVideo=d.getString("genvideo");
								GenDescr=d.getString("gendescr");
								Link_Video=d.getString("lnkvideo");
								Button_Bar=d.getString("lnkbutton");
								Image_Bar=d.getString("lnkico");
								Rate_Bar=d.getString("rate");
								Download_Bar=d.getString("download");
								Ad_Ext2=d.getString("extvideo");
								int nlen=Rx_LnkImg.length();
								String exts="";
								if (nlen>4){
									exts=Rx_LnkImg.substring(nlen-3, nlen);
								}
								exts=exts.toLowerCase(Locale.US);
								Ad_Ext=exts; 									
							 
						 }  catch (JSONException ee) {
							 Log.e(FenbeMex_TAG, "Server unreachable 3" );
							 Log.e(FenbeMex_TAG, ee.toString());
					    	 Log.e(FenbeMex_TAG, result);  
					    	 Rx_Error="3";
							 Rx_ReqId="0";
							 Rx_Offer="0";
							 Rx_LnkTrk="http://www.mediahub.example/imgsjar/fenbemex_icon_close.png";
							 Rx_LnkImg="http://www.google.com";
							 Ad_Ext="jpg";
							 Ad_Ext2="mp4";
					    } 
					  } else {
						  // Slot 2 reads only the image and tracking keys, and it overwrites
						  // Ad_Ext2 with the image's extension. On failure it also blanks the
						  // shared video-bar fields to a single space.
						  try{ 
							    JSONObject d = new JSONObject(result);
								Rx_Error2=d.getString("error");
								Rx_ReqId2=d.getString("reqid");
								Rx_Offer2=d.getString("offer");
								Rx_LnkTrk2=d.getString("lnktrk");
								Rx_LnkImg2=d.getString("lnkimg");
								int nlen=Rx_LnkImg2.length();
								String exts="";
								if (nlen>4){
									exts=Rx_LnkImg2.substring(nlen-3, nlen);
								}
								exts=exts.toLowerCase(Locale.US);
								Ad_Ext2=exts;	
						  }  catch (JSONException ee) {
							 Log.e(FenbeMex_TAG, "Server unreachable 3" );
							 Log.e(FenbeMex_TAG, ee.toString());
					    	 Log.e(FenbeMex_TAG, result);  
					    	 Rx_Error2="3";
							 Rx_ReqId2="0";
							 Rx_Offer2="0";
							 Rx_LnkTrk2="http://www.mediahub.example/imgsjar/fenbemex_icon_close.png";
							 Rx_LnkImg2="http://www.google.com";
							 Ad_Ext2="jpg";
							 TypeLinkVideo=" ";
							 GenVideo=" ";
							 GenDescr=" ";
							 Link_Video=" ";
							 Button_Bar=" ";
							 Image_Bar=" ";
							 Rate_Bar=" ";
							 Download_Bar=" ";
					    } 
						   
					  }
				} else if (twinpos==1) {Rx_Error="3";} else {Rx_Error2="3";} // no connection: no answer
				return null; 
	  }
	
 	/**
 	 * Runs on the UI thread after doInBackground and decides by the error of this request's own
 	 * slot. For PinTwin, the slot 1 result sets Twin1 and, with Twin2 still false, starts slot 2.
 	 * Slot 2's result sets Twin2, and because Twin1 is still true it opens the twin viewer.
 	 */
 	protected void onPostExecute(Void result) {
		if (twinpos==1 && adtp.equals("PinTwin")){Twin1=true;}
		if (twinpos==2 && adtp.equals("PinTwin")){Twin2=true;}
		if ((twinpos==1 ? Rx_Error : Rx_Error2).equals("0")){
			if (adtp.equals("Video")){			
				ViewerPinVideo.RefReqId = Rx_ReqId;				
				ViewerPinVideo.RxLnkTrk=Rx_LnkTrk;
				ViewerPinVideo.RxLnkImg=Rx_LnkImg; 
				ViewerPinVideo.RxOfferId=Rx_Offer;	
				try {			
					Class<?> ourClass = Class.forName("com.fenbemex.sdk.ViewerPinVideo");
					Intent ourIntent = new Intent(ctx, ourClass);			 
					ctx.startActivity(ourIntent);	
				} catch (ClassNotFoundException e) { }
	        }
			if (adtp.equals("Interstitial") || adtp.equals("Generic")){				
				ViewerPinInterstitial.RxLnkTrk=Rx_LnkTrk;
				ViewerPinInterstitial.RxReqID=Rx_ReqId;				
				ViewerPinInterstitial.RxLnkImg=Rx_LnkImg; 
				ViewerPinInterstitial.RxOfferId=Rx_Offer;
				try {			
					 Class<?> ourClass = Class.forName("com.fenbemex.sdk.ViewerPinInterstitial");
					 Intent ourIntent = new Intent(ctx, ourClass);				 
					 ctx.startActivity(ourIntent);	
				}  catch (ClassNotFoundException e) { }
			}
			if (adtp.equals("PinTwin")){ 
				if (Twin1 && Twin2){	
					ViewerPinTwin.RxLnkTrk=Rx_LnkTrk;
					ViewerPinTwin.RxReqID=Rx_ReqId;
					ViewerPinTwin.RxLnkTrk2=Rx_LnkTrk2;
					ViewerPinTwin.RxReqID2=Rx_ReqId2;
					ViewerPinTwin.RxLnkImg=Rx_LnkImg; 
					ViewerPinTwin.RxLnkImg2=Rx_LnkImg2; 
					ViewerPinTwin.RxOfferId=Rx_Offer;
					ViewerPinTwin.RxOfferId2=Rx_Offer2;
					try {			
							 Class<?> ourClass = Class.forName("com.fenbemex.sdk.ViewerPinTwin");
							 Intent ourIntent = new Intent(ctx, ourClass);				 
							 ctx.startActivity(ourIntent);	
					}  catch (ClassNotFoundException e) { }
				} else {
					startReq2 = new StartRequest(2,"PinTwin"); 
					startReq2.execute();
				}		
			}	
			// Stops any running note service before starting it, so the service restarts with the
			// new request id and tracking link.
			if (adtp.equals("PinNote")){				
				PinNote.RxReqID = Rx_ReqId;				
				PinNote.RxLnkTrk= Rx_LnkTrk;				
				try {
					Intent i = new Intent(ctx, PinNote.class);
					ctx.stopService(i); //confirm close the service if it's running
					PinNote.viewstate=false;
				}catch (Exception e) {
								}
				try {// start the service
				     Intent i = new Intent(ctx, PinNote.class);
					 ctx.startService(i);
				} catch (Exception e) {
			    }
			}
	 	}else {
	 		// A failed PinNote request clears its flag, so the next ShowPinNote can try again.
	 		Log.e(FenbeMex_TAG, "Error onPost " + Rx_Error );
	 		if (adtp.equals("PinNote")) PinNote.viewstate=false;
	 	}
	 	}	
}
}
