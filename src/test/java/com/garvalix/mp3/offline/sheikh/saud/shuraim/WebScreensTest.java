package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The two web screens (separate code each), started as the launcher starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Html112698", "About Page"}, {"Html112715", "Help Page"}});
    }

    private final String name;
    private final String title;
    private final String base;
    private ActivityController<? extends AndromoActivity> controller;
    private final List<ActivityController<?>> started = new ArrayList<>();

    public WebScreensTest(String name, String title) {
        this.name = name;
        this.title = title;
        this.base = "file:///android_asset/" + name + "/";
    }

    private AndromoActivity start(Intent intent) throws Exception {
        Class<? extends AndromoActivity> cls =
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AndromoActivity.class);
        controller = Robolectric.buildActivity(cls, intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName()));
        started.add(controller.setup());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private AndromoActivity start() throws Exception {
        return start(new Intent());
    }

    private static WebView web(AndromoActivity a) {
        return a.findViewById(R.id.webView1);
    }

    private static WebViewClient client(AndromoActivity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    /** A tap on a link, as WebView (API 24+) reports it; true = the screen took it. */
    private static boolean open(AndromoActivity a, String url) {
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(WebScreensTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return client(a).shouldOverrideUrlLoading(web(a), tap);
    }

    private static void pressBack(AndromoActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @After
    public void close() {
        for (ActivityController<?> c : started) c.close();
    }

    @Test
    public void pageLoadsUnderTheScreensTitle() throws Exception {
        AndromoActivity a = start();
        assertEquals(base + "index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(title, a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void eachLinkKindOnThePageStartsItsIntentOrToasts() throws Exception {
        AndromoActivity a = start();
        Map<String, Object[]> kinds = new HashMap<>();
        kinds.put("tel", new Object[] {Intent.ACTION_DIAL, R.string.dialer_not_available});
        kinds.put("sms", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_url});
        kinds.put("smsto", new Object[] {Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url});
        kinds.put("mailto", new Object[] {Intent.ACTION_VIEW, R.string.no_email_clients_configured});
        kinds.put("geo", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location});
        kinds.put("market", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link});
        kinds.put("vnd.youtube", new Object[] {Intent.ACTION_VIEW, R.string.no_app_found_to_open_url});
        String page;
        try (InputStream in = a.getAssets().open(name + "/index.html")) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(page.contains("href=\"page2.html\""));
        Matcher href = Pattern.compile("href=\"([a-z.]+:[^\"]+)\"").matcher(page);
        while (href.find()) {
            String url = href.group(1);
            Object[] expected = kinds.remove(Uri.parse(url).getScheme());
            shadowOf(a.getApplication()).checkActivities(false);
            assertTrue(url, open(a, url));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(url, expected[0], started.getAction());
            assertEquals(url, Uri.decode(started.getDataString()));
            shadowOf(a.getApplication()).checkActivities(true);
            ShadowToast.reset();
            assertTrue(open(a, url));
            assertEquals(url, a.getString((Integer) expected[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue("not on the page: " + kinds.keySet(), kinds.isEmpty());
    }

    @Test
    public void ordinaryLinkStaysInTheWebViewAndAboutBlankReplaysIt() throws Exception {
        AndromoActivity a = start();
        a.getAssets().open(name + "/page2.html").close();
        assertFalse(open(a, base + "page2.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(open(a, "about:blank"));
        assertEquals(base + "page2.html", shadowOf(web(a)).getLastLoadedUrl());
        // a replayed external link goes out again
        open(a, "tel:+15550100");
        shadowOf(a).getNextStartedActivity();
        assertTrue(open(a, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void appLinkOpensTheScreenAtItsPage() throws Exception {
        AndromoActivity a = start();
        assertTrue(open(a, "andromo://" + name + "/page2.html"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getClass().getName(), started.getComponent().getClassName());
        assertEquals(base + "page2.html", shadowOf(web(start(started))).getLastLoadedUrl());
        // no such screen
        assertTrue(open(a, "andromo://Nowhere"));
        assertEquals(a.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsViewedAndWithoutAViewerItsUrlOpens() throws Exception {
        AndromoActivity a = start();
        String url = "http://example.com/files/track.mp3";
        shadowOf(web(a)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 100);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals("audio/mpeg", started.getType());
        // only a browser: the bare URL goes to it
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, http);
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(web(a)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 100);
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void backStepsThroughTheHistoryThenLeaves() throws Exception {
        AndromoActivity a = start();
        shadowOf(web(a)).pushEntryToHistory(base + "index.html");
        shadowOf(web(a)).pushEntryToHistory(base + "page2.html");
        pressBack(a);
        assertEquals(base + "index.html", web(a).getUrl());
        assertFalse(a.isFinishing());
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshReloadsAndIsBusyFromPageStartToFinish() throws Exception {
        AndromoActivity a = start();
        Toolbar bar = a.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        client(a).onPageStarted(web(a), base + "index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client(a).onPageFinished(web(a), base + "index.html");
        assertFalse(refresh.isActionViewExpanded());
        // a menu made while a page loads is busy at once
        client(a).onPageStarted(web(a), base + "index.html", null);
        a.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        AndromoActivity a = start();
        shadowOf(web(a)).pushEntryToHistory(base + "index.html");
        shadowOf(web(a)).pushEntryToHistory(base + "page2.html");
        controller.recreate();
        WebView again = web(controller.get());
        assertEquals(base + "page2.html", again.getUrl());
        assertTrue(again.canGoBack());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        AndromoActivity a = start();
        // Robolectric's framework does not carry out navigateUpTo: check what AppCompat gives it
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), a.getSupportParentActivityIntent().getComponent().getClassName());
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
    }
}
