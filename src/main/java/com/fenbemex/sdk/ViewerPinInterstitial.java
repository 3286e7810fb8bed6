/*
 * Shows a full-screen interstitial ad on a black background. A background task takes the portrait
 * and landscape versions of the offer image and three icons, each from the file cache or
 * downloaded and cached, and works out their on-screen sizes. When the task ends, ShowImg builds
 * the views on the UI thread, and the close button appears two seconds later. Tapping the image
 * reports the click to a server on its own task and opens the tracking link in a browser, while
 * closing, Back or destruction set the shared viewstate flag to false. Nothing here assigns
 * RxLnkImg, RxLnkTrk, RxReqID or RxOfferId, so the caller must set these statics before starting
 * the activity.
 */
package com.fenbemex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

// View activity Pin
public class ViewerPinInterstitial extends Activity {
    public static Activity FenbeMexViewer;
    /**
     * Offer data read by onCreate, the download task, the click listener and SendClick.
     */
    protected static String RxLnkTrk, RxLnkImg, RxReqID, RxOfferId;
    public static Context ctx;
    /**
     * True from onCreate until the close button, Back or onDestroy sets it false.
     */
    public static Boolean viewstate;

	private ImageView interstitial, closeButton, pin, info;
	private RelativeLayout layout;
	private ImageDownloadTask ldImgs;

