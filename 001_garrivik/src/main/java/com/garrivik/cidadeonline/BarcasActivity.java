package com.garrivik.cidadeonline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrivik.serverlib.GpsFinder;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Same flow as the flood map screen, but loads mapa-barcas.php: a page load with the device
 * position (again after a page error), then position updates sent to the server.
 */
public class BarcasActivity extends Activity {

	private WebView webView;
	private Context mContext;
	static float DISTANCIA_ATUALIZACAO = 30;
	private ProgressBar progress;
	private Activity mActivity;
	private GpsFinder gpsFinder;
	private Location mLocation;
	private Location lastLocation;
	private URL atualizarLocalizacao;
	private Boolean paginaCarregada = false;

	/**
	 * Messages from gpsFinder: what 1 reads its last location; 2, 3 and 4 show a status toast. All
	 * may call updateWeb, which loads the page once, and again after an error's retry.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				mLocation = gpsFinder.getLastLocation();

				// The first fix loads the page and is kept as the reference; fixes more than 30 m
				// away from it are sent to the server.
				if (lastLocation != null) {
					if (lastLocation.distanceTo(mLocation) > BarcasActivity.DISTANCIA_ATUALIZACAO) {
						// Off the main thread, where Android refuses network requests.
						new Thread(atualizaLocalizacao).start();
					}
				}
				if (lastLocation == null) {
					updateWeb();
					lastLocation = mLocation;
				}
			}
			// The map loads even without a fix, falling back to getGPS, which may give 0,0.
			if (msg.what == 2) {
				Toast.makeText(mContext, "Ative seu GPS ou Wifi", Toast.LENGTH_SHORT)
						.show();
				updateWeb();
			}
			if (msg.what == 3) {
				Toast.makeText(mContext, "Localizando sua posição...", Toast.LENGTH_SHORT)
						.show();
				updateWeb();
			}
			if (msg.what == 4) {
				Toast.makeText(mContext, "Não foi possível obter sua localização.",
						Toast.LENGTH_SHORT).show();
				updateWeb();
			}
		}
	};

	/**
	 * Run 20 s after a page error: lets the page load again, then loads it if gpsFinder is running,
	 * otherwise starts it and ignores a failure.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			paginaCarregada = false;
			if (gpsFinder != null) {
				if (gpsFinder.isRun || gpsFinder.isAlive()) {
					updateWeb();
				} else {
					try {
						gpsFinder.start();
					} catch (Exception e) {
					}
				}
			}
		}
	};
	
	public Runnable atualizaLocalizacao = new Runnable() {
		
		@Override
		public void run() {
			// Compares references, not coordinates.
			if (mLocation != lastLocation) {
				try {
					atualizarLocalizacao = new URL(
							"https://www.cidadeapp.example/api/atualizarLocalizacaoUsuario.php?token="
									+ AutToken.getToken() + "&latitude="
									+ mLocation.getLatitude()+ "&longitude=" + mLocation.getLongitude());
				} catch (MalformedURLException e) {
				}

				try {
					// getInputStream sends the request; the body is discarded, and an IOException
					// silently drops the update.
					URLConnection conn = atualizarLocalizacao.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));
					in.close();
				} catch (IOException e) {
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must precede setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		// Reuses the alagamentos layout and menu, so webMapa and progressBar1 come from there.
		setContentView(R.layout.activity_alagamentos);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		mContext = this;
		gpsFinder = new GpsFinder(mContext, handler, 0.5f, GpsFinder.GPS_CONTINUOUS, DISTANCIA_ATUALIZACAO);
		gpsFinder.start();
		progress = (ProgressBar) findViewById(R.id.progressBar1);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Inicialização do Google Analytics Handler.
		EasyTracker.getInstance(this).activityStart(this); // Add o cliente
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alagamentos, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetched on each resume because onPause nulls the field.
		webView = (WebView) findViewById(R.id.webMapa);
		mActivity = this;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Toast.makeText(mActivity, "Erro ao carregar página : " + description,
						Toast.LENGTH_SHORT).show();
				// The null check covers callbacks that arrive after onPause.
				if (webView != null) {
					webView.loadUrl("file:///android_asset/error.html");
					handler.postDelayed(runnable, 20000);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (webView != null) {
					progress.setVisibility(View.INVISIBLE);
					webView.forceLayout();
				}
			}

		});
		
		// No cache is kept, so every load goes to the server.
		webView.freeMemory();
		webView.clearCache(true);

		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLightTouchEnabled(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setAnimationCacheEnabled(false);
		webView.setScrollContainer(false);
		webView.setScrollbarFadingEnabled(false);
		webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		webView.setKeepScreenOn(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		// Must be set before getToken, which reads preferences through this context.
		AutToken.setContext(getApplicationContext());
		// Loads the page if nothing has yet, or a message or retry came while paused.
		updateWeb();
	}

	private void updateWeb() {
		// Loads once, while resumed; later calls do nothing until the retry after a page error
		// clears the flag.
		if (paginaCarregada == false && webView != null) {
			double[] localizacao = getGPS();
			// Example: with no known location the URL ends "&latitude=0.0&longitude=0.0".
			webView.loadUrl("https://www.cidadeapp.example/api/mapa-barcas.php?token="+AutToken.getToken() +"&latitude="
					+ localizacao[0] + "&longitude=" + localizacao[1]);
			paginaCarregada = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView = null;
		Runtime r = Runtime.getRuntime();
		r.gc();
	}
	
	@Override
	protected void onDestroy() {
		gpsFinder.stop_updates();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); // Add o cliente.
	}

	private double[] getGPS() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);

		/*
		 * Loop over the providers backwards and stop at the first
		 * last known location found
		 */
		Location l = null;

		for (int i = providers.size() - 1; i >= 0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}

		// Left at {0.0, 0.0} when no enabled provider has a last known location; index 0 is
		// latitude, 1 longitude.
		double[] gps = new double[2];
		if (l != null) {
			gps[0] = l.getLatitude();
			gps[1] = l.getLongitude();
		}

		return gps;
	}


}
