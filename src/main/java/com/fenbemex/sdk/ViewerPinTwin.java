/*
 * Shows two ad images in one full-screen activity, stacked on tall screens and side by side
 * otherwise; tapping either image opens its own tracking link and reports that tap. The ad data
 * arrives through static fields that are set before the activity starts. onCreate starts
 * ImageDownloadTask, which loads both images and the close, info and pin icons on a background
 * thread and sizes them from the screen. Its onPostExecute then calls ShowImg, which builds the
 * whole view tree on the UI thread; ShowImg rebuilds from scratch on every call, and
 * onConfigurationChanged relies on that. A tap stores which ad was hit in static ClickTwin before
 * SendClick posts that ad's request ID.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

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

public class ViewerPinTwin extends Activity {

	/**
	 * Set to the running instance in onCreate; delay and onPostExecute post their UI work through
	 * it.
	 */
	public static Activity FenbeMexViewer;


	/**
	 * Inputs for the first ad: the image URL (its last three characters choose the GIF path), the
	 * link opened on tap, the ID that SendClick posts, and the offer ID that names the cache file.
	 * The fields ending in 2 play the same roles for the second ad.
	 */
	static protected String RxLnkImg;
	static protected String RxLnkImg2;
	static protected String RxLnkTrk;
	static protected String RxLnkTrk2;
	static protected String RxReqID;
	static protected String RxReqID2;
	static protected String RxOfferId;
	static protected String RxOfferId2;

	private ImageDownloadTask ldImgs;
	/**
	 * Set to this in onCreate before the task starts, because doInBackground uses it to create
	 * views and to build the cache file paths.
	 */
	public static Context ctx;

	private Bitmap adBitmap1;
	private Bitmap adBitmap2;

	private Drawable adDrawable1;

	private RelativeLayout rootLayout;
	private LinearLayout landscapeRootLayout;
	private RelativeLayout ad1Layout;
	private RelativeLayout ad2Layout;
	private LinearLayout adsLayout;
	private LinearLayout linfo;
	private RelativeLayout.LayoutParams rlparams;
	private LinearLayout.LayoutParams params_ll;
	private RelativeLayout.LayoutParams infoparams;
	private RelativeLayout.LayoutParams params_l1;
	private RelativeLayout.LayoutParams params_l2;
	private ImageView closeButton;
	private ScrollView scr;
	/**
	 * Set to true in onCreate; the close click, the back key and onDestroy set it back to false.
	 */
	public static Boolean viewstate;
	/**
	 * Natural pixel sizes of the two ad bitmaps, held as floats so the aspect ratio division keeps
	 * its fraction.
	 */
	private float imgw;
	private float imgh;
	private float imgw2;
	private float imgh2;
	/**
	 * Margin taken off the screen width: a tenth of the shorter screen side, computed once in
	 * doInBackground.
	 */
	private int brd;
	/**
	 * Target sizes of the two ad images, recomputed by ShowImg for the current orientation.
	 */
	private int dimw;
	private int dimw2;
	private int dimh;
	private int dimh2;
	/**
	 * An eighth of the shorter screen side; it is the pin icon's size and the base for the ad
	 * paddings.
	 */
	private int dimpin;
	private int diminfo;
	private Bitmap resB1;
	private Bitmap resB2;
	private ImageView interstitial;
	private ImageView interstitial2;
	private Drawable adDrawable2;
	private ProgressBar prgs;
	/**
	 * Lowercase three-character suffix of the image URL; "gif" makes ShowImg animate the cached
	 * file through Ion.
	 */
	private String ext;
	private String ext2;
	private int dimclose;
	private BitmapFactory.Options bmOptions;
	/**
	 * Height divided by width, e.g. 600 by 300 pixels gives 0.5, so the height follows the width
	 * chosen in ShowImg.
	 */
	private float aspectRatio1;
	private float aspectRatio2;
	private ImageView pin;
	private ImageView pin2;
	private Bitmap bPin1;
	private Drawable dPin1;
	/**
	 * Absolute path of filename.ext in the app files directory; only the GIF path loads from it.
	 */
	private String flname1;
	private String flname2;
	/**
	 * Static so that the static SendClick can read it: 1 posts the first request ID, and any other
	 * value posts the second.
	 */
	private static int ClickTwin;
	private Bitmap bExit;
	private Drawable dExit;
	private Bitmap resbExit;
	private Bitmap bInfo;
	private Bitmap resbPin1;
	private Drawable dInfo;
	private Bitmap resbInfo;
	private ImageView info;

	/**
	 * Stops a second tap from opening the browser and posting a click again.
	 */
	private Boolean clicked;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(FenbeMex.FenbeMex_TAG, "Open PinTwin "+RxReqID );
		Log.i(FenbeMex.FenbeMex_TAG, "Open PinTwin "+RxReqID2 );
		viewstate = true;
		// Full-screen flags go on the window before any content is set.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		scr  = new ScrollView(this);
		rootLayout = new RelativeLayout(this);
		rootLayout.setPadding(0, 0, 0, 0);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		rootLayout.setGravity(Gravity.CENTER);
		rootLayout.setBackgroundColor(Color.BLACK);

		// add a progress bar
		prgs = new ProgressBar(this);
		RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parm.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		prgs.setLayoutParams(parm);
		rootLayout.addView(prgs);
		prgs.setVisibility(View.VISIBLE);
		// Lets disk and network calls reached on the UI thread run without StrictMode throwing;
		// applied only above API level 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		ctx = this;
		FenbeMexViewer = this;
		// With no first image link there is nothing to show, so the activity ends at once; only
		// the first link is checked here.
		if (RxLnkImg != null && !RxLnkImg.equals("")) {

			ldImgs = new ImageDownloadTask();
			ldImgs.execute();

		} else {
			finish();
		}
		clicked = false;

		setContentView(scr);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Refresh the screen resolution and rebuild the layout
		FenbeMex.getRes(ctx);
		// Any of these may still be null before the first ShowImg, and landscapeRootLayout exists
		// only after a landscape build, so the first null ends the clearing and the exception is
		// dropped.
		try {
			linfo.removeAllViews();
			ad1Layout.removeAllViews();
			ad2Layout.removeAllViews();
			adsLayout.removeAllViews();
			rootLayout.removeAllViews();
			scr.removeAllViews();
			landscapeRootLayout.removeAllViews();
		} catch (Exception e) {
		}
		// Till the task has made the views (pin2 is its last), its onPostExecute shows them.
		if (pin2 != null) ShowImg();
	}

	/**
	 * Marks the viewer closed before finishing.
	 */
	View.OnClickListener clickClose = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewstate = false;
			finish();

		}

	};

	/**
	 * If there is no tracking link, or a tap was already handled, the tap only closes the viewer.
	 * Otherwise ClickTwin is set before SendClick starts, since its background work reads it. Then
	 * the link opens through ACTION_VIEW and the viewer closes.
	 */
	View.OnClickListener clickLink = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (RxLnkTrk == null || RxLnkTrk.equals("") || clicked) {

				finish();
			} else {
				clicked = true;
				ClickTwin = 1;
				SendClick sendclick = new SendClick();
				sendclick.execute();
				Uri uriUrl = Uri.parse(RxLnkTrk);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				finish();
			}

		}

	};

	/**
	 * Same steps for the second ad, with ClickTwin set to 2 so that RxReqID2 is posted.
	 */
	View.OnClickListener clickLink2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (RxLnkTrk2 == null || RxLnkTrk2.equals("") || clicked) {

				finish();
			} else {
				clicked = true;
				ClickTwin = 2;
				SendClick sendclick = new SendClick();
				sendclick.execute();
				Uri uriUrl = Uri.parse(RxLnkTrk2);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				finish();
			}

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key marks the viewer closed; the default handling then finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			viewstate = false;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onDestroy() {

		// Covers every exit that does not pass through the close click or the back key.
		viewstate = false;
		super.onDestroy();
	}

	/**
	 * Shows the close button two seconds after ShowImg hides it. The wait runs on a plain thread
	 * and the view change goes through runOnUiThread, because views may only be touched on the UI
	 * thread. Each ShowImg call starts a new timer.
	 */
	private void delay() {
		Thread timer = new Thread() {
			@Override
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				FenbeMexViewer.runOnUiThread(new Runnable() {
					@Override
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

		timer.start();

	}

	private  void ShowImg() {
		// A view that still has a parent cannot be added to another one, so the old tree is taken
		// apart before the same pin, info and close views are reused.
		try {
			ad1Layout.removeAllViews();
			ad2Layout.removeAllViews();
			adsLayout.removeAllViews();
			linfo.removeAllViews();
			rootLayout.removeAllViews();
			scr.removeAllViews();
			landscapeRootLayout.removeAllViews();
		} catch (Exception e1) {
		}
		// The screen size is read again so the widths below match the current orientation; brd and
		// dimpin keep the values from doInBackground.
		FenbeMex.getRes(FenbeMex.ctx);
		adsLayout = new LinearLayout(this);
		params_ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		adsLayout.setLayoutParams(params_ll);
		ad1Layout = new RelativeLayout(this);
		params_l1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params_l1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params_l1.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		ad1Layout.setLayoutParams(params_l1);
		ad1Layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		ad2Layout = new RelativeLayout(this);
		params_l2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params_l2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params_l2.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		ad2Layout.setLayoutParams(params_l2);
		ad2Layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		int display_mode = getResources().getConfiguration().orientation;


		// Portrait stacks the ads, each the full width less brd: 1080 wide with brd 108 gives dimw
		// 972, and a 0.5 ratio gives dimh 486. Landscape puts them side by side: a 1920 by 1080
		// screen gives (1920-108)/2-20 = 886.
		if (display_mode == Configuration.ORIENTATION_PORTRAIT) {

			dimw = (FenbeMex.Screen_Res_X - brd);
			dimh = (int) (dimw * aspectRatio1);
			dimw2 = (FenbeMex.Screen_Res_X - brd);
			dimh2 = (int) (dimw2 * aspectRatio2);
			adsLayout.setOrientation(LinearLayout.VERTICAL);
			adsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			ad1Layout.setPadding(0, (dimpin * 7) / 100, 0, 0);
			ad2Layout.setPadding(0, (dimpin * 7) / 100, 0, 0);
			rootLayout.setPadding(0, 0, 0, 0);
			rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			rootLayout.setGravity(Gravity.CENTER);
		} else {
			dimw = ((FenbeMex.Screen_Res_X - brd) / 2) - 20;
			dimh = (int) (dimw * aspectRatio1);
			dimw2 = ((FenbeMex.Screen_Res_X - brd) / 2) - 20;
			dimh2 = (int) (dimw2 * aspectRatio2);
			adsLayout.setOrientation(LinearLayout.HORIZONTAL);
			adsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			ad1Layout.setPadding(0, 0, 0, 20);
			ad2Layout.setPadding(20, 0, 0, 0);
			rootLayout.setPadding(0, 0, 0, 0);
			rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			rootLayout.setGravity(Gravity.CENTER);
			// Built only in landscape, where it becomes the content view further down.
			landscapeRootLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params_lh = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			landscapeRootLayout
			.setLayoutParams(params_lh);
			landscapeRootLayout.setGravity(Gravity.CENTER);
		}

		interstitial = new ImageView(ctx);
		interstitial.setOnClickListener(clickLink);
		interstitial2 = new ImageView(ctx);
		interstitial2.setOnClickListener(clickLink2);

		try {
			prgs.setVisibility(View.GONE);

		} catch (Exception e1) {

		}
		ext=ext.toLowerCase(Locale.US);
		ext2=ext2.toLowerCase(Locale.US);
		// For a GIF, Ion animates the cached file at flname1. Sizing waits for the first pre-draw,
		// when the view is in the tree and has the layout params set below; FIT_XY then stretches
		// it to dimw by dimh. The listener removes itself so the sizing runs once.
		if(ext.equals("gif"))
		{
			Ion.with(interstitial).animateGif(AnimateGifMode.ANIMATE).load(flname1).setCallback(
					new FutureCallback<ImageView>() {

						@Override
						@SuppressLint("NewApi")
						public void onCompleted(Exception e,
								ImageView result) {
							interstitial
							.getViewTreeObserver()
							.addOnPreDrawListener(
									new OnPreDrawListener() {

										@Override
										public boolean onPreDraw() {
											interstitial.getViewTreeObserver()
											.removeOnPreDrawListener(this);
											interstitial
											.setScaleType(ScaleType.FIT_XY);
											interstitial
											.getLayoutParams().width = dimw;
											interstitial
											.getLayoutParams().height = dimh;
											return true;
										}
									});

						}
					});
		}else
		{
			// Other formats are scaled once to the exact target size; passing false turns off
			// bilinear filtering.
			resB1 = Bitmap.createScaledBitmap(adBitmap1, dimw, dimh, false);
			adDrawable1 = new BitmapDrawable(ctx.getResources(), resB1);
			interstitial.setImageDrawable(adDrawable1);
		}

		if(ext2.equals("gif"))
		{
			Ion.with(interstitial2).animateGif(AnimateGifMode.ANIMATE).load(flname2).setCallback(
					new FutureCallback<ImageView>() {

						@Override
						@SuppressLint("NewApi")
						public void onCompleted(Exception e,
								ImageView result) {
							interstitial2
							.getViewTreeObserver()
							.addOnPreDrawListener(
									new OnPreDrawListener() {

										@Override
										public boolean onPreDraw() {
											interstitial2.getViewTreeObserver()
											.removeOnPreDrawListener(this);
											interstitial2
											.setScaleType(ScaleType.FIT_XY);
											interstitial2
											.getLayoutParams().width = dimw2;
											interstitial2
											.getLayoutParams().height = dimh2;

											return true;
										}
									});

						}
					});
		}
		else
		{
			resB2 = Bitmap.createScaledBitmap(adBitmap2, dimw2, dimh2, false);
			adDrawable2 = new BitmapDrawable(ctx.getResources(), resB2);
			interstitial2.setImageDrawable(adDrawable2);
		}


		rlparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Pins the close button to the top-right corner of rootLayout.
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		RelativeLayout.LayoutParams rlparams1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The pins are centred at the top of their ad layout, over the gap that the image padding
		// leaves above the image.
		rlparams1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		pin.setLayoutParams(rlparams1);
		RelativeLayout.LayoutParams rlparams2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlparams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlparams2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		pin2.setLayoutParams(rlparams2);
		closeButton.setLayoutParams(rlparams);
		closeButton.setOnClickListener(clickClose);
		pin.setLayoutParams(rlparams1);

		// On a tall screen each image is centred with a top padding of 55% of dimpin, e.g. 135
		// gives 74 pixels. Otherwise the images are top-aligned with 60% of dimpin as top padding,
		// e.g. 135 gives 81, plus 10 pixels on their outer sides.
		if ((FenbeMex.Screen_Res_Y > FenbeMex.Screen_Res_X)) {

			interstitial.setPadding(0, (dimpin * 55) / 100, 0, 0);
			interstitial2.setPadding(0, (dimpin * 55) / 100, 0, 0);
			RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			prm.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			interstitial.setLayoutParams(prm);
			RelativeLayout.LayoutParams prm2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			prm2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			interstitial2.setLayoutParams(prm2);

		} else {

			RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			prm.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			interstitial.setLayoutParams(prm);
			interstitial.setPadding(10, (dimpin * 6) / 10, 0, 0);
			RelativeLayout.LayoutParams prm2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			prm2.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
			prm2.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			interstitial2.setLayoutParams(prm2);
			interstitial2.setPadding(0, (dimpin * 6) / 10, 10, 0);

		}
		// A RelativeLayout draws its children in the order they are added, so each pin is drawn
		// over its image.
		ad1Layout.addView(interstitial);
		ad1Layout.addView(pin);
		ad2Layout.addView(interstitial2);
		ad2Layout.addView(pin2);
		adsLayout.setPadding(0, 0, 0, 5);
		adsLayout.addView(ad1Layout);
		adsLayout.addView(ad2Layout);

		// The info icon sits below both ads, indented 30 pixels.
		infoparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		info.setLayoutParams(infoparams);
		info.setPadding(30, 0, 0, 0);

		linfo = new LinearLayout(ctx);
		LinearLayout.LayoutParams params_info = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linfo.setLayoutParams(params_info);
		linfo.setOrientation(LinearLayout.VERTICAL);
		linfo.setPadding(0, 0, 0, 0);

		linfo.addView(adsLayout);
		linfo.addView(info);

		rootLayout.addView(linfo);
		// Hidden until delay shows it two seconds later.
		closeButton.setVisibility(View.GONE);
		rootLayout.addView(closeButton);

		// The screen's shape picks the root: a scrolling view when taller than wide, otherwise the
		// landscape wrapper.
		if ((FenbeMex.Screen_Res_Y > FenbeMex.Screen_Res_X)) {
			scr.addView(rootLayout);
			this.setContentView(scr);

		} else {
			landscapeRootLayout.addView(rootLayout);
			this.setContentView(landscapeRootLayout);

		}
		delay();

	}

	/**
	 * Fills on a background thread the bitmaps, sizes and views that ShowImg reads. Any bitmap
	 * that cannot be loaded returns early, and pin2 is assigned last, so a non-null pin2 means
	 * that every step succeeded.
	 */
	private  class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Takes the last three characters, e.g. ".../ad.gif" gives "gif"; a URL of four
			// characters or fewer gives an empty suffix.
			int nlen=RxLnkImg.length();
			if(nlen>4)
				ext=RxLnkImg.substring(nlen-3, nlen);
			else
				ext="";
			// On the first run these fields are still null, so the first call throws and the
			// exception is dropped.
			try {
				ad1Layout.removeAllViews();
				ad2Layout.removeAllViews();
				adsLayout.removeAllViews();
				rootLayout.removeAllViews();
				linfo.removeAllViews();
				scr.removeAllViews();
				landscapeRootLayout.removeAllViews();
			} catch (Exception e) {
			}
			bmOptions = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution.
			bmOptions.inSampleSize = 1;
			ext=ext.toLowerCase(Locale.US);
			// Cache files are named "g" plus the offer ID plus the suffix, so an offer that shows
			// again reuses its file.
			String filename = "g" + RxOfferId;

			adBitmap1 = FenbeMex.loadImgCache(filename,ext);
			// On a cache miss, a GIF is saved as a raw file, which keeps its frames for Ion, and
			// then decoded from the cache to get its size. Other formats are decoded from the
			// network and then saved.
			if (adBitmap1 == null) {
				if(ext.equals("gif"))
				{
					FenbeMex.downloadFile(RxLnkImg, filename,ext);
					adBitmap1 = FenbeMex.loadImgCache(filename,ext);
				}
				else
				{
					adBitmap1 = FenbeMex.LoadImage(RxLnkImg, bmOptions);
					FenbeMex.saveImgCache(adBitmap1, filename,ext);
				}
			}

			flname1=(ctx.getApplicationContext().getFilesDir().getAbsolutePath()+"/"+filename+"."+ext);

			// A bitmap or icon that could not be had ends the task here: onPostExecute closes the viewer.
			if (adBitmap1 == null) return null;
			imgw=adBitmap1.getWidth();
			imgh=adBitmap1.getHeight();

			aspectRatio1=imgh/imgw;

			// The same steps for the second image.
			nlen=RxLnkImg2.length();
			if(nlen>4)
				ext2=RxLnkImg2.substring(nlen-3, nlen);
			else
				ext2="";
			ext2=ext2.toLowerCase(Locale.US);
			filename = "g" + RxOfferId2;

			adBitmap2 = FenbeMex.loadImgCache(filename,ext2);
			if (adBitmap2 == null) { 
				if(ext2.equals("gif"))
				{
					FenbeMex.downloadFile(RxLnkImg2, filename,ext2);
					adBitmap2 = FenbeMex.loadImgCache(filename,ext2);
				}
				else
				{
					adBitmap2 = FenbeMex.LoadImage(RxLnkImg2, bmOptions);
					FenbeMex.saveImgCache(adBitmap2, filename,ext2);
				}
			}
			flname2=(ctx.getApplicationContext().getFilesDir().getAbsolutePath()+"/"+filename+"."+ext2);
			if (adBitmap2 == null) return null;
			imgw2=adBitmap2.getWidth();
			imgh2=adBitmap2.getHeight();
			aspectRatio2=imgh2/imgw2;
			// Sizes come from the shorter side: on 1080 by 1920, dimclose and dimpin are 135,
			// diminfo is 270 and brd is 108.
			if (FenbeMex.Screen_Res_Y > FenbeMex.Screen_Res_X) {
				dimclose = FenbeMex.Screen_Res_X / 8;
				dimpin = FenbeMex.Screen_Res_X / 8;
				diminfo = FenbeMex.Screen_Res_X / 4;
				brd = FenbeMex.Screen_Res_X / 10;
			} else {
				dimclose = FenbeMex.Screen_Res_Y / 8;
				dimpin = FenbeMex.Screen_Res_Y / 8;
				diminfo = FenbeMex.Screen_Res_Y / 4;
				brd = FenbeMex.Screen_Res_Y / 10;
			}


			// The three icons are each fetched from the network only on a cache miss and then
			// saved under a fixed name.
			bExit = FenbeMex.loadImgCache("btclose","png");

			if (bExit == null) {

				bExit= FenbeMex.LoadImage(
						"http://www.sdk.example/imgsjar/icon_close.png",
						bmOptions);

				FenbeMex.saveImgCache(bExit, "btclose","png");


			}
			if (bExit == null) return null;
			resbExit = Bitmap.createScaledBitmap(bExit, dimclose, dimclose, false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit); 

			closeButton = new ImageView(ctx);
			closeButton.setImageDrawable(dExit);

			bInfo = FenbeMex.loadImgCache("info","png");
			if (bInfo == null) {

				bInfo = FenbeMex.LoadImage(
						"http://www.sdk.example/imgsjar/info.png",
						bmOptions);
				FenbeMex.saveImgCache(bInfo, "info","png");

			}
			if (bInfo == null) return null;
			// The info icon keeps a 3.5 to 1 shape: diminfo 270 gives 270 by 77.
			resbInfo = Bitmap
					.createScaledBitmap(bInfo, diminfo, (int)(diminfo/3.5), false);
			dInfo = new BitmapDrawable(ctx.getResources(), resbInfo); 
			info = new ImageView(ctx);
			info.setImageDrawable(dInfo);


			bPin1 = FenbeMex.loadImgCache("pin1","png");
			if (bPin1 == null) {
				bPin1 = FenbeMex.LoadImage(
						"http://www.sdk.example/imgsjar/pin1.png",
						bmOptions);
				FenbeMex.saveImgCache(bPin1, "pin1","png");
			}
			if (bPin1 == null) return null;
			resbPin1 = Bitmap.createScaledBitmap(bPin1, dimpin, dimpin, false);
			dPin1 = new BitmapDrawable(ctx.getResources(), resbPin1); 
			pin=new ImageView(ctx);
			pin.setImageDrawable(dPin1);
			// Both pins share one drawable; pin2 is set last because onPostExecute treats it as
			// the sign of success.
			pin2=new ImageView(ctx);
			pin2.setImageDrawable(dPin1);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so runOnUiThread calls ShowImg at once.
			if (pin2 == null) {finish(); return;}

			FenbeMexViewer.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowImg();
				}
			});
		}

	}

	/**
	 * Static, so it holds no reference to the activity and reads only the static ClickTwin and
	 * request IDs.
	 */
	private static class SendClick extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String query;
			if(ClickTwin==1)
			{
				Log.i(FenbeMex.FenbeMex_TAG, "Click on PinTwin "+RxReqID );
				// Builds a form-encoded body of the form id=<request ID>.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"id",RxReqID);
				query = builder.build().getEncodedQuery();
			}
			else
			{
				Log.i(FenbeMex.FenbeMex_TAG, "Click on PinTwin "+RxReqID2 );
				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"id", RxReqID2);
				query = builder.build().getEncodedQuery();
			}
			try {
				URL url = new URL("https://servicedb.sdk.example/dbscript/regclick.aspx");
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				// The read timeout is 350 seconds and the connect timeout 35 seconds, both given
				// in milliseconds.
				conn.setReadTimeout(350000);
				conn.setConnectTimeout(35000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// The body is written as UTF-8 before the response is read.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				// Reading the response code makes sure the request is sent and answered; the code
				// itself and any error are ignored.
				conn.getResponseCode();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return null;
		}
	}
}
