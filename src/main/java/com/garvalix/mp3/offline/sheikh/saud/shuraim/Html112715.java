/*
 * Hosts a WebView that shows either a bundled HTML page chosen by an intent extra or a configured
 * start URL, with JavaScript, DOM storage, databases and zoom turned on. A nested WebViewClient
 * screens each navigation: app links and the dial, SMS, mail, map, store and video schemes are
 * handed to other apps through intents, and other URLs load in place. That client records the last
 * URL it handled so that a later about:blank navigation can be replayed. A nested WebChromeClient
 * grows database quotas and handles geolocation prompts, keeping the pending callback and origin
 * in activity fields until the permission result (request code 1) or the rationale dialog answers.
 * Page start and finish set pageLoading and expand or collapse the refresh action view.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html112715 extends AndromoActivity {
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * depend on onCreate having run first.
     */
    WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which can happen after a page has started loading, so
	 * every use checks for null.
	 */
	MenuItem refreshItem;
	int themeResId = -1;
    private int pendingCode = -1;
	/**
	 * When true, SMS links skip their own branch and every non-internal URL is opened outside the
	 * WebView; with the false set here, those URLs reach the later branches instead.
	 */
	private boolean externalAppHandling = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handler; while false, every site
	 * prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives the five zoom and viewport settings in onCreate, so they are always on or
	 * off together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, the same code onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
    /**
     * Hold a pending geolocation prompt between the permission request and its result;
     * onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

	private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// Reflection lets the activity call WebView.onResume or onPause by name; if either
				// method is missing or throws, the call is silently skipped.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expands the refresh action view to signal loading; called from onPageStarted and, if a load
	 * is already running, from onCreateOptionsMenu.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html112715_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// -1 means the theme id has not been looked up yet.
		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeResId(this);
		}

		setToolbarTitle(R.string.Html112715_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which use this instance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientHandler());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClientHandler());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// MIXED_CONTENT_COMPATIBILITY_MODE is less safe than never allowing mixed content.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) hides the on-screen
		// zoom buttons in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; the URL and MIME type go to any app that can
		// view them. If none exists, IntentLauncher opens the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String urlStr, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(urlStr), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), urlStr);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			webView.loadUrl("file:///android_asset/Html112715" + navigationPage);
		} else {
			// Restore the state if it is not the first time
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// Fresh start: load the initial URL
				webView.loadUrl(getString(R.string.Html112715_webview_content));
			}
		}

		// Fills the content ad slot once the layout exists; onDelayedAdLoad repeats the same call
		// later.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the WebView and cookie syncing run only while the activity is in
		// the foreground.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured so that page callbacks can expand and collapse it; if a load began before the
		// menu existed, it is expanded immediately.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and it leaves the activity only when no earlier
		// page remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		webView.saveState(outState);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the request is interrupted, counts as denial;
		// otherwise one ungranted permission denies. The callback is answered without being
		// remembered, and both fields are cleared so that a later result cannot reuse them.
		if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			geolocationCallback.invoke(geolocationOrigin, allGranted, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	private final class WebClientHandler extends WebViewClient {
		/**
		 * Last URL handled or loaded, used by the about:blank branch to decide what to replay.
		 */
		String lastUrl = "";

		/**
		 * Any failure to build or start the intent shows a toast and returns false; callers ignore
		 * the result and report the URL as handled.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A fallbackMessageId of 0 suppresses the toast on failure.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Newer platforms call this request-based variant; both variants route into
		 * handleUrlOverride.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest req) {
			return handleUrlOverride(webView, req.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is consumed so that nothing loads, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(webView, Uri.parse(url));
		}

		/**
		 * Returns true when the URL was handled here, whether or not an app opened, and false to
		 * let the WebView load it. Checks run in order, so app links win over scheme handling, and
		 * scheme handling wins over the external-handling and about:blank branches.
		 */
		private boolean handleUrlOverride(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// A failed app-link launch shows a toast naming the URI, but the navigation is still
			// consumed.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.openAppUri(Html112715.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is converted to a dial URI and sent to ACTION_DIAL, which opens the
				// dialer without placing a call.
				startIntentWithFallback(Intent.ACTION_DIAL,
						IntentFactory.encode(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!externalAppHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.encode(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalAppHandling) {
				// Internal URIs load in the WebView. Any other URI is converted by IntentFactory
				// and opened externally, and a missing handler app only produces a toast.
				Uri resolvedUri = null;
				String resolvedUrl = null;
				try {
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						resolvedUri = IntentFactory.toExternalUri(uri);
						resolvedUrl = resolvedUri.toString();
					}
					try {
						IntentLauncher.openUrl(webView.getContext(), resolvedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = resolvedUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isInternalUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (resolvedUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = resolvedUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}

			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Rather than show a blank page, lastUrl is parsed again. If its scheme is one of
				// the intent schemes listed here, it goes back through handleUrlOverride, which
				// relaunches the external app; otherwise lastUrl is reloaded in the WebView. No
				// recursion loop occurs, because none of those schemes reaches this branch again.
				uri = Uri.parse(lastUrl);
				boolean intentAction = false;
				if (uri != null) {
					String lastScheme = uri.getScheme();
					intentAction = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}
				if (intentAction) {
					handleUrlOverride(webView, uri);
				} else {
					webView.loadUrl(lastUrl);
				}
				return true;
			}
			// Default case: the URL is recorded and the WebView loads it itself.
			lastUrl = url;
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and collapses the refresh view, then pushes cookies to
			// storage so the finished page's cookies persist.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets pageLoading before updating the menu, so a menu created mid-load also shows the
			// expanded view.
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	private final class ChromeClientHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html112715.this.geolocationEnabled) {

				// When both location permissions are already held, the site is allowed at once.
				// Otherwise the callback and origin are stored, and the user sees a rationale
				// dialog if the platform asks for one, or else the permission request directly.
				// The answer arrives in onRequestPermissionsResult.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html112715.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) ==
						android.content.pm.PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html112715.this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
						android.content.pm.PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geolocationCallback = callback;
					geolocationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Html112715.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html112715.this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

						final Html112715 activity = Html112715.this;
						String message = activity.getString(R.string.location_permission_request);
						// OK launches the request with code 1, while Cancel and dismissing the
						// dialog deny the site without asking the platform.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(activity, Html112715.locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Html112715.this.geolocationCallback.invoke(Html112715.this.geolocationOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								Html112715.this.geolocationCallback.invoke(Html112715.this.geolocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(activity)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						ActivityCompat.requestPermissions(Html112715.this, Html112715.locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled for this screen, so the origin is denied and the answer
				// is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}
}
