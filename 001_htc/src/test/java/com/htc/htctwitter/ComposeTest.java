/*
 * Drives the tweet and direct-message composers under Robolectric against local servers, and
 * checks what a user's taps leave on the served timeline, in the app's content providers and in
 * the dialogs shown. Before each test, start gets the servers, the phone Application and a bob
 * login from TwitterHost, and stop shuts the servers after it. The helpers act out the user's
 * steps: open signs alice in and builds a composer, attach walks the photo chooser, locate sets up
 * the shadow LocationManager, and post presses update and waits for the screen to close. Results
 * are read back through a fresh alice login (lastTweet), the qtext provider (qtexts) or the top
 * dialog (shownMessage).
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.servers.LocalServers;
import com.htc.servers.media.PhotoHost;
import com.sun.net.httpserver.HttpsExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Composing a tweet, reply, retweet or direct message; photo, location, short links, quick texts. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    /**
     * Stopped after every test in stop; the photo-host test also adds handlers to it.
     */
    private LocalServers twitter;

    private Application app;

    /**
     * bob's own API wrapper, used to post the status alice replies to and to read the direct
     * messages she sends.
     */
    private TwitterApiWrapper bob;

    @Before
    public void start() throws Exception {
        twitter = TwitterHost.twitter();
        app = TwitterHost.phone();
        // isUpdating is a static flag that the composers read and set, so it is cleared here to
        // keep one test's leftover value out of the next.
        TwidroidActivity.isUpdating = false;
        bob = TwitterHost.login("bob", "builder");
    }

    /** Opens the composer with the intent, alice signed in first unless signedOut. */
    private <T extends TweetInput> T open(Class<T> composer, Intent intent, boolean signedOut) throws Exception {
        // The || stops at the first true term, so signIn runs only when signedOut is false and no
        // cached API exists; an alice who is already signed in is not signed in twice, and
        // signedOut leaves the app without any account.
        assertTrue(signedOut || TwidroidActivity.getCachedApi(app) != null || TwitterHost.signIn("alice", "wonderland"));
        // setup() takes the activity through create, start and resume, so its views exist and its
        // intent has been handled when it is returned.
        return Robolectric.buildActivity(composer, intent).setup().get();
    }

    private TweetInputBox open() throws Exception {
        return open(TweetInputBox.class, null, false);
    }

    @After
    public void stop() {
        twitter.stop();
    }

    private TwitterApiWrapper.Tweet lastTweet() throws Exception {
        // A fresh login reads the timeline from the server rather than from the app's local store;
        // entry 0 is taken as the latest post, which the assertions rely on.
        return TwitterHost.login("alice", "wonderland").getUserTimeline().get(0);
    }

    private static void post(TweetInputBox box) throws Exception {
        // Posting runs in the background; the composer finishing is the only sign that the update
        // went through.
        box.updateButton.performClick();
        // If await comes back false, assertTrue fails the test instead of letting it go on to read
        // an old timeline.
        assertTrue(TwitterHost.await(box::isFinishing));
    }

    private String picture(String name) throws Exception {
        // A real PNG is written to the cache directory so that the upload path has a file it can
        // decode.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f).toString();
    }

    /** Attaches a picture as the user does: the photo button, the gallery, the picture it answers. */
    private static void attach(TweetInputBox box, String picture) {
        // The photo button opens a dialog of sources; collect gathers every view in that dialog so
        // its list can be found.
        box.photoButton.performClick();
        List<View> views = new ArrayList<View>();
        TwitterHost.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof ListView) {
                ((ListView) v).performItemClick(null, 1, 1); // the gallery
            }
        }
        // Robolectric only records the gallery request, so the test checks its action and then
        // answers it with the picture's URI as the result data.
        Intent pick = shadowOf(box).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(box).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture)));
    }

    /** The phone's location: GPS on with this last fix, or (no fix given) off. */
    private void locate(double... latLng) {
        // The fine-location permission is granted first, so the composer's location lookup can
        // read the providers.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // The network provider is switched off, so GPS is the only source; with no coordinates
        // given, GPS is switched off too and no source is on.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, latLng.length > 0);
        // A last fix is stored even when GPS is off; its 0,0 is then never used, because the
        // provider reports disabled.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latLng.length > 0 ? latLng[0] : 0);
        here.setLongitude(latLng.length > 0 ? latLng[1] : 0);
        // The fix is stamped with the current time rather than left at 0, so it reads as recent.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private List<String> qtexts() {
        List<String> texts = new ArrayList<String>();
        // Sorted by content: in a byte-order comparison the capital O of "On my way" comes before
        // lowercase letters, which is why that text leads the lists the assertions expect.
        Cursor c = app.getContentResolver().query(Uri.parse("content://qtext"), null, null, null, "content");
        while (c.moveToNext()) {
            texts.add(c.getString(c.getColumnIndex("content")));
        }
        // The cursor is closed here; each call opens a new query.
        c.close();
        return texts;
    }

    /** Types the text into a quick-text screen's field and presses its confirm button. */
    private static void save(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.userText)).setText(text);
        ((Button) screen.findViewById(R.id.confirm)).performClick();
    }

    /** The text of the dialog on top, once the main thread has run what is due within ms. */
    private static String shownMessage(long ms) {
        // idleFor runs the main-thread tasks due within ms, so a dialog posted with a delay is on
        // screen before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The text is taken from the newest dialog's standard message view, so the dialog checked
        // must be the last one opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 1: the count goes down, over 140 the update is refused, the tweet reaches the timeline. */
    @Test
    public void tweetCountsDownRefusesOver140AndPosts() throws Exception {
        TweetInputBox box = open();
        // With an empty field the counter shows the full 140 and update stays disabled.
        assertEquals("140", box.mRemainingWords.getText().toString());
        assertFalse(box.updateButton.isEnabled());
        // new char[141] holds 141 '\0' characters, and replace turns each one into 'x', so the
        // counter goes to 140 − 141 = −1.
        box.textMessage.setText(new String(new char[141]).replace('\0', 'x'));
        assertEquals("-1", box.mRemainingWords.getText().toString());
        assertFalse(box.updateButton.isEnabled());
        // sendTweet is called directly, around the disabled button; isUpdating staying false shows
        // the code itself refuses the over-long text.
        box.sendTweet();
        assertFalse(TwidroidActivity.isUpdating);
        box.textMessage.setText("hello from the composer");
        // "hello from the composer" is 23 characters, and 140 − 23 = 117.
        assertEquals("117", box.mRemainingWords.getText().toString());
        post(box);
        assertEquals("hello from the composer", lastTweet().text);
        // The local store must hold exactly one row with this message, so the post is saved once
        // and only once.
        assertEquals(1, app.getContentResolver().query(TwitterApiWrapper.Tweet.CONTENT_URI, null, "message=?",
                new String[] {"hello from the composer"}, null).getCount());
    }

    /** Job 2: the plug-in's REPLY and RETWEET intents, and text shared from another app. */
    @Test
    public void replyRetweetAndSharedText() throws Exception {
        TwitterApiWrapper.Tweet asked = bob.updateTweet("anyone there?");
        // The REPLY action carries the default text and the id of the status being answered.
        Intent reply = new Intent("com.htc.htctwitter.REPLY").putExtra("default", "@bob").putExtra("in_reply_to_id", asked.id);
        // The manifest must route the plug-in's REPLY action to TweetInputBox.
        assertEquals(TweetInputBox.class.getName(),
                app.getPackageManager().resolveActivity(reply, 0).activityInfo.name);
        TweetInputBox box = open(TweetInputBox.class, reply, false);
        // The composer adds a space after the default text, so typed words follow "@bob "
        // directly.
        assertEquals("@bob ", box.textMessage.getText().toString());
        box.textMessage.append("yes");
        post(box);
        assertEquals("@bob yes", lastTweet().text);
        // The reply keeps the answered status's id as in_reply_to_status_id.
        assertEquals(asked.id, lastTweet().in_reply_to_status_id);

        Intent retweet = new Intent("com.htc.htctwitter.RETWEET").putExtra("default", "RT @bob anyone there?");
        // Built without open, because alice is already signed in from the reply step.
        post(Robolectric.buildActivity(TweetInputBox.class, retweet).setup().get());
        assertEquals("RT @bob anyone there?", lastTweet().text);
        // A retweet carries no reply id, so in_reply_to_status_id comes back as 0.
        assertEquals(0, lastTweet().in_reply_to_status_id);

        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_SUBJECT, "News");
        TweetInputBox sharedBox = Robolectric.buildActivity(TweetInputBox.class, shared).setup().get();
        // Shared text is posted with no tap; the composer finishes on its own once the post is
        // done.
        assertTrue(TwitterHost.await(sharedBox::isFinishing));
        // The subject is appended to the shared text in parentheses, after a space.
        assertEquals("look (News)", lastTweet().text);
    }

    /** Job 3: a photo from the gallery goes to the photo host, and the tweet carries its link. */
    @Test
    public void galleryPhotoIsUploadedAndLinked() throws Exception {
        TweetInputBox box = open();
        box.textMessage.setText("my cat");
        attach(box, picture("cat.png"));
        post(box);
        // With no image_provider preference set the link comes from twitpic; the message argument
        // shows the text that was actually posted if the match fails.
        assertTrue(lastTweet().text, lastTweet().text.matches("my cat http://twitpic\\.com/\\w+"));
    }

    /** Job 4: the nearest place to the phone goes into the text at the cursor. */
    @Test
    public void locationNameGoesIntoTheText() throws Exception {
        // The local geocoding answer for this fix is the place name checked below.
        locate(51.754, -1.254);
        TweetInputBox box = open();
        box.textMessage.setText("here:");
        // The cursor is placed after "here:" (5 characters), so the place name is inserted at the
        // end.
        box.textMessage.setSelection(5);
        box.geoButton.performClick();
        // The lookup runs in the background, and the text growing past its 5 characters is the
        // sign that it has finished.
        assertTrue(TwitterHost.await(() -> box.textMessage.length() > 5));
        // A space is inserted before the place name.
        assertEquals("here: Broad St & Parks Rd, Oxford, ENG", box.textMessage.getText().toString());
    }

    /**
     * Job 5: a long link is shortened before posting; one of 35 characters or fewer is not. The count takes each
     * link as a short link, so 170 characters with long links can be sent; over 140 once shortened they can't.
     */
    @Test
    public void longLinksAreShortened() throws Exception {
        TweetInputBox box = open();
        String text = "read http://example.com/a/very/long/path/to/an/article.html or http://example.com/a/b and "
                + "http://example.com/another/very/long/path/to/a/second/page.html xxxxxxxxxxxxxxxx";
        // The 170-character text plus a space and 34 x's is 35 more characters; the counter reads
        // 34 for the text alone, so it goes to 34 − 35 = −1 and update is disabled.
        box.textMessage.setText(text + " " + "x".repeat(34));
        assertEquals("-1", box.mRemainingWords.getText().toString());
        assertFalse(box.updateButton.isEnabled());
        box.textMessage.setText(text);
        assertEquals("34", box.mRemainingWords.getText().toString());
        post(box);
        // With no urlshortener_provider preference set, both long links become is.gd links, while
        // the short one and the x's are posted unchanged.
        assertTrue(lastTweet().text, lastTweet().text.matches(
                "read http://is\\.gd/\\w+ or http://example\\.com/a/b and http://is\\.gd/\\w+ x{16}"));
    }

    /** Job 6: a direct message to a follower picked from the suggestions; one who can't receive gives the error. */
    @Test
    @Config(qualifiers = "hdpi")
    public void directMessageToAFollower() throws Exception {
        // bob is made a friend of alice so that he shows among the followers the recipient field
        // suggests.
        bob.befriend("alice");
        TweetDirectBox box = open(TweetDirectBox.class, null, false);
        // The friend sync is run directly as a service with the SYNC_FRIENDS action (flags 0,
        // start id 1), so followers reach the local store.
        Robolectric.buildService(FriendSyncService.class, new Intent("com.htc.htctwitter.SYNC_FRIENDS")).create()
                .startCommand(0, 1);
        // Waits until a follower search for "B" finds rows, which means the sync has stored bob.
        assertTrue(TwitterHost.await(() -> TwidroidActivity.capi.querySearchFollower("B").getCount() > 0));
        // The list the adapter's filter holds before anything is typed, kept for the check that
        // the filter replaces it.
        List<?> shown = ((TweetDirectBox.FollowersAdapter) box.textRecipient.getAdapter()).filter.followers;
        box.textRecipient.setText("Bo");
        // Filtering runs off the main thread, so the test waits for the adapter to show a match
        // for "Bo".
        assertTrue(TwitterHost.await(() -> box.textRecipient.getAdapter().getCount() > 0));
        assertTrue(shown.isEmpty()); // the filter's thread filled a new list, not the one the rows were read from
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.follower_text_size), // hdpi: 27 px
                ((TextView) box.textRecipient.getAdapter().getView(0, null, null)).getTextSize(), 0.5);
        // Picking suggestion 0 fills the field with the follower's display name, not the screen
        // name.
        box.textRecipient.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Bob Stone", box.textRecipient.getText().toString());
        box.textMessage.setText("psst");
        // Update is enabled only once there is both a recipient and some text.
        assertTrue(box.updateButton.isEnabled());
        box.updateButton.performClick();
        assertTrue(TwitterHost.await(box::isFinishing));
        assertEquals("psst", bob.getDirectMessages().get(0).getText());

        TweetDirectBox refused = Robolectric.buildActivity(TweetDirectBox.class,
                new Intent("com.htc.htctwitter.SEND_DM").putExtra("user_name", "carol")).setup().get();
        refused.textMessage.setText("hi");
        refused.updateButton.performClick();
        // isUpdating going back to false marks that the failed send is over.
        assertTrue(TwitterHost.await(() -> !TwidroidActivity.isUpdating));
        assertEquals("You cannot send messages to users who are not following you.", shownMessage(100)); // 100 ms later
        // After the error the screen stays open, so the typed text can be sent again.
        assertFalse(refused.isFinishing());
    }

    /** Job 7: quick texts: add (an empty text asks), edit, delete several, pick one into the composer. */
    @Test
    public void quickTexts() throws Exception {
        QTextInsert insert = Robolectric.buildActivity(QTextInsert.class).setup().get();
        // Saving an empty text stores nothing and shows a dialog instead.
        save(insert, "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (String text : new String[] {"a", "b", "c", "On my way"}) {
            save(insert, text);
        }
        // "On my way" comes first because qtexts sorts by content.
        assertEquals(Arrays.asList("On my way", "a", "b", "c"), qtexts());

        QTextEdit edit = Robolectric.buildActivity(QTextEdit.class).setup().get();
        save(edit, "e"); // no row tapped yet: nothing saved, the text stays
        assertEquals("e", ((EditText) edit.findViewById(R.id.userText)).getText().toString());
        shadowOf(edit.getListView()).performItemClick(0); // content DESC: "c"
        assertEquals("c", ((EditText) edit.findViewById(R.id.userText)).getText().toString());
        // The tapped row is "c", so saving replaces it with "d" rather than adding a new text.
        save(edit, "d");
        assertEquals(Arrays.asList("On my way", "a", "b", "d"), qtexts());

        QTextActivity list = Robolectric.buildActivity(QTextActivity.class).setup().get();
        // The list screen's menu item starts the delete screen; only its intent extras are rebuilt
        // below.
        assertTrue(shadowOf(list).clickMenuItem(2));
        // as QTextActivity asks for it (startActivityIfNeeded, which Robolectric does not record)
        Intent started = new Intent().putExtra("title", R.string.htc_qtext_title).putExtra("uri", Uri.parse("content://qtext"))
                .putExtra("projection", new String[] {"_id", "content"});
        QTextDeleteActivity delete = Robolectric.buildActivity(QTextDeleteActivity.class, started).setup().get();
        // Rows 0 and 2 here are "d" and "a", the two texts the final check finds gone.
        shadowOf(delete.getListView()).performItemClick(0);
        shadowOf(delete.getListView()).performItemClick(2);
        delete.findViewById(R.id.CDeleteOK).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete screen finishes once the rows are gone.
        assertTrue(TwitterHost.await(delete::isFinishing));
        assertEquals(Arrays.asList("On my way", "b"), qtexts());

        TweetInputBox box = open();
        box.textMessage.setText("Hi");
        // The cursor goes after "Hi", where the picked text is inserted.
        box.textMessage.setSelection(2);
        // The quick-text menu item starts the pick list for a result, and that request is taken
        // from the shadow.
        assertTrue(shadowOf(box).clickMenuItem(TweetInput.MENU_QUICK_TEXT));
        Intent asked = shadowOf(box).getNextStartedActivityForResult().intent;
        QTextActivity pick = Robolectric.buildActivity(QTextActivity.class, asked).setup().get();
        shadowOf(pick.getListView()).performItemClick(1); // "b", "On my way"
        assertTrue(pick.isFinishing());
        // Robolectric does not pass results between activities built on their own, so the pick
        // list's result code and intent are handed back to the composer by hand.
        shadowOf(box).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // The picked text is inserted after a space.
        assertEquals("Hi On my way", box.textMessage.getText().toString());

        ShadowContentResolver.registerProviderInternal("qtext", null); // no store: the list gets no cursor
        // With the provider unregistered, the list screen is built with no store behind it.
        QTextActivity none = Robolectric.buildActivity(QTextActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(none);
        none.onCreateOptionsMenu(menu);
        // Preparing the menu must still succeed when the list has no cursor.
        assertTrue(none.onPrepareOptionsMenu(menu));
    }

    /**
     * The photo host is the one the image_provider preference names, each with its own upload; yfrog and phodroid
     * get the password over https, with the account's SSL off too; a picture given by its path and phodroid's with
     * the GPS on go as well.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // bounds alone decode to null, as on the phone
    public void photoHostNamedByThePreference() throws Exception {
        List<String> plain = new ArrayList<String>();
        // Each entry gives a host name, the upload path it serves and the form field it expects
        // the picture in.
        for (String[] h : new String[][] {{"yfrog", "/api/xauth_upload", "media"}, {"phodroid", "/do/post/", "photo"}}) {
            PhotoHost served = new PhotoHost(h[0] + ".com", h[1], h[2], h[0].equals("phodroid"));
            // Every request to yfrog and phodroid is checked: any that does not arrive over HTTPS
            // is recorded in plain.
            twitter.host(h[0] + ".com", e -> {
                if (!(e instanceof HttpsExchange)) {
                    plain.add(h[0]);
                }
                served.handle(e);
            });
        }
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        ContentValues sslOff = new ContentValues();
        sslOff.put("enablessl", 0);
        // SSL is turned off for the signed-in account, so the HTTPS uploads here are not just a
        // result of the account's setting.
        app.getContentResolver().update(TwitterAccount.CONTENT_URI, sslOff, null, null);
        locate(51.754, -1.254);
        // The enableGPS preference and a fix are set, so phodroid's upload also runs with the
        // location on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableGPS", true).commit();
        // yfrog is used twice: the first time the picture is given as a file URI, and at index 3
        // it is given as its bare path.
        String[] hosts = {"twitgoo", "yfrog", "phodroid", "yfrog"};
        for (int i = 0; i < hosts.length; i++) {
            String host = hosts[i];
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_provider", host).commit();
            TweetInputBox box = open();
            String picture = picture(host + ".png");
            attach(box, i < 3 ? picture : Uri.parse(picture).getPath());
            post(box);
            // No text was typed, so the whole tweet is the host's link.
            assertTrue(lastTweet().text, lastTweet().text.matches("http://" + host + "\\.com/\\w+"));
        }
        // An empty list means no upload to yfrog or phodroid went over plain HTTP.
        assertEquals(List.of(), plain);
    }

    /**
     * The shortener is the one the urlshortener_provider preference names, each the settings offer (tr.im answers
     * in JSON); its short link leads back to exactly the long URL, query string and all; "disabled" keeps the link.
     */
    @Test
    public void shortenerNamedByThePreference() throws Exception {
        // The query string has several parameters, so the round trip shows that none of them are
        // lost.
        String link = "https://shop.example.net/search?q=garden+tools&sort=new&page=2";
        // Every value the settings offer is tried, including "disabled".
        for (String service : app.getResources().getStringArray(R.array.url_shortener_values)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("urlshortener_provider", service).commit();
            TweetInputBox box = open();
            // The service name leads the text, so the link can be cut out after the name and one
            // space.
            box.textMessage.setText(service + " " + link);
            post(box);
            // substring(service.length() + 1) skips the name and the space that follows it.
            String posted = lastTweet().text.substring(service.length() + 1);
            if (!service.equals("disabled")) {
                // Each short link's host is the service's own name.
                assertTrue(posted, posted.startsWith("http://" + service + "/"));
                HttpURLConnection shortLink = (HttpURLConnection) new URL(posted).openConnection();
                // Redirects are not followed, so the 301 and its Location header can be read
                // directly.
                shortLink.setInstanceFollowRedirects(false);
                assertEquals(301, shortLink.getResponseCode());
                posted = shortLink.getHeaderField("Location");
            }
            // The service name is the assertion message, so a failure shows which shortener broke
            // the link.
            assertEquals(service, link, posted);
        }
    }

    /** A picture that can't be read posts nothing, says why and keeps the text. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no picture decodes to null
    public void unreadablePicturePostsNothing() throws Exception {
        TweetInputBox box = open();
        box.textMessage.setText("my cat");
        // A media URI the phone's provider has no picture for, so reading it gives nothing.
        attach(box, "content://media/external/images/media/4040");
        box.updateButton.performClick();
        // popupMessage is set once the error dialog has been built.
        assertTrue(TwitterHost.await(() -> box.popupMessage != null));
        // The error names the unreadable item, so the id from the URI appears in its text.
        assertTrue(shownMessage(0), shownMessage(0).contains("4040"));
        assertFalse(box.isFinishing());
        assertEquals("my cat", box.textMessage.getText().toString());
        // Nothing reached the server.
        assertTrue(TwitterHost.login("alice", "wonderland").getUserTimeline().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_provider", "phodroid").commit();
        File notes = new File(app.getCacheDir(), "notes.txt");
        // A text file that cannot be decoded as a picture.
        java.nio.file.Files.writeString(notes.toPath(), "not a picture");
        TweetInputBox phodroid = open();
        attach(phodroid, Uri.fromFile(notes).toString());
        phodroid.updateButton.performClick();
        assertTrue(TwitterHost.await(() -> phodroid.popupMessage != null));
        // phodroid's path reports the generic upload failure instead of naming the item.
        assertEquals("Upload failed", shownMessage(0));
    }

    /** With no location source on, the settings are offered; back from them with one on, the place is named. */
    @Test
    public void locationOffOffersTheSettings() throws Exception {
        // With no arguments, locate leaves both the network and GPS providers off.
        locate();
        TweetInputBox box = open();
        box.geoButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings screen is started from a posted task, so the main looper is idled before
        // the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(box).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is switched on with a new fix before the settings screen returns, as the user would
        // do.
        locate(37.79, -122.40);
        // The settings screen returns RESULT_CANCELED, and the composer still checks the providers
        // again and looks the place up.
        shadowOf(box).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(TwitterHost.await(() -> box.textMessage.length() > 0));
        // The field was empty, so the place name is the whole text.
        assertEquals("Market St & 4th St, San Francisco, CA", box.textMessage.getText().toString());
    }

    /** Text shared before signing in: the login comes first, then the text is posted. */
    @Test
    public void sharedBeforeSigningInPostsAfterTheLogin() throws Exception {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "first words");
        // signedOut is true, so no account exists when the shared text arrives.
        TweetInputBox box = open(TweetInputBox.class, shared, true);
        // The composer asks for the login screen for a result before doing anything with the text.
        Intent login = shadowOf(box).getNextStartedActivityForResult().intent;
        assertEquals(Twitter_login.class.getName(), login.getComponent().getClassName());
        assertTrue(TwitterHost.signIn("alice", "wonderland"));
        // The sign-in happens before the login result is delivered, so on RESULT_OK the composer
        // finds an account and posts.
        shadowOf(box).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(TwitterHost.await(box::isFinishing));
        assertEquals("first words", lastTweet().text);
    }
}
