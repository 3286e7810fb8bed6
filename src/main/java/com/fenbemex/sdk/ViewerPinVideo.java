/*
 * Shows a full-screen landscape video ad, then a still or animated image once the video ends.
 * Other code fills the static fields and FenbeMex settings before the activity starts. onCreate
 * starts ImageDownloadTask, which on a worker thread loads every bitmap (from the FenbeMex cache
 * first, else over HTTP, then cached), sizes it against the shorter screen side and downloads the
 * video file if it is absent. onPostExecute then builds the layout and starts playback, and delay
 * reveals the close button two seconds later. Clicks on the ad parts post the request id through
 * SendClick and open RxLnkTrk.
 */
package com.fenbemex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * One instance is live at a time as far as the statics go: onCreate points ctx and FenbeMexViewer
 * at the newest instance, and the task and timer threads reach the UI through them.
 */
public class ViewerPinVideo extends Activity {

	/**
	 * Set in onCreate and used by delay, the task and the fade threads to post work to the UI
	 * thread.
	 */
	public static Activity FenbeMexViewer;
	public static Context ctx;
	private ImageView closeButton;
	private ImageView btbar;
	private ImageView icobar;
	private ImageView info;
	private RelativeLayout rootLayout;
	private ProgressBar prgs;
	/**
	 * Set by other code before launch: RefReqId is logged and sent by SendClick, and RxOfferId
	 * keys the cache names ("il", "icobar" and "v" plus the id).
	 */
	protected static String RefReqId;
	protected static String RxOfferId;
	protected static String RxLnkImg;
	/**
	 * Link opened by clickLink and the video touch listener; when null or empty those handlers
	 * only close the viewer.
	 */
	protected static String RxLnkTrk;
	private RelativeLayout barLayout;
	/**
	 * True while the ad is on screen; set false by the back key, the close button and onDestroy.
	 * It stays null until the first landscape onCreate.
	 */
	public static Boolean viewstate;
	private VideoView mVideoView;
	private File video;
	private ImageDownloadTask ldImgs;
	private static ImageView interstitial;
	private BitmapFactory.Options bmOptions;
	private RelativeLayout.LayoutParams rlparams;
	/**
	 * Set in doInBackground from TypeLinkVideo and reused in onPostExecute, so the played path
	 * matches the downloaded one; if neither mode matches it stays empty.
	 */
	private String filename = "";
	private ImageView pin;
	/**
	 * Fade level shared by tictac and refreshIntestitial; static, so it keeps its value across
	 * viewer instances.
	 */
	private static int alpha = 0;
	private static TextView titleView;
	private static TextView subtitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Force landscape; the layout is only built once the activity is
		// not in portrait
		final int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			Log.i(FenbeMex.FenbeMex_TAG, "Open Video " + RefReqId);

			viewstate = true;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			rootLayout = new RelativeLayout(this);
			rootLayout.setPadding(0, 0, 0, 0);
			rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			rootLayout.setBackgroundColor(Color.BLACK);

			// Lifts all StrictMode thread checks on this thread where the policy API exists (SDK
			// above 9).
			if (android.os.Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// These are set before the task is created, because ImageDownloadTask wraps ctx in a
			// field initializer and delay and onPostExecute post through FenbeMexViewer.
			ctx = this;
			FenbeMexViewer = this;

			prgs = new ProgressBar(this);
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			parm.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			prgs.setLayoutParams(parm);

			rootLayout.addView(prgs);
			prgs.setVisibility(View.VISIBLE);

			// A missing id becomes "1", so the cache names are still built, e.g. "il1" for the ad
			// image.
			if (RxOfferId == null || RxOfferId.equals(""))
				RxOfferId = "1";

			// Without a video link the activity closes at once; setContentView below still runs
			// before it goes.
			if (FenbeMex.Link_Video != null && !FenbeMex.Link_Video.equals("")) {
				ldImgs = new ImageDownloadTask();
				ldImgs.execute();
			} else
				finish();

			setContentView(rootLayout);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// activate when user
															// press a key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			viewstate = false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		viewstate = false;
		super.onDestroy();
	}

