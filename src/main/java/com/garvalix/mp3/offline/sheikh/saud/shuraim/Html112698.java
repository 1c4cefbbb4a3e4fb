/*
 * Shows a web page in a WebView inside a toolbar activity, choosing between an asset page named by
 * an intent extra, saved WebView state, or a page given by a string resource. A WebChromeClient
 * subclass answers page requests for geolocation, asking the user for location permission when
 * needed, and onRequestPermissionsResult completes the callback it stored. A WebViewClient
 * subclass routes each navigation through handleUrl, which sends app links and schemes such as
 * tel, sms, mailto, geo, market and vnd.youtube to other apps and records the last URL it handled.
 * Lifecycle methods pass pause and resume to the WebView by reflection, keep cookie syncing in
 * step, and expand the refresh menu item's action view while a page loads.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.Manifest;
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
import android.view.MenuInflater;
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

public class Html112698 extends AndromoActivity {

    WebView webView;
	/**
	 * Both location permissions are requested together under request code 1, which is the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions =
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * -1 means no theme has been chosen yet; onCreate asks ThemeHelper only in that case.
	 */
	int themeResId = -1;
	private int savedIndex = -1;
	private boolean handleSchemesExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built while a page is still
	 * loading can start the refresh animation late.
	 */
	private boolean pageLoading = false;
	MenuItem refreshItem;
	// Geolocation handling
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The pending location callback and origin are kept between the permission request and its
	 * answer, then cleared once the answer is delivered.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	private static ParentChecker parentChecker = new ParentChecker();

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
							 final long currentQuota, final long estimatedSize, final long totalUsedQuota,
							 final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, whatever the current quota is; an estimate
			// of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin,
				final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html112698.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html112698.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED) {
				// Both permissions are already held, so the origin is granted at once; the false
				// third argument keeps WebView from remembering the decision.
				callback.invoke(origin, true, false);
			} else {
				// Kept so the dialog listeners and onRequestPermissionsResult can answer the page
				// later.
				locationCallback = callback;
				locationOrigin = origin;

				final boolean rationale1 = ActivityCompat.shouldShowRequestPermissionRationale(Html112698.this,
						Manifest.permission.ACCESS_FINE_LOCATION);
				final boolean rationale2 = ActivityCompat.shouldShowRequestPermissionRationale(Html112698.this,
						Manifest.permission.ACCESS_COARSE_LOCATION);
				// A rationale dialog is shown if either permission needs one: OK requests both
				// permissions, while Cancel or dismissing the dialog denies the origin straight
				// away.
				if (rationale1 || rationale2) {
					final String message = getString(R.string.location_permission_request);
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html112698.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									locationCallback.invoke(locationOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							locationCallback.invoke(locationOrigin, false, false);
						}
					};

					(new android.support.v7.app.AlertDialog.Builder(Html112698.this))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
				} else {
					// No rationale is needed, so the request goes out directly and its answer
					// arrives in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(Html112698.this, locationPermissions, 1);
				}
			}
		}
    }
	
	/**
	 * Returning true from the navigation callbacks stops the WebView from loading the URL itself;
	 * lastUrl holds the last URL loaded or handed to another app and is used to recover when the
	 * WebView lands on about:blank.
	 */
	private final class UrlOverrideClient extends WebViewClient {
		String lastUrl = "";

		// decides whether the WebView loads the URL or another app opens it
		private boolean handleUrl(final WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			Uri externalUri;
			String url = uri.toString();

			// App links are opened by another app, with a toast if that fails, and are never
			// loaded in the WebView.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.openAppUri(Html112698.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchActionIntent(Intent.ACTION_DIAL, IntentFactory.encode(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			// SMS links are handled here only while handleSchemesExternally is false; otherwise
			// they fall through to the general external branch below.
			if (!handleSchemesExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				externalUri = IntentFactory.encode(uri, 5432);
				launchExternalIntent(externalUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW,
						IntentFactory.encode(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode every remaining URI is either kept in the WebView, if it counts as
			// internal, or converted and opened by another app.
			if (handleSchemesExternally) {
				String externalUrl = null;
				externalUri = null;
				try {
					if (UriUtils.isInternalUri(uri)) {
						// loaded by the WebView itself
						lastUrl = url;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					// If no app can open the converted URL a toast is shown, but the URL still
					// counts as handled.
					try {
						IntentLauncher.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// reported below
				}

				// An exception left externalUri null if it came before or during conversion; a
				// non-null value means conversion succeeded, so the toast names the converted URI
				// instead.
				final Object[] args;
				if (UriUtils.isInternalUri(uri)) {
					args = new Object[]{UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))};
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else {
					args = new Object[]{UriUtils.toDisplayString(uri)};
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, args), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}

			// This asset URL is loaded by the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A blank page is replaced by the last recorded URL: if its scheme is one sent to
			// other apps, handleUrl runs on it again, so after tel:123 the dialer opens for
			// tel:123 once more; otherwise lastUrl is loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean wasExternalRequest = false;
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					wasExternalRequest =
							"andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (wasExternalRequest) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}


			// Ordinary URLs are recorded and loaded by the WebView.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI before starting the activity, so the about:blank recovery sees it even
		 * when no app is found; handleUrl returns true whatever this returns.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
    		lastUrl = uri.toString();

    		try {
    			startActivity(IntentLauncher.createIntent(uri, scheme));
    			return true;
    		} catch (Exception e) {
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    			return false;
    		}
    	}

    	/**
    	 * Passing 0 for noAppResId suppresses the toast when no app can handle the intent.
    	 */
    	private boolean launchActionIntent(final String action, final Uri uri, final int noAppResId) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception e) {
				if (noAppResId != 0) {
					Toast.makeText(getApplicationContext(), noAppResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

    	@Override
    	public final void onLoadResource(final WebView view, final String url) {
    	}

    	@Override
    	public final void onPageFinished(final WebView view, final String url) {
    		// Clears the loading state, collapses the refresh action view, then writes cookies
    		// through CookieSyncManager.
    		pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
    	}

    	@Override
    	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// startRefreshAnimation does nothing until the menu exists; onCreateOptionsMenu
			// catches up by reading pageLoading.
			pageLoading = true;
			startRefreshAnimation();
    	}

		/**
		 * Used from API 24 on, where WebView passes a request object; older versions call the
		 * String overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
			return handleUrl(webView, request.getUrl());
		}

    	@Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

    	@Override
    	public final void onReceivedError(final WebView view, final int errorCode,
    									  final String description, final String failingUrl) {
    	}

    	@Override
    	public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
    		return super.shouldInterceptRequest(view, url);
    	}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is ignored, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			Method m = null;
			try {
				m = WebView.class.getMethod(methodName);
			} catch (NoSuchMethodException e) {
				// ignored
			}
			if (m != null) {
				try {
					m.invoke(webView);
				} catch (IllegalAccessException e) {
					// ignored
				} catch (InvocationTargetException e) {
					// ignored
				}
			}
		}
	}


	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeResId(this);
		}

		setToolbarTitle(R.string.Html112698_activity_title);

        String pageToShow = "";

		// CookieSyncManager is created before getInstance is used in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
	
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlOverrideClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays active for pinch gestures while the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to a viewer app first. If no app handles that type, the bare URL
		// is opened instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			pageToShow = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.saud.shuraim.NAVIGATION_PAGE");
		}
		
		// Priority is the page named by the extra, then saved WebView state, then the page from
		// the string resource.
		if (pageToShow != null && !pageToShow.equals("")) {
			webView.loadUrl("file:///android_asset/Html112698" + pageToShow);
		} else {
			// restore webview state
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else  {
				webView.loadUrl(getString(R.string.Html112698_webview_content));
			}
		}

		// onDelayedAdLoad repeats this same call into the same content layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }


	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// update activity ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is no page
        // left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand and collapse the refresh action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentItemId = item.getItemId();
		// Refresh is consumed even when webView is null.
		if (currentItemId == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// WebView pause and resume are called by reflection through invokeWebViewMethod, with
		// cookie syncing stopped on pause and restarted on resume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		// Only code-1 results with a pending callback are handled here; access is granted only
		// when the result array is non-empty and every entry is granted, so an empty array counts
		// as denied.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			locationCallback.invoke(locationOrigin, granted, false);
			// Cleared so a later result cannot answer the same prompt twice.
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected  boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html112698_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved state is restored in onCreate only when no page extra was supplied.
		webView.saveState(outState);
	}

	/**
	 * Expands the refresh item's action view as the loading indicator, and only once the menu has
	 * been built.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
