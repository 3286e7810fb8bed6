/*
 * Shows an image ad as a floating overlay window from a started service, and handles taps on it
 * and on its close button. onCreate advances a counter in SharedPreferences that runs from 1 to 12
 * and picks the image from it. It loads that image from the FenbeMex cache or downloads it, sizes
 * it from FenbeMex's static screen size, and adds it to the WindowManager at the corner chosen by
 * FenbeMex.PinNotePos. The close button appears two seconds later. Tapping the image sends a click
 * report for the static RxReqID, opens RxLnkTrk in a browser, and then hides the note through
 * FenbeMex, as the close button also does.
 */
package com.fenbemex.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class PinNote extends Service {

	private Drawable dExit;
	private ImageView gif, closeButton;
	private BitmapFactory.Options bmOptions;
	private Context ctx;
	private Bitmap bExit, resbExit;
	/**
	 * Side in pixels of the square close button, a thirteenth of the shorter screen side; for
	 * 1080x1920 that is 1080 / 13 = 83.
	 */
	private int dimclose;
	private String flname;
	private FrameLayout.LayoutParams paraml, 
			paramGif,
			paramClose;

	private FrameLayout rootLayout;
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;

	/**
	 * RxReqID is logged and sent as the click id, and RxLnkTrk is the link opened on tap; this
	 * class reads both but never assigns them.
	 */
	protected static String RxReqID, RxLnkTrk;
	/**
	 * True from onCreate until close, onDestroy or a preferences failure sets it false.
	 */
	public static Boolean viewstate;

	/**
	 * This is a handler for the main thread.
	 */
	Handler handler;

	/**
	 * With no link, nothing is reported or opened, but the note is still hidden. Starting the
	 * browser through the stored context rather than an Activity relies on that context's rules
	 * for starting activities.
	 */
	OnClickListener clickLink = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (RxLnkTrk != null && !RxLnkTrk.isEmpty()) {
				SendClick sendclick = new SendClick();
				sendclick.execute();
				Uri uriUrl = Uri.parse(RxLnkTrk);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				ctx.startActivity(launchBrowser);
			}
			FenbeMex.HidePinNote();
		}
	};

	OnClickListener clickClose = new OnClickListener() {
		@Override
		public void onClick(View v) {
			viewstate = false;
			FenbeMex.HidePinNote();
		}
	};

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override public IBinder onBind(Intent intent) {return null;}

	@Override public boolean onUnbind(Intent intent){
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// If FenbeMex.ctx is null, the first getSharedPreferences call throws inside the try
		// below, so the service stops itself and draws nothing.
		ctx = FenbeMex.ctx;
		boolean check = true;
		String paramsaved = "com.fenbemex.sdk.params";
		viewstate = true;

		Log.i(FenbeMex.FenbeMex_TAG,"Open PinNote "+RxReqID);

		handler = new Handler();
		int numPinNote = 1;
		try{
		SharedPreferences settings = ctx.getSharedPreferences(paramsaved, 0);
		numPinNote = settings.getInt("PinNote", 1);
		int nextPinNote = numPinNote + 1;
		// Cycles the stored counter through 1..12; a stored 12 is shown now and 1 is written for
		// next time.
		if (nextPinNote > 12) {nextPinNote = 1;}
		SharedPreferences.Editor editor = ctx.getSharedPreferences(paramsaved, 0).edit();
		editor.putInt("PinNote", nextPinNote);
		editor.commit();
		}
		catch(Exception e){
			viewstate = false;
			stopSelf();
			check = false;
			try{
				FenbeMex.HidePinNote();
			}
			catch(Exception ee){}
		}

		if(check){

			String extn = "png";
			// Even counters load an animated gif and odd ones a png; 4 gives gif, 7 gives png.
			if ((numPinNote % 2) == 0) {extn = "gif";}

			if (Build.VERSION.SDK_INT > 9) {
				// The png path and the close image download over HTTP synchronously on the main
				// thread, and permitAll keeps StrictMode from rejecting that network use.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			if (FenbeMex.Screen_Res_X < FenbeMex.Screen_Res_Y) {dimclose = (FenbeMex.Screen_Res_X / 13);} else {dimclose = (FenbeMex.Screen_Res_Y / 13);}

			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			// TYPE_PHONE puts the window above other apps. FLAG_NOT_FOCUSABLE leaves key input to
			// whatever is underneath, and WRAP_CONTENT sizes the window to the image.
			params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
					PixelFormat.TRANSPARENT
			);

			// The picked corner is written back into the static PinNotePos, so later notes reuse
			// it instead of choosing again.
			if(FenbeMex.PinNotePos.equals("Random")){
				Random random = new Random();
				int i = random.nextInt(5);
				String[] pos = new String[]{"TopLeft", "TopRight", "BottomLeft", "BottomRight", "Center"};
				if (i > 4) {i = 4;}
				FenbeMex.PinNotePos = pos[i];
			}

			// A value matching none of these names leaves gravity at its default.
			if (FenbeMex.PinNotePos.equals("BottomLeft"))  {params.gravity = Gravity.BOTTOM | Gravity.LEFT;}
			if (FenbeMex.PinNotePos.equals("BottomRight")) {params.gravity = Gravity.BOTTOM | Gravity.RIGHT;}
			if (FenbeMex.PinNotePos.equals("TopLeft"))     {params.gravity = Gravity.TOP | Gravity.LEFT;}
			if (FenbeMex.PinNotePos.equals("TopRight"))    {params.gravity = Gravity.TOP | Gravity.RIGHT;}
			if (FenbeMex.PinNotePos.equals("Center"))	   {params.gravity = Gravity.CENTER;}

			params.x = 0;
			params.y = 0;

			//INITIALIZE
			rootLayout = new FrameLayout(this);
			rootLayout.setPadding(0, 0, 0, 0);

			//CREATE CLOSE BUTTON
			bExit = FenbeMex.loadImgCache("btclose","png");
			// The close image is cached as "btclose"; only on a cache miss is it downloaded and
			// saved.
			if (bExit == null) {
				bExit = LoadImage("http://www.banner-host.example/imgsjar/Close_PinNote.png", bmOptions);
				FenbeMex.saveImgCache(bExit, "btclose","png");
			}
			if (bExit == null) {stopSelf(); return;} // with no close image the note could not be closed
			resbExit = Bitmap.createScaledBitmap(bExit,dimclose,dimclose,false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);

			closeButton = new ImageView(ctx);
			closeButton.setOnClickListener(clickClose);
			closeButton.setImageDrawable(dExit);

			//CREATE PINNOTE
			gif = new ImageView(ctx);

			// The gif is downloaded to the app's files directory on a cache miss, then Ion loads
			// and animates it from that path asynchronously.
			if (extn == "gif"){
					String filename = "PinNote"+numPinNote;
					Bitmap bitmap = FenbeMex.loadImgCache(filename,extn);
					if (bitmap == null) {FenbeMex.downloadFile("http://www.banner-host.example/imgsjar/PinNote"+numPinNote+".gif",filename,extn);}
					flname = ctx.getApplicationContext().getFilesDir().getAbsolutePath()+"/"+filename+"."+extn;

					Ion.with(gif)
							.animateGif(AnimateGifMode.ANIMATE)
							.load(flname)
							.setCallback(new FutureCallback<ImageView>() {
								@SuppressLint("NewApi")
								@Override
								public void onCompleted(Exception e, ImageView imageView) {
									// Runs once, since it removes itself: it stretches the gif to
									// a third of the screen width in portrait, or of the height in
									// landscape. For example, a portrait width of 1080 gives
									// 360x360.
									gif.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
										public boolean onPreDraw() {
											int dim;
											int screen_orientation = getResources().getConfiguration().orientation;
											if (screen_orientation == Configuration.ORIENTATION_PORTRAIT) {dim = (FenbeMex.Screen_Res_X / 3);
											} else {dim = (FenbeMex.Screen_Res_Y / 3);}
											gif.getViewTreeObserver().removeOnPreDrawListener(this);
											gif.setScaleType(ScaleType.FIT_XY);
											gif.getLayoutParams().width = dim;
											gif.getLayoutParams().height = dim;
											return true;
										}
									});
									gif.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
										public void onGlobalLayout() {}
									});
								}
							});

					// Both branches hide the close button and let delay() reveal it after two
					// seconds.
					closeButton.setVisibility(View.GONE);
					delay();
			}
			else{
				BitmapFactory.Options bmOptions;
				bmOptions = new BitmapFactory.Options();
				bmOptions.inSampleSize = 1;
				String filename = "PinNote"+numPinNote;
				Bitmap bitmap = FenbeMex.loadImgCache(filename,extn);
				if (bitmap == null) {
					bitmap = LoadImage("http://www.banner-host.example/imgsjar/PinNote"+numPinNote+".png", bmOptions);
					FenbeMex.saveImgCache(bitmap, filename,extn);
				}
				if (bitmap == null) {stopSelf(); return;} // nothing to show

				int dim;
				if (FenbeMex.Screen_Res_X < FenbeMex.Screen_Res_Y) {dim = (FenbeMex.Screen_Res_X / 3);
				} else {dim = (FenbeMex.Screen_Res_Y / 3);}
				// Scales to a square a third of the shorter side; 1080x1920 gives 360x360,
				// whatever the source aspect ratio.
				Bitmap resbitmap = Bitmap.createScaledBitmap(bitmap,dim,dim,false);
				Drawable drawable = new BitmapDrawable(ctx.getResources(), resbitmap);

				gif.setImageDrawable(drawable);

				closeButton.setVisibility(View.GONE);
				delay();
			}

			gif.setOnClickListener(clickLink);

			paraml = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(paraml);

			int div;
			// Same size as the png scaling, so the FrameLayout slot matches the bitmap.
			if (FenbeMex.Screen_Res_X < FenbeMex.Screen_Res_Y) {div = (FenbeMex.Screen_Res_X / 3);} else {div = (FenbeMex.Screen_Res_Y / 3);}
			paramGif = new FrameLayout.LayoutParams(div, div);
			paramClose = new FrameLayout.LayoutParams(dimclose, dimclose);

			// In the FrameLayout the close button sits at the top-right and the image at the
			// top-left, so they overlap when the button is narrower than the image.
			paramClose.gravity = Gravity.RIGHT;
			paramGif.gravity = Gravity.LEFT;

			closeButton.setLayoutParams(paramClose);
			gif.setLayoutParams(paramGif);

			rootLayout.addView(gif);
			rootLayout.addView(closeButton);

			// Only this call makes the overlay visible; adding an overlay window needs the app's
			// draw-over-other-apps permission.
			windowManager.addView(rootLayout, params);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		viewstate = false;

		try{
			// Wrapped because an early stop leaves rootLayout unadded, or windowManager null, so
			// removal may throw.
			windowManager.removeView(rootLayout);
		}
		catch(Exception e){}
	}

	/**
	 * Gives null when the connection gives no stream, the bytes do not decode, or an IOException
	 * occurs; callers treat null as nothing to show.
	 */
	private Bitmap LoadImage(String URL, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		InputStream in = null;
		try{in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			if (in != null){in.close();}
		}catch (IOException e1){}
		return bitmap;
	}

	/**
	 * Gives a stream only on HTTP 200 and null for any other status or exception. The caller owns
	 * the returned stream.
	 */
	private InputStream OpenHttpConnection(String strURL) throws IOException{
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK){inputStream = httpConn.getInputStream();}
		}
		catch (Exception ex){}
		return inputStream;
	}

	/**
	 * Posts the form body "id=<RxReqID>", URL-encoded by Uri.Builder, and reads the response code
	 * so the request completes. Any failure is ignored and nothing is retried.
	 */
	private static class SendClick extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			Log.i(FenbeMex.FenbeMex_TAG,"Click on PinNote "+RxReqID);

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("id", RxReqID);
			String query = builder.build().getEncodedQuery();

			URL url = null;
			try {
				url = new URL("https://servicedb.banner-host.example/dbscript/regclick.aspx");
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				// Read timeout is 350 seconds and connect timeout 35 seconds.
				conn.setReadTimeout(350000);
				conn.setConnectTimeout(35000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				conn.connect();
				conn.getResponseCode();
			}
			catch(MalformedURLException e){}
			catch(IOException e){}

			return null;
		}
	}

	/**
	 * The handler is created in onCreate on the main thread, so runnables posted here touch views
	 * on that thread.
	 */
	private void runOnUiThread(Runnable runnable){
		handler.post(runnable);
	}

	/**
	 * A plain thread sleeps 2000 ms and then posts the visibility change. An interrupt only prints
	 * its trace, and the button is still shown.
	 */
	private void delay(){
		Thread timer = new Thread() {
			public void run() {
				try {sleep(2000L);}catch (InterruptedException e) {e.printStackTrace();}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {closeButton.setVisibility(ImageView.VISIBLE);}catch (Exception e) {e.printStackTrace();}
					}
				});
			}
		};
		timer.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Calls FenbeMex.getRes with the stored context on every configuration change, such as
		// rotation; the overlay already shown is not resized here.
		FenbeMex.getRes(ctx);
	}
}
