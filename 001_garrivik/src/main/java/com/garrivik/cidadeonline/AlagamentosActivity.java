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
 * Shows a server-rendered map page in a WebView, loaded with the device position (again after a
 * page error), and sends later position changes to the server.
 */
public class AlagamentosActivity extends Activity {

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
	 * Messages from gpsFinder: what 1 reads its last location; 2, 3 and 4 show a status toast.
	 * Every case may trigger updateWeb, which loads the page once, and again after an error's retry.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				mLocation = gpsFinder.getLastLocation();

				// The first fix loads the page and becomes the reference point; later fixes more
				// than DISTANCIA_ATUALIZACAO (30 m) from it are sent to the server.
				if (lastLocation != null) {
					if (lastLocation.distanceTo(mLocation) > AlagamentosActivity.DISTANCIA_ATUALIZACAO) {
						// Off the main thread, where Android refuses network requests.
						new Thread(atualizaLocalizacao).start();
					}
				}
				if (lastLocation == null) {
					updateWeb();
					lastLocation = mLocation;
				}
			}
			// Without a fix the map still loads, using getGPS's last known position or 0,0.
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
	 * Posted 20 s after a page error: lets the page load again, then calls updateWeb if gpsFinder
	 * is running, otherwise starts it, ignoring any start failure.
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
			// Reference comparison: the request is skipped only when both fields hold the same
			// Location object.
			if (mLocation != lastLocation) {
				try {
					atualizarLocalizacao = new URL(
							"https://www.cidadeapp.example/api/atualizarLocalizacaoUsuario.php?token="
									+ AutToken.getToken() + "&latitude="
									+ mLocation.getLatitude()+ "&longitude=" + mLocation.getLongitude());
				} catch (MalformedURLException e) {
				}

				try {
					// getInputStream issues the request; the response is closed unread, and an
					// IOException drops this update.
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
		// requestFeature must come before setContentView, or the window throws.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alagamentos);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		mContext = this;
		// Location updates start here and stop only in onDestroy, so they continue while the
		// activity is paused.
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
		// Looked up again on every resume because onPause clears the field.
		webView = (WebView) findViewById(R.id.webMapa);
		mActivity = this;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Toast.makeText(mActivity, "Erro ao carregar página : " + description,
						Toast.LENGTH_SHORT).show();
				// Callbacks can arrive after onPause set webView to null; the check avoids using
				// the cleared field.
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
		
		// Cache is cleared and disabled so each load fetches the page from the server.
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
		// AutToken reads its preferences through this context, so it must be set before getToken
		// is called.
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
			webView.loadUrl("https://www.cidadeapp.example/api/mapa-do-clima.php?token="+AutToken.getToken() +"&latitude="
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

		// Stays {0.0, 0.0} when no enabled provider has a last known location. Index 0 is
		// latitude, 1 longitude.
		double[] gps = new double[2];
		if (l != null) {
			gps[0] = l.getLatitude();
			gps[1] = l.getLongitude();
		}

		return gps;
	}


}