	/**
	 * Returns null when the stream is null (non-200 reply or a failure inside OpenHttpConnection),
	 * when decoding fails, or when an IOException reaches here, such as a malformed URL.
	 */
	private Bitmap LoadImage(String URL, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			if (in != null)
				in.close();
		} catch (IOException e1) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Gives a stream only for HTTP 200; any other status, or any exception after the connection
	 * object exists (a failed cast or connect included), returns null. URL parsing and
	 * openConnection failures are thrown to the caller.
	 */
	private InputStream OpenHttpConnection(String strURL) throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
		}
		return inputStream;
	}

	/**
	 * Shows the close button two seconds after the layout is built, via the UI thread; an
	 * interrupted sleep still shows it.
	 */
	private void delay() {
		Thread timer = new Thread() {
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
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
		timer.start();

	}

	/**
	 * Everything it needs is fetched before onPostExecute touches the UI. info is the last view
	 * made, and every early return comes before it, so a null info later means some image could
	 * not be had.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

		private Drawable imageDrawable;
		private Bitmap imageBitmap;
		private Bitmap resB1;
		private float imgw;
		private float imgh;
		float dimw;
		/**
		 * Built when the task is created; its files directory is used both for the download check
		 * and for the video path in onPostExecute.
		 */
		ContextWrapper c = new ContextWrapper(ctx);
		Bitmap bExit;
		Bitmap resbExit;
		Drawable dExit;
		/**
		 * True when the video file already existed or downloadFile reported success; onPostExecute
		 * starts playback only then.
		 */
		boolean fok;
		String ext;
		/**
		 * Shorter screen side; the base for every icon, bar and margin size.
		 */
		int dimrif;
		int dimclose;
		int dimpin;
		int diminfo;
		float r;
		float rimg;
		String extimg;
		float dimwimg;
		float dimhimg;

		@Override
		protected Void doInBackground(Void... params) {

			String url = "";
			bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;

			// Integer math before widening: a width of 1280 gives 10240 / 100 = 102.
			float brd = (FenbeMex.Screen_Res_X * 8) / 100;// 8% of width

			// Picks the shorter side as dimrif and the longer as w; 1280x720 gives dimrif 720 and
			// w 1280.
			dimrif = FenbeMex.Screen_Res_X;
			int w = FenbeMex.Screen_Res_Y;
			if (FenbeMex.Screen_Res_X > FenbeMex.Screen_Res_Y) {
				dimrif = FenbeMex.Screen_Res_Y;
				w = FenbeMex.Screen_Res_X;
			}

			extimg = FenbeMex.Ad_Ext;
			String filenameimg = "il" + RxOfferId;
			imageBitmap = FenbeMex.loadImgCache(filenameimg, extimg);
			if (imageBitmap == null) {
				imageBitmap = LoadImage(RxLnkImg, bmOptions);
				FenbeMex.saveImgCache(imageBitmap, filenameimg, extimg);
			}
			// An image that could not be had, here or below, ends the task: onPostExecute closes
			// the viewer.
			if (imageBitmap == null) return null;

			imgw = imageBitmap.getWidth();
			imgh = imageBitmap.getHeight();
			// Width-to-height ratio; only a zero width gives 0, which is replaced by 1 to keep the
			// division below defined.
			rimg = imgw / imgh;
			if (rimg == 0.0f)
				rimg = 1.0f;

			// Fits the image to the short side less the border, then caps the width. With dimrif
			// 720 and brd 102, an 800x600 image gets 618 high and 824 wide; a 2000x500 image would
			// be 2472 wide, so it becomes 1280x320.
			dimhimg = (int) (dimrif - brd);
			dimwimg = (int) (dimhimg * rimg);
			if (dimwimg > w) {
				dimwimg = w;
				dimhimg = (int) (dimwimg / rimg);
			}

			// In bar mode the file name drops GenVideo's first six characters: "abcdef123" gives
			// "vgen123".
			if (FenbeMex.TypeLinkVideo.equals("VideoBar")) {
				filename = "vgen" + FenbeMex.GenVideo.substring(6);
				url = FenbeMex.Link_Video;

				// The text views are only built here; onPostExecute attaches them to the bar.
				titleView = new TextView(FenbeMex.ctx);
				titleView.setTextAppearance(FenbeMex.ctx,
						android.R.style.TextAppearance_DeviceDefault_Large);
				titleView.setTextColor(Color.BLACK);
				titleView.setGravity(128 >> 4);
				titleView.setText(FenbeMex.GenDescr);

				subtitleView = new TextView(FenbeMex.ctx);
				subtitleView.setTextAppearance(FenbeMex.ctx,
						android.R.style.TextAppearance_DeviceDefault_Medium);
				subtitleView.setTextColor(Color.BLACK);
				subtitleView.setGravity(128 >> 4);
				subtitleView.setText(FenbeMex.Download_Bar);

				// The button is scaled to a height of dimrif/6 with its own aspect: a 300x100
				// image on a 720 side gives ratio 0.333, height 120 and width 360.
				String btntmp = FenbeMex.Button_Bar;
				bExit = FenbeMex.loadImgCache(btntmp, "png");
				if (bExit == null) {
					bExit = LoadImage("http://www.assets.example/imgsjar/"
							+ btntmp + ".png", bmOptions);
					FenbeMex.saveImgCache(bExit, btntmp, "png");
				}
				if (bExit == null) return null;
				float imgbtnbarw = bExit.getWidth();
				float imgbtnbarh = bExit.getHeight();
				float ratio = imgbtnbarh / imgbtnbarw;
				if (ratio == 0.0f)
					ratio = 1.0f;

				int dx = (int) (dimrif / 6 / ratio);
				int dy = dimrif / 6;
				resbExit = Bitmap.createScaledBitmap(bExit, dx, dy, false);
				dExit = new BitmapDrawable(ctx.getResources(), resbExit);
				btbar = new ImageView(ctx);
				btbar.setImageDrawable(dExit);

				// Same cache-then-download order for the icon; here ratio is width over height, so
				// a square icon on a 720 side becomes 130x130 (720 / 5.5 truncated).
				bExit = FenbeMex.loadImgCache("icobar" + RxOfferId, "png");
				if (bExit == null) {
					bExit = LoadImage(FenbeMex.Image_Bar, bmOptions);
					FenbeMex.saveImgCache(bExit, "icobar" + RxOfferId, "png");
				}
				if (bExit == null) return null;
				imgbtnbarw = bExit.getWidth();
				imgbtnbarh = bExit.getHeight();
				ratio = imgbtnbarw / imgbtnbarh;
				if (ratio == 0.0f)
					ratio = 1.0f;

				resbExit = Bitmap.createScaledBitmap(bExit,
						(int) (dimrif / 5.5 * ratio), (int) (dimrif / 5.5), false);
				dExit = new BitmapDrawable(ctx.getResources(), resbExit);
				icobar = new ImageView(ctx);
				icobar.setImageDrawable(dExit);
			}

			// Checked separately from the bar mode; only these two values set a file name and URL.
			if (FenbeMex.TypeLinkVideo.equals("Uploaded")) {
				filename = "v" + RxOfferId;
				url = FenbeMex.Link_Video;
			}

			// Defaults to mp4 and renames three spellings of mov to mp4; downloadFile gets the
			// same ext, so the saved and played paths agree.
			ext = FenbeMex.Ad_Ext2;
			if (ext == null || ext.equals(""))
				ext = "mp4";
			if (ext.equals("mov") || ext.equals("MOV") || ext.equals("Mov"))
				ext = "mp4";

			video = new File(c.getFilesDir().getPath() + "/" + filename + "."
					+ ext);
			// An existing file is reused as-is; nothing checks its size or age.
			if (!video.exists())
				fok = FenbeMex.downloadFile(url, filename, ext);
			else
				fok = true;

			// On a 720 side: close and pin are 90 px squares, info is 144x41 (144 / 3.5
			// truncated).
			dimclose = dimrif / 8;
			dimpin = dimrif / 8;
			diminfo = dimrif / 5;

			// From here url is the base for the fixed icons; their cache keys differ from the
			// downloaded file names.
			url = "http://www.assets.example/imgsjar/";

			bExit = FenbeMex.loadImgCache("btclose", "png");
			if (bExit == null) {
				bExit = LoadImage(url + "ad_icon_close.png", bmOptions);
				FenbeMex.saveImgCache(bExit, "btclose", "png");
			}
			if (bExit == null) return null;
			resbExit = Bitmap.createScaledBitmap(bExit, dimclose, dimclose,
					false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);
			closeButton = new ImageView(ctx);
			closeButton.setImageDrawable(dExit);

			bExit = FenbeMex.loadImgCache("pin1", "png");
			if (bExit == null) {
				bExit = LoadImage(url + "pin1.png", bmOptions);
				FenbeMex.saveImgCache(bExit, "pin1", "png");
			}
			if (bExit == null) return null;
			resbExit = Bitmap.createScaledBitmap(bExit, dimpin, dimpin, false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);
			pin = new ImageView(ctx);
			pin.setImageDrawable(dExit);

			bExit = FenbeMex.loadImgCache("info", "png");
			if (bExit == null) {
				bExit = LoadImage(url + "ad-info.png", bmOptions);
				FenbeMex.saveImgCache(bExit, "info", "png");
			}
			if (bExit == null) return null;
			resbExit = Bitmap.createScaledBitmap(bExit, diminfo,
					(int) (diminfo / 3.5), false);
			dExit = new BitmapDrawable(ctx.getResources(), resbExit);
			info = new ImageView(ctx);
			info.setImageDrawable(dExit);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A missing image leaves info null and closes the viewer without building any layout.
			if (info == null) {finish(); return;}

			// onPostExecute already runs on the UI thread, so runOnUiThread runs this body at
			// once.
			FenbeMexViewer.runOnUiThread(new Runnable() {
				public void run() {

					try {
						rootLayout.removeView(closeButton);
					} catch (Exception e) {

					}
					prgs.setVisibility(View.GONE);

					// Lower-casing makes "GIF" take the animated path too.
					extimg = extimg.toLowerCase(Locale.US);

					interstitial = new ImageView(FenbeMex.ctx);
					
					// Animated images are loaded again from RxLnkImg by Ion; the bitmap decoded
					// earlier only supplied the sizes. The pre-draw listener removes itself, so
					// the size is applied once, before the first frame.
					if (extimg.equals("gif")) {
						Ion.with(interstitial).animateGif(AnimateGifMode.ANIMATE)
								.load(RxLnkImg)
								.setCallback(new FutureCallback<ImageView>() {
									@SuppressWarnings("deprecation")
									@SuppressLint("NewApi")
									@Override
									public void onCompleted(Exception e,
											ImageView result) {
										ViewTreeObserver vto = interstitial.getViewTreeObserver();
										vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                					            @Override
												public boolean onPreDraw() {      
                					               interstitial.getViewTreeObserver().removeOnPreDrawListener(this);
                					               interstitial.setScaleType(ImageView.ScaleType.FIT_XY);
                					               interstitial.getLayoutParams().width = (int)dimwimg;
                					               interstitial.getLayoutParams().height = (int)dimhimg;
                					               return true;    
                					               }});
											}

								});

					} else {
						// Still images reuse the decoded bitmap, scaled to the fitted size worked
						// out in doInBackground.
						resB1 = Bitmap.createScaledBitmap(imageBitmap,
								(int) dimwimg, (int) dimhimg, false);
						imageDrawable = new BitmapDrawable(ctx.getResources(),
								resB1);
						interstitial.setImageDrawable(imageDrawable);
					}

					interstitial.setOnClickListener(clickLink);

					// Close goes top right, info top left and the pin top centre.
					rlparams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

					RelativeLayout.LayoutParams infoparams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					infoparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					infoparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

					RelativeLayout.LayoutParams rlparams1 = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					rlparams1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					rlparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					pin.setLayoutParams(rlparams1);

					closeButton.setLayoutParams(rlparams);

					closeButton.setOnClickListener(clickClose);
					pin.setLayoutParams(rlparams1);

					/******************* Video part **********************/
					mVideoView = new VideoView(ctx);
					mVideoView.setMediaController(null);
					mVideoView.setVideoPath(c.getFilesDir().getPath() + "/"
							+ filename + "." + ext);

					// Any touch, including the first down event, opens the link and is consumed.
					// Like clickLink it reads this class's RxLnkTrk: CacheVideo rewrites FenbeMex's.
					mVideoView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (RxLnkTrk != null
									&& !RxLnkTrk.equals("")) {
								SendClick sendclick = new SendClick();
								sendclick.execute();
								Uri uriUrl = Uri.parse(RxLnkTrk);
								Intent launchBrowser = new Intent(
										Intent.ACTION_VIEW, uriUrl);
								startActivity(launchBrowser);
								finish();
							} else
								finish();
							return true;
						}
					});

					// After playback the video is hidden and the image shown. In Uploaded mode
					// barLayout is null; the exception is caught after the first two steps have
					// run.
					mVideoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									FenbeMexViewer.runOnUiThread(new Runnable() {
										public void run() {
											try {
												mVideoView
														.setVisibility(View.GONE);
												interstitial
														.setVisibility(View.VISIBLE);
												barLayout
														.setVisibility(View.GONE);

											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							});

					// The video fills the screen inside a margin of half the pin size: 45 px per
					// side on a 720 side.
					RelativeLayout.LayoutParams params_video = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					params_video.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					params_video.setMargins((int) (dimpin * 0.5),
							(int) (dimpin * 0.5), (int) (dimpin * 0.5),
							(int) (dimpin * 0.5));
					mVideoView.setLayoutParams(params_video);
					rootLayout.addView(mVideoView);
					/*********************************************************/

					RelativeLayout.LayoutParams interstparams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					interstparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					// These params are set before the image is added and before it is drawn, so
					// the GIF pre-draw listener finds them.
					interstitial.setLayoutParams(interstparams);
					interstitial.setVisibility(View.GONE);

					// Bar mode: a white strip dimrif/5 high along the bottom, with the button on
					// the right and, on the left, the icon beside a column of title over
					// subtitle-and-stars.
					if (FenbeMex.TypeLinkVideo.equals("VideoBar")) {
						barLayout = new RelativeLayout(FenbeMex.ctx);
						RelativeLayout.LayoutParams params_lh = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, dimrif / 5);
						barLayout.setLayoutParams(params_lh);
						barLayout.setBackgroundColor(Color.WHITE);
						params_lh.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
								RelativeLayout.TRUE);

						RelativeLayout lhbt = new RelativeLayout(FenbeMex.ctx);
						RelativeLayout.LayoutParams params_lhbt = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lhbt.setLayoutParams(params_lhbt);

						params_lhbt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
								RelativeLayout.TRUE);
						params_lhbt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						btbar.setPadding(0, 0, dimrif / 8, 0);
						btbar.setOnClickListener(clickLink);
						lhbt.addView(btbar);
						barLayout.addView(lhbt);

						RelativeLayout lhic = new RelativeLayout(FenbeMex.ctx);
						RelativeLayout.LayoutParams params_lhic = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lhic.setLayoutParams(params_lhic);
						params_lhic.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						params_lhic.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

						icobar.setPadding(dimrif / 12, 0, 0, 0);
						icobar.setOnClickListener(clickLink);

						LinearLayout lico = new LinearLayout(FenbeMex.ctx);
						LinearLayout.LayoutParams params_lico = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lico.setLayoutParams(params_lico);
						lico.setOrientation((LinearLayout.HORIZONTAL));

						LinearLayout lstartxt = new LinearLayout(FenbeMex.ctx);
						LinearLayout.LayoutParams params_lstartxt = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						lstartxt.setLayoutParams(params_lstartxt);
						lstartxt.setOrientation(LinearLayout.HORIZONTAL);
						lstartxt.setPadding(0, 0, 0, 0);

						LinearLayout ltxt = new LinearLayout(FenbeMex.ctx);
						LinearLayout.LayoutParams params_ltxt = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						ltxt.setLayoutParams(params_ltxt);

						ltxt.setOrientation(LinearLayout.VERTICAL);
						ltxt.setPadding(dimrif / 20, 0, 0, 0);
						
						LinearLayout lstr = new LinearLayout(FenbeMex.ctx);
						lico.addView(icobar);

						RatingBar bar1;
						
						LinearLayout.LayoutParams params_lstar = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						
						
						// From SDK 11 on, the default rating bar is shrunk to 0.34 of its size
						// around its top-left corner, since setScaleX and setScaleY need that
						// level; older systems use the small rating style instead.
						if(Build.VERSION.SDK_INT > 10)
						{
							LinearLayout.LayoutParams params_lstr = new LinearLayout.LayoutParams(
									dimrif,
									dimrif / 5);
							lstr.setLayoutParams(params_lstr);
							lstr.setPadding(dimrif / 48, 0, 0, 0);

							bar1 = new RatingBar(FenbeMex.ctx, null);
							bar1.setPadding(0,dimrif / 55,0,0);
							bar1.setNumStars(5);
							bar1.setStepSize(0.1f);
							bar1.setPivotX(0.0f);
							bar1.setPivotY(0.0f);
							bar1.setScaleX(0.34f);
							bar1.setScaleY(0.34f);
							bar1.setLayoutParams(params_lstar);
							params_lstar.gravity = Gravity.TOP;
						} else
						{
							LinearLayout.LayoutParams params_lstr = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							lstr.setLayoutParams(params_lstr);
							lstr.setPadding(dimrif / 48, 0, 0, 0);


							bar1 = new RatingBar(
									FenbeMex.ctx, null,
									android.R.attr.ratingBarStyleSmall);

							bar1.setNumStars(5);
							bar1.setStepSize(0.1f);
							bar1.setPadding(0,dimrif / 55,0,0);
							bar1.setLayoutParams(params_lstar);
						}
						// A Rate_Bar that does not parse leaves the rating at 0; steps of 0.1 let
						// "4.3" show as 4.3 stars.
						float frt = 0.0f;
						try{
							frt = Float.parseFloat(FenbeMex.Rate_Bar);
						}catch (Exception e){
							e.printStackTrace();
						}
						try {

					           bar1.setStepSize(0.1f);
					           bar1.setNumStars(5);
							bar1.setRating(frt);
						} catch (Exception e) {
							
						}


						
						
						titleView.setOnClickListener(clickLink);
						subtitleView.setPadding(0, 0, 0, 0);
						subtitleView.setOnClickListener(clickLink);
						lstartxt.addView(subtitleView);
						lstr.addView(bar1);
						lstartxt.addView(lstr);
						ltxt.addView(titleView);
						ltxt.addView(lstartxt);

						lico.addView(ltxt);
						lhic.addView(lico);
						barLayout.addView(lhic);
						rootLayout.addView(barLayout);
					}

					// Children draw in the order added, so the image, pin, close button and info
					// sit above the video and the bar.
					rootLayout.addView(interstitial);
					rootLayout.addView(pin);

					info.setLayoutParams(infoparams);
					info.setOnClickListener(clickLink);
					// Hidden until delay() shows it two seconds later.
					closeButton.setVisibility(View.GONE);

					rootLayout.addView(closeButton);

					RelativeLayout linfo = new RelativeLayout(ctx);
					RelativeLayout.LayoutParams params_info = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params_info
							.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					params_info.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

					linfo.setLayoutParams(params_info);
					// Fixed 20 px inset, not scaled to the screen.
					linfo.setPadding(20, 0, 0, 0);
					linfo.addView(info);

					rootLayout.addView(linfo);

					// Without the video file the screen keeps only the overlays. Rotations 90 and
					// 270 leave the angle at 0; only 180 turns the view.
					if (fok) {
						if (android.os.Build.VERSION.SDK_INT > 10) {
							int angle = 0;
							switch (getWindowManager().getDefaultDisplay()
									.getRotation()) {
							case Surface.ROTATION_0:
								angle = 0;
								break;
							case Surface.ROTATION_180:
								angle = 180;
								break;
							}
							mVideoView.setRotation(angle);
						}
						mVideoView.requestFocus();
						mVideoView.start();
					}
					// Outside demo mode a FenbeMex cache load starts once the ad is on screen.
					if (!FenbeMex.Demo) {
						FenbeMex.LoadCacheASynch loadCache = new FenbeMex.LoadCacheASynch();
						loadCache.execute();
					}
					delay();
				}
			});
		}

	}

	/**
	 * tictac and refreshIntestitial call each other on new threads; the chain stops once alpha
	 * reaches 256, so from 0 it makes 255 refreshes.
	 */
	private void tictac() {
		Thread tmr = new Thread() {
			public void run() {

				alpha = alpha + 1;

				if (alpha < 256)
					refreshIntestitial();
				try {
					sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		};
		tmr.start();
	}

	private void refreshIntestitial() {
		Thread RefreshInt = new Thread() {
			public void run() {
				FenbeMexViewer.runOnUiThread(new Runnable() {
					@SuppressLint("NewApi")
					public void run() {

						// setImageAlpha exists from SDK 16 and takes 0 to 255; older systems use
						// setAlpha.
						if (android.os.Build.VERSION.SDK_INT > 15) {
							interstitial.setImageAlpha(alpha);
						} else {
							interstitial.setAlpha(alpha / 255);
						}
						titleView.setAlpha(alpha / 255);
						subtitleView.setAlpha(alpha / 255);
					}
				});
				tictac();
			}
		};
		RefreshInt.start();
	}

	/**
	 * Clears the flag before closing, as the back key does.
	 */
	View.OnClickListener clickClose = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewstate = false;
			finish();
		}
	};

	/**
	 * Shared by the image, info icon, bar button, icon, title and subtitle: with a link it records
	 * the click in the background, opens the link through ACTION_VIEW and closes; without one it
	 * only closes.
	 */
	View.OnClickListener clickLink = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (RxLnkTrk != null && !RxLnkTrk.equals("")) {
				SendClick sendclick = new SendClick();
				sendclick.execute();
				Uri uriUrl = Uri.parse(RxLnkTrk);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				finish();
			} else
				finish();
		}
	};

	/**
	 * Static, so it holds no activity; it reads RefReqId when it runs. The reply and any failure
	 * are ignored.
	 */
	private static class SendClick extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Log.i(FenbeMex.FenbeMex_TAG, "Click on Video " + RefReqId);
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("id",
					RefReqId);
			// Form body is the encoded query, e.g. RefReqId "a b" gives "id=a%20b".
			String query = builder.build().getEncodedQuery();

			try {
				// connect to the server
				URL url = new URL("https://servicedb.clicks.example/dbscript/regclick.aspx");
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				// Allows 35 s to connect and 350 s to read.
				conn.setReadTimeout(350000 /* milliseconds */);
				conn.setConnectTimeout(35000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// get the output stream, and write in it
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				// getOutputStream has already connected; getResponseCode below makes the request
				// finish, and its value is not checked.
				conn.connect();
				// get the response
				conn.getResponseCode();
			} catch (MalformedURLException e1) {
				// malformed url
			} catch (IOException e) {
				// IO error
			}
			return null;
		}
	}

}