    private ProgressBar progressBar;
	private Drawable drawable, dExit;
	/**
	 * Sizes written by doInBackground and read by ShowImg, which runs only after the task has
	 * finished.
	 */
	private float imageWidth, imageHeight, aspectRatio, scale;
	private int dimh, border, displayWidth, dimclose, diminfo, dimpin;
	private Bitmap bitmap, bExit, resbExit, resB1;	
	private BitmapFactory.Options bmOptions;
	private String extension, flname;
	private RelativeLayout.LayoutParams rlparams;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i(FenbeMex.FenbeMex_TAG, "Open Interstitial " + RxReqID);
        viewstate=true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        layout = new RelativeLayout(this);
        layout.setPadding(0, 0, 0, 0);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.BLACK);

        progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams parm  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parm.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(parm); 
        layout.addView(progressBar);
        progressBar.setVisibility(View.VISIBLE);

        if(Build.VERSION.SDK_INT>9)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

		// Both are set before the task starts, because doInBackground builds views and the file
		// path from ctx and onPostExecute posts through FenbeMexViewer.
		ctx = this; FenbeMexViewer = this;
		// A null or empty image link finishes the activity at once, though setContentView below
		// still runs.
		if (RxLnkImg != null && !RxLnkImg.isEmpty()) { ldImgs = new ImageDownloadTask(); ldImgs.execute(); }
		else finish();
	
		setContentView(layout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	       super.onConfigurationChanged(newConfig);
			// Screen size is read again so the new orientation's image and sizes are picked.
			// ShowImg runs when the task finishes, with the new views it makes; till then the
			// spinner shows alone.
			FenbeMex.getRes(ctx);
			// The spinner is put back so the screen is not empty while the new task rebuilds the
			// interstitial, pin, close and info views.
			layout.removeAllViews(); layout.addView(progressBar);
			ldImgs = new ImageDownloadTask(); ldImgs.execute();
            progressBar.setVisibility(View.VISIBLE);
	   }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only clears the flag, and super handles the key itself, which by default finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) viewstate = false;
        return super.onKeyDown(keyCode, event);
    }

        @Override
        protected void onDestroy() {
            viewstate = false;
            super.onDestroy();
        }

    View.OnClickListener clickClose = new View.OnClickListener() {
		public void onClick(View v) { viewstate = false; finish(); }
	};

	View.OnClickListener clickLink = new View.OnClickListener() {
		public void onClick(View v) {
			// With no tracking link, a tap just closes the viewer.
			if(RxLnkTrk != null && !RxLnkTrk.isEmpty()){
                    // send for stats on server
                    SendClick tarea1 = new SendClick();
                    tarea1.execute();
                    // Launch browser
                    Uri uriUrl = Uri.parse(RxLnkTrk);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                    finish();
                }
                else {finish();}
        }
	};

	// Image Down Load
	private class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
            String tlnk, filename;
            int nlen = RxLnkImg.length(); int orientation;
            FenbeMex.getRes(FenbeMex.ctx); // get resolution
            // The extension is the link's last three characters, and only for links longer than
            // four: ".../il123.gif" gives "gif". Shorter links get an empty extension and take the
            // non-gif path.
            if (nlen > 4)  extension = RxLnkImg.substring(nlen - 3, nlen);
            else extension = "";

			// cache image
            extension = extension.toLowerCase(Locale.US);
            // inSampleSize 1 decodes at full resolution.
            bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;
		
			// portrait img
			filename = "ip" + RxOfferId;
			bitmap = FenbeMex.loadImgCache(filename, extension);
			// On a cache miss, gifs are written to a file by downloadFile and not decoded here, so
			// bitmap stays null on that branch. Both orientations are fetched, so a later rotation
			// finds both already cached.
			if (bitmap == null) {
				// switch the link to the portrait image
				tlnk = RxLnkImg.replace("/il", "/ip");
				if (extension.equals("gif")) FenbeMex.downloadFile(tlnk, filename, extension);
				else {
					bitmap = FenbeMex.LoadImage(tlnk, bmOptions);
					FenbeMex.saveImgCache(bitmap, filename, extension);
				}	
			}
			
			// landscape img 
			filename = "il" + RxOfferId;
			bitmap = FenbeMex.loadImgCache(filename, extension);
			if (bitmap == null) {
				// switch the link to the landscape image
				tlnk = RxLnkImg.replace("/ip", "/il");
				if (extension.equals("gif")) FenbeMex.downloadFile(tlnk, filename, extension);
				else {
					bitmap = FenbeMex.LoadImage(tlnk, bmOptions);
					FenbeMex.saveImgCache(bitmap, filename, extension);
				}	
			}
				
			// Open img
			orientation = FenbeMex.ctx.getResources().getConfiguration().orientation;
			// The orientation is read from FenbeMex.ctx, not from this activity.
			if (orientation==Configuration.ORIENTATION_PORTRAIT) 
				filename = "ip" + RxOfferId;
			else filename = "il" + RxOfferId;
				
			// This must hit the cache. A null here means the image could not be had, and
			// onPostExecute closes the viewer; so does a missing icon below.
			bitmap = FenbeMex.loadImgCache(filename, extension);
			if (bitmap == null) return null;
			imageWidth = bitmap.getWidth();
	        imageHeight = bitmap.getHeight();
	       
	        // Path in the app's files directory for the chosen name and extension. ShowImg hands
	        // it to Ion for gifs.
	        flname = ctx.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + filename + "." + extension;
	    	    
	        // The image is fitted to the screen width minus an 8% border. On a 1080x1920 screen
	        // with a 600x900 image: aspectRatio is 1.5, border 86, displayWidth 994, dimh 1491,
	        // which fits, so nothing is capped.
	        aspectRatio =  imageHeight / imageWidth;
	        scale = FenbeMex.Screen_Res_X / imageWidth; // scale image original x
	        border = FenbeMex.Screen_Res_X*8/100;
	        
	        displayWidth = FenbeMex.Screen_Res_X - border; // width
	        dimh = (int)(displayWidth*aspectRatio); // height     
        
	        // If the fitted height is taller than the screen, the height is capped and the width
	        // is derived back. On a 1920x1080 screen with an 800x800 image, displayWidth 1767
	        // gives dimh 1767 > 1080, so dimh and displayWidth both become 1080.
	        if(dimh > FenbeMex.Screen_Res_Y)
				{scale = FenbeMex.Screen_Res_Y / imageHeight; dimh = FenbeMex.Screen_Res_Y; displayWidth = (int)(dimh/aspectRatio);}	        
	        
	        // Icon sizes come from the shorter screen side: close and pin get an eighth, info a
	        // quarter, so 135, 135 and 270 on either example screen. dimh is recomputed from
	        // displayWidth in both branches.
	        if(FenbeMex.Screen_Res_Y>FenbeMex.Screen_Res_X)
	        	{dimclose = FenbeMex.Screen_Res_X/8; dimpin = FenbeMex.Screen_Res_X/8; diminfo = FenbeMex.Screen_Res_X/4;dimh = (int)(displayWidth*aspectRatio);}
	        else{dimclose = FenbeMex.Screen_Res_Y/8; dimpin = FenbeMex.Screen_Res_Y/8; diminfo = FenbeMex.Screen_Res_Y/4;dimh = (int)(displayWidth*aspectRatio);}
	        
	        if (scale < 1) scale = 1;
	        
			// Download Close
			bExit = FenbeMex.loadImgCache("btclose", "png");
			if (bExit == null) {
				bExit = FenbeMex.LoadImage("http://www.sdk-host.example/imgsjar/icon_close.png", bmOptions);
	            FenbeMex.saveImgCache(bExit, "btclose", "png");
			}	
			if (bExit == null) return null;

			resbExit = Bitmap.createScaledBitmap(bExit, dimclose, dimclose , false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);

			// These views are made here but attached to the layout only by ShowImg on the UI
			// thread.
			closeButton = new ImageView(ctx);     
			closeButton.setImageDrawable(dExit);
			
			//Download Pin
			bExit = FenbeMex.loadImgCache("pin1", "png");
			if (bExit == null) {
				bExit = FenbeMex.LoadImage("http://www.sdk-host.example/imgsjar/pin1.png", bmOptions);
	            FenbeMex.saveImgCache(bExit, "pin1", "png");
			}	
			if (bExit == null) return null;

			resbExit = Bitmap.createScaledBitmap(bExit, dimpin, dimpin , false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);

			pin = new ImageView(ctx);     
			pin.setImageDrawable(dExit);

			//Download Info
			bExit = FenbeMex.loadImgCache("info", "png");
			if (bExit == null) {
				bExit = FenbeMex.LoadImage("http://www.sdk-host.example/imgsjar/info.png", bmOptions);
	            FenbeMex.saveImgCache(bExit, "info", "png");
			}	
			if (bExit == null) return null;

			// The info icon is diminfo wide and diminfo/3.5 high, so 270 wide gives 77 high.
			resbExit = Bitmap.createScaledBitmap(bExit, diminfo, (int)(diminfo/3.5), false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);

			info = new ImageView(ctx);     
			info.setImageDrawable(dExit);

			return null; 
        }

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
         protected void onPostExecute(Void result) {
			// A missing image for the current orientation or a missing icon closes the viewer
			// instead of running ShowImg, which uses all of them.
			if (bitmap == null || bExit == null) {finish(); return;}
			// onPostExecute already runs on the UI thread, so runOnUiThread calls ShowImg straight
			// away.
			FenbeMexViewer.runOnUiThread(new Runnable() { 
				public void run(){ShowImg();}
            }); 
         }
     }
	
	/**
	 * Each call starts its own thread, which sleeps 2000 ms and then shows whatever closeButton
	 * holds at that moment. An interrupted sleep shows it early, and any exception from
	 * setVisibility is printed and ignored.
	 */
	private void delay() { // delay
	    Thread Timer = new Thread() {
	    public void run() {
	    
	    try {
	    sleep(2000);
	    } catch (InterruptedException e1) {
	        e1.printStackTrace(); }
	    
	       FenbeMexViewer.runOnUiThread(new Runnable() {
	    	   public void run() {
	    	     try {    	    	    	 
	    	    	closeButton.setVisibility(View.VISIBLE);
	    	      } catch (Exception e) {
	    	        e.printStackTrace();
	    	      }
	    	    }
	    	  });
	    }
	  };  
	  Timer.start();
	}

	// show image
	private void ShowImg() {
		
		// remove layout
		try {
			// Exceptions from removing the earlier views are ignored. After a rotation the layout
			// has already been cleared in onConfigurationChanged.
			layout.removeView(closeButton);
			layout.removeView(interstitial);
			} catch (Exception ignored){}

        interstitial = new ImageView(ctx);
        interstitial.setOnClickListener(clickLink);
		// The top padding is 60% of the pin size and the bottom padding a third of diminfo, so
		// dimpin 135 gives 81 px at the top.
		interstitial.setPadding(0, dimpin*6/10, 0, diminfo/3);
        
		// Set image
        try { progressBar.setVisibility(View.GONE);} catch (Exception ignored){}
        extension = extension.toLowerCase(Locale.US);
		
        // Ion animates the gif from flname. Once it completes, a one-shot pre-draw listener sets
        // FIT_XY and the displayWidth by dimh size. This works because the layout params assigned
        // further down already exist by then.
        if (extension.equals("gif")) {
        	Ion.with(interstitial).animateGif(AnimateGifMode.ANIMATE).load(flname).setCallback(new FutureCallback<ImageView>() {
			       @SuppressLint("NewApi")
				@Override
			       public void onCompleted(Exception e, ImageView result) {
			    	   ViewTreeObserver vto = interstitial.getViewTreeObserver(); 
			    	   vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			    		   @Override 
			    		   public boolean onPreDraw() {  
			    			      interstitial.getViewTreeObserver().removeOnPreDrawListener(this); 
			    			      interstitial.setScaleType(ImageView.ScaleType.FIT_XY);
			    			      interstitial.getLayoutParams().width = displayWidth;
			    			      interstitial.getLayoutParams().height = dimh;
			    			      return true; 
			    				     }
			    				});
			       }
			    });
        }
        else {
        	// Other formats are scaled straight to displayWidth by dimh, 994 by 1491 in the first
        	// example.
        	resB1 = Bitmap.createScaledBitmap(bitmap, displayWidth, dimh , false);      
        	drawable = new BitmapDrawable(ctx.getResources(), resB1);   
			interstitial.setImageDrawable(drawable); 
			}

		// The image sits top-centre. The pin, added after it, draws over it at top-centre, the
		// close button goes top-right, and info goes bottom-left.
		RelativeLayout.LayoutParams prm    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prm.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
        prm.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        interstitial.setLayoutParams(prm);  
        
        rlparams    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
     
        RelativeLayout.LayoutParams infoparams    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        infoparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        
        RelativeLayout.LayoutParams rlparams1    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlparams1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        rlparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
        
       pin.setLayoutParams(rlparams1);
       closeButton.setLayoutParams(rlparams);
	   closeButton.setOnClickListener(clickClose);
	   pin.setLayoutParams(rlparams1);
       layout.addView(interstitial);
       layout.addView(pin);
       info.setLayoutParams(infoparams);
              
       // The close button stays hidden until delay shows it.
       closeButton.setVisibility(View.GONE);
       layout.addView(closeButton);
       
       // The info icon sits in its own wrapper with 20 px left padding and diminfo/2 top padding.
       // infoparams places it inside that wrapper.
       RelativeLayout linfo   = new RelativeLayout(ctx);
       RelativeLayout.LayoutParams params_info    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      
       params_info.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
       params_info.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
       linfo.setLayoutParams(params_info);
       
       linfo.setPadding(20, diminfo/2, 0, 0);
       linfo.addView(info);
       
       layout.addView(linfo);
       
       // delay for close button
       delay();     
	}

    /**
     * Posts the request id as a form body to the click endpoint. Uri.Builder encodes the value, so
     * "abc 1" is sent as "id=abc%201".
     */
    private static class SendClick extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
           // report the click to the server
            Log.i(FenbeMex.FenbeMex_TAG,"Click on Interstitial " + RxReqID);
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id", RxReqID);
            String query = builder.build().getEncodedQuery();

            try {
                URL url = new URL("https://servicedb.sdk-host.example/dbscript/regclick.aspx");
                HttpsURLConnection conn = ( HttpsURLConnection ) url.openConnection();

                // The read timeout is 350000 ms and the connect timeout 35000 ms.
                conn.setReadTimeout(350000);
                conn.setConnectTimeout(35000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already opened the connection, so connect adds nothing here.
                conn.connect();

                // Reading the status makes the request complete. The code is discarded and the
                // body is not read, and URL or IO errors are swallowed, so a failed report never
                // affects the click.
                conn.getResponseCode();
            } catch (MalformedURLException ignored) {
            } catch (IOException ignored) {
            }

            return null;
        }
    }


}
