/*
 * Drives WeatherActivity under Robolectric, launched with the launcher intent, through several
 * areas: the navigation drawer, the about screens, the more-options menu on a weather page, the
 * first-start intro, the review prompt and the analytics log. start() builds a fresh activity and
 * destroys the previous one. play() then moves the paused main-looper clock forward in steps of at
 * most 50 ms and draws the window each step, so animations, fades and delayed posts run as they
 * would on a device. The helpers read state back from several places: the fragment in the frame
 * container, the pager's current item, the last started intent, the latest alert dialog and the
 * EasyTracker log tag. page() waits for a city page's weather and photo before a test touches that
 * page.
 */
package com.selvilor.racingelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartator.racingelements.database.PhotoForLocation;
import com.gartator.racingelements.database.PhotoForLocationDataSource;
import com.gartator.racingelements.database.SavedLocation;
import com.gartator.racingelements.database.SavedLocationDataSource;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers;

/** Drawer (J10), about screens (J11), more options (J8), intro (J1), review prompt (J12), analytics (J17). */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndMenusTest {
    /**
     * The store link that Rate and the review prompt's OK button open.
     */
    private static final String MARKET = "market://details?id=com.selvilor.racingelements";
    private HttpServer server;
    /**
     * Kept between start() calls so that the previous activity can be stopped and destroyed.
     */
    private ActivityController<WeatherActivity> controller;
    private WeatherActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIn.startWeatherServer();
        // The device: frames come as the clock moves, storage is mounted, the player knows the shutter sound.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives any media source a 200 ms duration and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void tearDown() throws Exception {
        StandIn.finishLoads();
        server.stop(0);
    }

    @Test
    public void drawerRowsDoWhatTheySay() {
        start();
        // Rows: 1 is Current Location, 2 and 3 are the saved cities, 6 is Share and 7 is Rate. A
        // city row shows the pager page with its own index and closes the drawer.
        tapRow(3); // Paris
        assertEquals(3, shownPage());
        assertFalse(drawerOpen());
        tapRow(1); // Current Location
        assertEquals(1, shownPage());
        tapRow(2); // San Francisco
        assertEquals(2, shownPage());
        tapRow(6); // Share: a chooser for the share text
        Intent text = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.sample-app.example\r\nRacing Elements is"));
        tapRow(7); // Rate
        assertEquals(MARKET, started().getDataString());
        // With activity checking on, startActivity fails when no activity resolves the intent, so
        // the second Rate tap ends in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app installed
        tapRow(7);
        assertEquals("unable to find market app", ShadowToast.getTextOfLatestToast().trim());
        openDrawer();
        activity.findViewById(R.id.logo_header).performClick();
        play(800);
        assertTrue(frame() instanceof AboutAppFragment);
        // Back from the about screen returns to the pager on the page it showed last, 2.
        activity.onBackPressed();
        play(100);
        assertEquals(2, shownPage());
        drawerButton("Schedule").performClick();
        play(800);
        // The header's Schedule and News buttons select pages 0 and 1 of the pager.
        assertEquals(0, shownPage());
        drawerButton("News").performClick();
        play(800);
        assertEquals(1, shownPage());
    }

    @Test
    public void temperatureScaleRowFlipsTheScaleAndTheTemperatures() throws Exception {
        start();
        boolean celsius = BaseApplication.getInstance().getUsesCelsius();
        int before = temperature(page(2));
        ListView list = activity.findViewById(R.id.list_slidermenu);
        Fragment old = frame();
        // The temperature scale toggle is always the last drawer row.
        tapRow(list.getCount() - 1);
        assertEquals(!celsius, BaseApplication.getInstance().getUsesCelsius());
        // A row view built fresh from the adapter shows the new scale: the active scale in the
        // bold face, the other in the thin face.
        View row = list.getAdapter().getView(list.getCount() - 1, null, list);
        int active = celsius ? R.id.temp_scale_fahrenheit : R.id.temp_scale_celsius;
        int other = celsius ? R.id.temp_scale_celsius : R.id.temp_scale_fahrenheit;
        assertEquals("fonts/Roboto-Bold.ttf fonts/Roboto-Thin.ttf", font(row, active) + " " + font(row, other));
        // The pager fragment is replaced, and the replacement still shows page 2.
        assertTrue(frame() != old);
        assertEquals(2, shownPage());
        int after = temperature(page(2));
        // Example: 20 °C gives 20 × 9 / 5 + 32 = 68 °F, and 68 °F gives (68 − 32) × 5 / 9 = 20 °C.
        // A difference of 1 is allowed because the shown temperatures are already rounded.
        int expected = Math.round(celsius ? before * 9f / 5 + 32 : (before - 32) * 5f / 9);
        assertTrue(before + " -> " + after, Math.abs(after - expected) <= 1);
    }

    @Test
    public void drawerRowsAreMatchedByTitle() {
        SavedLocation monza = new SavedLocation();
        monza.setCityId(3172629);
        monza.setName("Monza");
        monza.setOrdinal(3);
        // Ordinal 3 makes this the third saved city, so its page is 4. Share moves from row 6 to
        // row 7.
        new SavedLocationDataSource().insert(monza);
        start();
        // A third city moves the rows below it down by one; they still do what their titles say.
        tapRow(4);
        assertEquals(4, shownPage());
        tapRow(7);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        // The review prompt finds Rate by its title, in any case; an unknown title means row 1.
        activity.selectMenuItemByTitle("RATE");
        assertEquals(MARKET, started().getDataString());
        // A title no row has falls back to row 1, the Current Location page.
        activity.selectMenuItemByTitle("Nowhere");
        play(800);
        assertEquals(1, shownPage());
    }

    @Test
    public void aboutScreensShowTheirNavBarAndOpenTheirLinks() {
        start();
        openDrawer();
        activity.findViewById(R.id.logo_header).performClick();
        play(800);
        AboutAppFragment app = (AboutAppFragment) frame();
        TextView title = aboutScreen(R.id.about_app_nav_bar, "About");
        app.scrollView.scrollTo(0, 300);
        // After a scroll of 300, a tap on the nav bar title must bring the scroll position back to
        // 0.
        assertTrue(app.scrollView.getScrollY() > 0);
        title.performClick();
        play(800);
        assertEquals(0, app.scrollView.getScrollY());
        activity.findViewById(R.id.nav_bar_drawer_button).performClick();
        play(800);
        assertTrue(drawerOpen());
        // Arguments alternate between a view id and the URI its click should open with
        // ACTION_VIEW.
        assertLinks(R.id.website_button, "http://www.developer-site.example",
                R.id.linkedin_button, "http://www.linkedin.com/in/example-developer",
                R.id.twitter_button, "https://mobile.twitter.com/ExampleDeveloper",
                R.id.email_button, "mailto:developer@mail.example");
        // Rows 4 and 5 open the two other about screens, each checked for its title and photo.
        tapRow(4);
        aboutScreen(R.id.about_paul_henri_nav_bar, "Paul-Henri");
        assertLinks(R.id.website_button, "http://www.photographer-site.example",
                R.id.facebook_button, "https://www.facebook.com/groups/000000000/",
                R.id.twitter_button, "https://twitter.com/ExamplePhotographer");
        tapRow(5);
        aboutScreen(R.id.about_bernard_nav_bar, "Bernard");
    }

    @Test
    public void moreMenuSharesAndOrdersThePhoto() throws Exception {
        keepPhoto(1); // the colour alonso-01-belgium-01
        start();
        View page = page(2);
        // The screenshot is written under Pictures/screenshots and shared as a stream Uri inside a
        // chooser.
        choose(page, "Share Screenshot");
        play(500);
        Intent image = started().getParcelableExtra(Intent.EXTRA_INTENT);
        String shot = ((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        assertTrue(shot, shot.contains("/Pictures/screenshots/racing_elements"));
        try (FileInputStream in = new FileInputStream(shot)) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker: 0xFF << 8 | 0xD8 = 0xFFD8.
            assertEquals(0xFFD8, in.read() << 8 | in.read()); // a JPEG
        }
        choose(page, "Share Photo");
        Intent text = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("/Photo/alonso-01-belgium-01.jpg\r\nFernando Alonso, Belgian"));
        // Only checks that ordering reaches the browser; the form itself is checked in the print
        // test.
        order(page, 1, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the menu no longer offers a screenshot.
        assertFalse(menu(page).contains("Share Screenshot"));
    }

    @Test
    public void printSizesAndPapersGiveTheirProducts() throws Exception {
        keepPhoto(2); // the black-and-white fangio-57-germany-02
        start();
        View paris = page(3); // rain: its photos are all in colour
        String[] sizes = {"Small print, 20x30cm (8x12in)", "Medium print, 30x45cm (12x18in)",
                "Large print, 40x60cm (16x24in)", "Extra Large print, 50x75cm (20x30in)"};
        String[] prices = {"49.00", "89.00", "129.00", "179.00"};
        String[] papers = {"E-Surface Paper (Semi-gloss Finish)", "Metallic Paper (Pearlescent Finish)",
                "True B&W Paper (Matte Finish)"};
        for (int size = 0; size < 4; size++) {
            // Paper row is size % 3, so sizes 0 to 3 get papers 0, 1, 2 and 0. For example, size 3
            // gives the Extra Large print on E-Surface paper at 179.00, in both c_price_1 and
            // total.
            String form = order(paris, size, size % 3);
            assertTrue(form, form.contains("\"1 " + sizes[size] + ", " + papers[size % 3]
                    + "\" /><input type=\"hidden\" name=\"c_price_1\" value=\"" + prices[size] + "\""));
            assertTrue(form.contains("name=\"total\" value=\"" + prices[size] + "\""));
        }
        // A black-and-white photo skips the paper dialog and gets its own paper.
        assertTrue(order(page(2), 3, -1).contains("1 Extra Large print, 50x75cm (20x30in), True B&W Paper (Matte Finish)"));
    }

    @Test
    public void introFadesInOnTheFirstStartAndOkHidesItForGood() {
        start();
        View intro = activity.findViewById(R.id.intro_wrapper);
        View ok = activity.findViewById(R.id.intro_ok_button);
        assertEquals(View.VISIBLE, intro.getVisibility());
        // At 4900 ms the intro has not finished fading in; 4900 + 1500 = 6400 ms is past the 6000
        // ms it needs.
        play(4900);
        ok.performClick(); // not faded in yet: OK does nothing
        assertEquals(View.VISIBLE, intro.getVisibility());
        play(1500); // 5 s, then a 1 s fade
        ok.performClick();
        assertEquals(View.GONE, intro.getVisibility());
        // The seenIntro preference is saved, so the next start keeps the intro hidden.
        assertTrue(prefs().getBoolean("seenIntro", false));
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.intro_wrapper).getVisibility());
    }

    @Test
    public void reviewPromptOnTheTenthSessionOkOpensRate() {
        AlertDialog prompt = promptInSession(10);
        assertEquals("Enjoying Racing Elements?", shadowOf(prompt).getTitle().toString());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MARKET, started().getDataString());
        assertTrue(BaseApplication.getInstance().getHasReviewedApp());
    }

    @Test
    public void reviewPromptComesEveryTenthSessionUntilReviewed() {
        // Session 9 shows no prompt. Later leaves the app unreviewed, so the prompt returns in
        // session 20. No counts as reviewed, so session 30 stays silent.
        assertNull(promptInSession(9));
        press(promptInSession(10), AlertDialog.BUTTON_NEUTRAL); // Later
        assertFalse(BaseApplication.getInstance().getHasReviewedApp());
        press(promptInSession(20), AlertDialog.BUTTON_NEGATIVE); // No
        assertTrue(BaseApplication.getInstance().getHasReviewedApp());
        assertNull(promptInSession(30));
    }

    @Test
    public void activityStartsStopsAndPageViewsReachAnalytics() {
        start();
        List<String> logged = analytics();
        assertTrue(logged.contains("activityStart com.selvilor.racingelements.WeatherActivity"));
        for (String page : new String[] {"GP Schedule", "Current Location", "Saved Location"}) {
            // One event per pager page, with the page title as its action.
            assertTrue(page, logged.contains("send {&t=event, &ec=Weather Pager, &ea=" + page + ", &el=view, &ev=null}"));
        }
        // Stopping the activity must log activityStop as well.
        controller.pause().stop();
        assertTrue(analytics().contains("activityStop com.selvilor.racingelements.WeatherActivity"));
    }

    private void start() {
        if (controller != null) {
            // Only one activity is alive at a time, so dialogs, intents and fragments all come
            // from the newest one.
            controller.pause().stop().destroy();
        }
        // setup() runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(WeatherActivity.class, StandIn.launcherIntent()).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the first frame lays the screen out
    }

    /** Moves the device clock on, drawing the screen as the display does. */
    private void play(long ms) {
        View screen = activity.getWindow().getDecorView();
        // Off-screen canvas the size of the window; the window has a size only after start() has
        // let the first frame lay it out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // Steps of at most 50 ms; for example, play(120) idles 50, 50 and then 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, end - SystemClock.uptimeMillis())));
            // Views animate against the attach info's drawing time, so it is set to the current
            // clock before each draw.
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(canvas);
        }
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Fragment frame() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private int shownPage() {
        return ((ViewPagerActivity) frame()).viewPager.getCurrentItem();
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private void openDrawer() {
        activity.OpenDrawerNavigation();
        play(800);
        assertTrue(drawerOpen());
    }

    private void tapRow(int position) {
        openDrawer();
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, position, 0);
        play(800);
    }

    private View drawerButton(String text) {
        openDrawer();
        ArrayList<View> found = new ArrayList<>();
        ((View) activity.findViewById(R.id.logo_header).getParent()).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String font(View row, int id) {
        // The family name the shadow typeface was created with, for example
        // "fonts/Roboto-Bold.ttf".
        ShadowTypeface typeface = Shadow.extract(((TextView) row.findViewById(id)).getTypeface());
        return typeface.getFontDescription().getFamilyName();
    }

    /** Checks the about screen's nav bar title and photo. */
    private TextView aboutScreen(int navBar, String title) {
        View screen = frame().getView();
        TextView titleView = screen.findViewById(navBar).findViewById(R.id.nav_bar_title);
        assertEquals(title, titleView.getText().toString());
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.scroll_view)).getChildAt(0);
        // The second child of the scroll view's content must show a picture.
        assertTrue(((ImageView) content.getChildAt(1)).getDrawable() != null);
        return titleView;
    }

    private void assertLinks(Object... idsAndLinks) {
        for (int i = 0; i < idsAndLinks.length; i += 2) {
            frame().getView().findViewById((Integer) idsAndLinks[i]).performClick();
            Intent link = started();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(idsAndLinks[i + 1], link.getDataString());
        }
    }

    /** This session has picked the photo for San Francisco already. */
    private static void keepPhoto(long photo) {
        // Saving this row ahead of start() makes the page reuse the given image for this session
        // instead of picking a new one.
        PhotoForLocation kept = new PhotoForLocation();
        kept.setCityId(5391959);
        kept.setPhotoPackId(1);
        kept.setPhotoPackImageId(photo);
        kept.setSessionId(BaseApplication.getInstance().getSessionId());
        new PhotoForLocationDataSource().insert(kept);
    }

    /** Shows the page; its view once its photo is in and the more button shows. */
    private View page(int index) throws Exception {
        ((ViewPagerActivity) frame()).moveToPage(index);
        // Polls up to 200 times: 100 ms of device clock, then 50 ms of real time for the loads
        // that run off the main thread. The matching fragment's saved location index is the page
        // index − 2, so page 2 is the first saved city. Returns once the more button is visible;
        // otherwise fails with an AssertionError.
        for (int i = 0; i < 200; i++) {
            play(100);
            for (Fragment f : frame().getChildFragmentManager().getFragments()) {
                if (f instanceof CurrentWeatherFragment && ((CurrentWeatherFragment) f).getSavedLocationIndex() == index - 2
                        && f.getView().findViewById(R.id.current_weather_more_options).getVisibility() == View.VISIBLE) {
                    return f.getView();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("page " + index);
    }

    private static int temperature(View page) {
        String text = ((TextView) page.findViewById(R.id.current_weather_current_temp)).getText().toString();
        // Drops the last character, the degree sign; for example, "18°" gives 18.
        return Integer.parseInt(text.substring(0, text.length() - 1));
    }

    private List<String> menu(View page) {
        page.findViewById(R.id.current_weather_more_options).performClick();
        play(100);
        // Reads the item titles of the dialog that the more button opens.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        return titles;
    }

    private void choose(View page, String item) {
        // indexOf gives -1 when the menu does not offer the item.
        int position = menu(page).indexOf(item);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, 0);
        play(100);
    }

    /** Buy a print: size row, paper row (-1: no paper dialog); the order form the browser opens. */
    private String order(View page, int size, int paper) throws Exception {
        choose(page, "Buy a Print");
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a print size", shadowOf(sizes).getTitle().toString());
        shadowOf(sizes).clickOnItem(size);
        play(100);
        AlertDialog papers = ShadowAlertDialog.getLatestAlertDialog();
        // When no paper dialog opens, the latest dialog is still the size dialog.
        assertEquals(paper < 0 ? "Choose a print size" : "Choose a paper", shadowOf(papers).getTitle().toString());
        if (paper >= 0) {
            shadowOf(papers).clickOnItem(paper);
            play(100);
        }
        Intent browser = started();
        // The form arrives as a URL-encoded text/html data URI sent to the browser; decoding it
        // lets the tests search its plain HTML.
        assertEquals("com.android.chrome text/html", browser.getComponent().getPackageName() + " " + browser.getType());
        assertTrue(browser.getDataString().startsWith("data:text/html;charset=utf-8,"));
        return URLDecoder.decode(browser.getDataString(), "UTF-8");
    }

    /** Starts the given session and the weather screen (intro seen); the prompt 4 s on, or null. */
    private AlertDialog promptInSession(long session) {
        // The count is stored as session − 1 and the session id is reset, so the session this
        // start opens is number session.
        prefs().edit().putBoolean("seenIntro", true).putLong("sessionCount", session - 1).commit();
        BaseApplication.getInstance().resetSessionId();
        ShadowAlertDialog.reset();
        // Taking the time before start() counts the delays from the activity's start. The prompt
        // must be absent at 3900 ms and present by 4100 ms.
        long shown = SystemClock.uptimeMillis(); // the pager shows as the activity starts
        start();
        play(shown + 3900 - SystemClock.uptimeMillis());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        play(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        play(100);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same preferences file the app reads.
        return BaseApplication.getInstance().getSharedPreferences(BaseApplication.PREFS_NAME, 0);
    }

    private static List<String> analytics() {
        // Only the message text of each entry logged under the EasyTracker tag.
        return ShadowLog.getLogsForTag("EasyTracker").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
