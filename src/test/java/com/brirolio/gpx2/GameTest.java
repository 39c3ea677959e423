/*
 * Drives the game engine through MainActivity under Robolectric with native graphics. Each test
 * builds a game's JSON with the statically imported GameScript builders (game, seq, display,
 * action, text, tap, set, test), starts it with play or playIn together with named media files,
 * then works the screen through Screen and checks shown texts, views, shadows and written files.
 * shown(), color(), link() and grant() are the local helpers: shown() and grant() act on
 * Misc.activity, the current activity, rather than on a passed one.
 */
package com.brirolio.gpx2;

import static com.brirolio.maplib.GameScript.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Game;
import com.brirolio.misclib.GifImageView;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.vr.sdk.widgets.video.VrVideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The game engine's jobs (J28-J36) through MainActivity: a course whose game runs as its user plays it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends com.brirolio.maplib.GameCase {

    /**
     * Bytes written as anim.gif for the animated display; the test only counts the GifImageView
     * shown for it.
     */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0, '!', (byte) 0xf9, 4, 0, 0, 0,
            0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    static <T extends View> List<T> shown(Class<T> c) {
        List<T> l = new ArrayList<>();
        // Keeps Screen.visible's order, so get(0) is the first visible view of that class.
        for (View v : Screen.visible(Misc.activity)) if (c.isInstance(v)) l.add(c.cast(v));
        return l;
    }

    static int color(ImageView v) {
        // Assumes a BitmapDrawable and reads the centre pixel, so a picture filled with one colour
        // returns that colour.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** A tap on a link of a web page to this address. */
    static WebResourceRequest link(String url) {
        // Only getUrl and isForMainFrame get real answers, the parsed address and true, which is
        // all the web client's link handling reads here.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame"));
    }

    static void grant() throws Exception {
        while (Screen.answerPermission(Misc.activity, true)) Screen.settle(1);
        Screen.phone(Misc.activity);
    }

    @Test
    public void aLandscapeGameRunsOverTheMapAndItsPointsRunTheirSequences() throws Exception {
        // Orientation 0 runs the game in landscape; the second sequence is not first, so it only
        // starts when its point is tapped on the map.
        JSONObject g = game(new String[]{}, seq("jeu", true, display(0, "#00000000"), text("Cherchez", 10)),
                seq("enigme", false, text("Enigme #game.qcm#", 100), test(cond(tb("", 0, ""), "#EndSequence")), label("close", text("fermee", 200))));
        MainActivity a = play(g.put("Orientation", 0));
        Screen.phone(a);
        Screen.settle(1);
        // With delta 4 this asserts a 4:3 view: e.g. 800 by 600 gives 2400 on both sides.
        assertEquals(4 * Game.runview.getHeight(), 3 * Game.runview.getWidth(), 4);
        assertTrue(Game.runview.getWidth() > Game.runview.getHeight());
        assertTrue(Screen.texts(a), Screen.texts(a).contains("Cherchez"));
        assertTrue(Screen.tapMap("Enigme"));
        // The tap shows "Enigme 0", game.qcm replacing its tag, but not the labelled "fermee"
        // text, which only appears after the second map tap.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("Enigme 0") && !Screen.texts(a).contains("fermee"));
        Screen.tapMap("45.001 5.001");
        assertTrue(Screen.texts(a), Screen.texts(a).contains("fermee"));
        // The game's state file exists once the sequences have run.
        assertTrue(Misc.givefile("@jeu.game.prf").exists());
    }

    @Test
    public void leavingTheCourseWhileItsGameIsShownEndsTheScreensFade() throws Exception {
        // After back, the dialog txt_main7 asks to confirm leaving.
        MainActivity a = play(game(new String[]{}, seq("jeu", true, display(0, "#FF204060"), text("Cherchez", 100), tap())));
        assertTrue(Screen.texts(a), Screen.texts(a).contains("Cherchez"));
        a.onBackPressed();
        Screen.settle(1);
        assertTrue(Screen.texts(a).contains(a.getString(R.string.txt_main7)));
        // OK, then the screen's next frames at once, before the course reloads (J3: the ending saved the preferences)
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Only 100 ms of main-looper time runs first, so the frames right after OK are drawn
        // before the longer settle.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Screen.settle(2);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("Cherchez"));
    }

    @Test
    public void aPointOfTypeNineRunsItsSequenceThenGivesTheMapBack() throws Exception {
        // init sets n to 3 and the point's sequence ends with update(17, "n", "1"), so n goes from
        // 3 to 4, which the asserts then read back from the game and from its saved file.
        JSONObject g = game(new String[]{"n:2"}, seq("init", false, set("n", "3")),
                seq("enigme", false, display(0, "#FF204060"), text("Enigme #n#", 100), tap(), update(17, "n", "1")));
        MainActivity a = play(g);
        assertEquals(4, GPX.status);
        assertTrue(Screen.tapMap("Enigme"));
        assertTrue(Screen.texts(a), Screen.texts(a).contains("Enigme 3"));
        Screen.touch(a, 100, 200, 100, 200);
        assertEquals(4, GPX.status);
        // framerun gone and status still 4 means the map is back after the tap.
        assertNull(a.findViewById(com.brirolio.maplib.R.id.framerun));
        assertEquals("4", GPX.game.givevarvalue("n"));
        // Whitespace is stripped so the check does not depend on how the file is indented.
        assertTrue(Misc.lirefichierexterne(Misc.givefile("@jeu.game.prf")).replaceAll("\\s", "").contains("{\"Name\":\"n\",\"Value\":\"4\"}"));
    }

    @Test
    public void everyDisplayShowsWhatItsTextNames() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every created MediaPlayer is collected so the last one, son.mp3's, can be checked; each
        // medium reports 5000 ms.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        JSONObject g = game(new String[]{"n:2"}, seq("jeu", true, set("n", "4"), display(0, "#FF204060"),
                display(1, "image.png", 0, 0, 749, 299), display(1, "anim.gif", 0, 300, 99, 399), display(1, "{|SCROLL|}image.png", 100, 300, 399, 399),
                display(1, "{|7|ARsp,C0102,T100,L2,Efin|}sp01.png", 400, 300, 499, 399), action(0, "#D1"), text("Bonjour #n#", 400),
                display(4, "#FF00FF00", 100, 500, 649, 799), text("dans la fenetre", 10), tap(), display(5, ""),
                display(6, "Enigme#17#375#500"), display(7, "son.mp3"), display(3, "film.mp4", 0, 600, 749, 799),
                display(3, "absent.mp4", 0, 800, 749, 899), display(8, "page.html", 0, 900, 749, 999), display(1, "#$#capture.jpg"), tap()));
        MainActivity a = play(g, "image.png", App.picture(0xFF00FF00), "anim.gif", GIF, "sp01.png", App.picture(0xFFFF0000),
                "sp02.png", App.picture(0xFF0000FF), "fin.png", App.picture(0xFFFFFF00), "son.mp3", new byte[100], "film.mp4", new byte[100],
                "page.html", "<html><body>Page</body></html>");
        // Read before any settle: child 3, the sprite display, already holds fin.png's yellow.
        assertEquals(0xFFFFFF00, color((ImageView) Game.runview.getChildAt(3)));
        Screen.settle(1);
        assertEquals(0xFF204060, Game.fl_run.getcolor());
        ImageView image = (ImageView) Game.runview.getChildAt(0);
        assertEquals(0xFF00FF00, color(image));
        // The image spanning the game's full width is laid out as wide as the screen.
        assertEquals(Misc.width, image.getWidth());
        assertEquals(1, shown(GifImageView.class).size());
        assertEquals(1, shown(HorizontalScrollView.class).size());
        TextView inside = find(a, TextView.class, null);
        assertEquals("dans la fenetre", inside.getText().toString());
        assertEquals(0xFF00FF00, ((android.graphics.drawable.ColorDrawable) ((FrameLayout) inside.getParent()).getBackground()).getColor());
        assertTrue(Screen.texts(a).contains("Bonjour 4"));
        // Tapping the window display ends it: after settling its text is gone.
        tap(a, inside);
        Screen.settle(2);
        assertTrue(!Screen.texts(a).contains("dans la fenetre"));
        CameraPosition cam = Carte.gmap.getCameraPosition();
        // display(6, "Enigme#17#375#500") leaves the map camera at zoom 17 on 45.003, 5.004.
        assertEquals(17, cam.zoom, 0.01);
        assertEquals(45.003, cam.target.latitude, 1e-6);
        assertEquals(5.004, cam.target.longitude, 1e-6);
        assertTrue(players.get(players.size() - 1).isPlaying());
        List<VideoView> videos = shown(VideoView.class);
        assertEquals(Misc.givefile("film.mp4").toString(), shadowOf(videos.get(0)).getVideoURIString());
        // absent.mp4 is not among the game's files, so its video URI is a remote address built
        // from the name.
        assertEquals("https://media.example/video/absent.mp4", shadowOf(videos.get(1)).getVideoURIString());
        ShadowWebView web = shadowOf(shown(WebView.class).get(0));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/page.html"));
        assertNotNull(web.getJavascriptInterface("Android"));
        WebView page = shown(WebView.class).get(0);
        // File URLs may not read other files through the page.
        assertTrue(!page.getSettings().getAllowFileAccessFromFileURLs() && !page.getSettings().getAllowUniversalAccessFromFileURLs());
        // A link to another page in the same folder keeps the Android interface; one to an outside
        // site removes it.
        web.getWebViewClient().shouldOverrideUrlLoading(page, link(web.getLastLoadedUrl().replace("page.html", "suite.html")));
        assertNotNull(web.getJavascriptInterface("Android"));
        web.getWebViewClient().shouldOverrideUrlLoading(page, link("https://www.example.org/"));
        assertNull(web.getJavascriptInterface("Android"));
        // The display given "#$#capture.jpg" leaves a non-empty capture.jpg.
        assertTrue(Misc.givefile("capture.jpg").length() > 0);
    }

    @Test
    public void everyActionWaitsForTheUserOrThePhone() throws Exception {
        File statue = new File(App.server(), "statue.png");
        Files.write(statue.toPath(), App.picture(0xFF808080));
        // camera.picture points the camera at statue.png, the picture later scanned as target
        // statue.
        System.setProperty("camera.picture", statue.getPath());
        JSONObject g = game(new String[]{}, seq("jeu", true, set("game.input", "moi.jpg"), action(3, ""), text("photo", 10),
                action(3, "PEDO"), tap(), action(3, "READPEDO"), text("#game.qcm# pas", 100), action(3, "STOPPEDO"),
                set("game.zones", "[{\"x\":1800,\"y\":800,\"w\":500,\"h\":500}]"), action(4, "pano.jpg"), display(0, "#FF000000"),
                text("vue #game.qcm#", 200), action(6, "cibles"), text("vu #game.input#", 300),
                action(7, "#3Dabc,2", disp(2, "Touchez", 20, 400, 730, 479), disp(2, "z1", 0, 500, 374, 599), disp(2, "z2", 375, 500, 749, 599)),
                text("zone #game.qcm#", 600), action(0, "#D1"), text("apres D", 700), action(0, "#F1"), text("apres F", 750), action(0, "2"),
                text("apres T", 800), tap()));
        MainActivity a = playIn(g, "pano.jpg", App.picture(0xFF0000FF),
                "cibles.xml", "<QCARConfig><Tracking><ImageTarget name=\"statue\" size=\"1 1\"/></Tracking></QCARConfig>");
        grant();
        // Buttons are told apart by their 64-unit width; the first tap and then a tap on whichever
        // such button comes first afterwards take the photo saved as moi.jpg, the name set in
        // game.input.
        ImageView[] buttons = shown(ImageView.class).stream().filter(v -> v.getWidth() == Misc.givesize(64)).toArray(ImageView[]::new);
        tap(a, buttons[0]);
        tap(a, shown(ImageView.class).stream().filter(v -> v.getWidth() == Misc.givesize(64)).findFirst().get());
        assertTrue(Screen.texts(a), Screen.texts(a).contains("photo"));
        assertTrue(Misc.givefile("moi.jpg").length() > 0);
        grant();
        Screen.steps(100);
        // The pedometer is fed 100 then 130 steps; READPEDO reads the latest, so "130 pas" is
        // shown.
        Screen.steps(130);
        Screen.touch(a, 100, 100, 100, 100);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("130 pas"));
        assertEquals(1, shown(com.google.vr.sdk.widgets.pano.VrPanoramaView.class).size());
        Screen.touch(a, Misc.width / 2f, Misc.height / 2f, Misc.width / 2f, Misc.height / 2f);
        grant();
        assertTrue(Screen.texts(a), Screen.texts(a).contains("vue 1") && Screen.texts(a).contains("vu statue"));
        // In game units 500,550 falls inside z2's box, 375 to 749 wide by 500 to 599 high, so
        // game.qcm becomes 2.
        drag(a, 500, 550, 500, 550);
        // #D1 holds the next text back until a second has passed.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("zone 2") && !Screen.texts(a).contains("apres D"));
        Screen.settle(1);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("apres D"));
        Screen.touch(a, 100, 100, 100, 100);
        // A touch inside #F1's second does not move on; the touch after settling does.
        assertTrue(Screen.texts(a), !Screen.texts(a).contains("apres F"));
        Screen.settle(1);
        Screen.touch(a, 100, 100, 100, 100);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("apres F") && !Screen.texts(a).contains("apres T"));
        // Action "2" moves on alone after two seconds.
        Screen.settle(2);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("apres T"));
    }

    @Test
    public void aScannedTargetShowsItsModelUntilATap() throws Exception {
        File statue = new File(App.server(), "statue.png");
        Files.write(statue.toPath(), App.picture(0xFF808080));
        System.setProperty("camera.picture", statue.getPath());
        MainActivity a = playIn(game(new String[]{}, seq("jeu", true, action(6, "cibles"), text("vu #game.input#", 300), tap())),
                "cibles.xml", "<QCARConfig><Tracking><ImageTarget name=\"statue\" size=\"1 1\"/></Tracking></QCARConfig>",
                "statue.obj", "v 0 0 0\nv 2 0 0\nv 2 1 0\nv 1 2 0\nv 0 1 0\nvt 0 0\nusemtl m\nta porte\nf 1/1 2/1 3/1 4/1 5/1\nf  1 2 3\n");
        grant();
        Screen.settle(1);
        Activity scan = Screen.phone(a);
        View model = Screen.visible(scan).stream().filter(v -> v.getClass().getSimpleName().equals("ModelView")).findFirst().get();
        Bitmap b = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.ARGB_8888);
        model.draw(new Canvas(b));
        // the pentagon's last triangle (1,4,5) holds the model's point (0.2, 0.8)
        float s = 0.45f * Math.min(b.getWidth(), b.getHeight());
        assertEquals(0xFFC8C8C8, b.getPixel(Math.round(b.getWidth() / 2f - 0.8f * s), Math.round(b.getHeight() / 2f + 0.2f * s)));
        tap(scan, model);
        Screen.phone(scan);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("vu statue"));
    }

    @Test
    public void externalCallsReachTheirServersAndCodeOpensTheNextCourse() throws Exception {
        App.server();
        // A second course, its track's point renamed Suite, for CODE@GAME2/suite.gpx to open.
        App.course("GAME2", "suite", "suite.gpx", TRACK.replace("Enigme", "Suite"));
        JSONObject g = game(new String[]{"score:2", "nom:1"}, seq("jeu", true, set("score", "12"),
                action(8, "FCT@HTTPPOST:https://www.gameserver.example/scores.php?name=bleu,#score#"),
                action(8, "FCT@HTTPGET:https://www.gameserver.example/scores.php?name=bleu"), text("lu #game.input#", 100),
                action(8, "FCT@UPLOADFILE:image.png,envoi.png"), action(8, "RESET"), tap(), action(8, "SEND#score"), set("score", "5"),
                action(8, "SEND#score"), set("nom", "lac & co #2"), action(8, "AFFECT#nom"), tap(), set("score", "0"), action(8, "GETADD"), tap(),
                text("total #score#", 200), action(8, "CODE@GAME2/suite.gpx"), tap(), test(cond(tb("", 0, ""), "#end"))));
        File answers = new File(App.data, "survey.example/Club/jeu.txt");
        answers.getParentFile().mkdirs();
        // The answers file starts with one line, score 1.
        Files.write(answers.toPath(), "score\t1\n".getBytes());
        MainActivity a = playIn(g, "image.png", App.picture(0xFF00FF00));
        assertTrue(Screen.texts(a), Screen.texts(a).contains("lu 12"));
        // HTTPPOST stored bleu with score 12, which HTTPGET read back into game.input as "lu 12".
        assertTrue(Files.readString(new File(App.data, "www.gameserver.example/scores.txt").toPath()).contains("bleu\t12"));
        assertTrue(new File(App.data, "api.example/uploads/envoi.png").length() > 0);
        Screen.touch(a, 100, 200, 100, 200);
        // Two touches pass the two tap steps, after RESET, two SEND#score and AFFECT#nom.
        Screen.touch(a, 100, 200, 100, 200);
        String survey = Files.readString(answers.toPath());
        // RESET removed the old score 1 line: 9 characters for score 12, 8 for score 5 and 16 for
        // the nom line make exactly 33.
        assertTrue(survey, survey.contains("score\t12\n") && survey.contains("score\t5\n") && survey.contains("nom\tlac & co #2\n") && survey.length() == 33);
        Screen.touch(a, 100, 200, 100, 200);
        // GETADD sums the stored score answers, 12 plus 5, into score, which had been set to 0.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("total 17"));
        Screen.touch(a, 100, 200, 100, 200);
        Screen.settle(3);
        // The CODE@ action replaced the running course with suite.gpx.
        assertEquals("suite.gpx", GPX.gpx.filename);
    }

    @Test
    public void moviesRecordingsVideosAndWebPagesLetTheGameGoOn() throws Exception {
        File statue = new File(App.server(), "statue.png");
        Files.write(statue.toPath(), App.picture(0xFF808080));
        System.setProperty("camera.picture", statue.getPath());
        JSONObject g = game(new String[]{"x:1"}, seq("jeu", true, set("game.input", "film.mp4"), action(3, "video"), text("filme", 10),
                set("game.input", "voix.3gp"), action(3, "AUDIO"), tap(), action(3, "STOP"), text("enregistre", 100),
                display(3, "clip.mp4", 0, 200, 749, 499), action(0, "#V"), text("vu", 600), action(4, "tour.mp4"), display(0, "#FF000000"),
                display(8, "page.html", 0, 700, 749, 999), action(0, ""), text("#game.input# #x#", 600), tap()));
        MainActivity a = playIn(g, "clip.mp4", new byte[10], "tour.mp4", new byte[10], "page.html", "<html><body>Page</body></html>");
        grant();
        ImageView record = shown(ImageView.class).stream().filter(v -> v.getWidth() == Misc.givesize(64)).findFirst().get();
        // The first 64-unit button starts the recording into film.mp4; after settling, the first
        // such button is tapped again to finish.
        tap(a, record);
        Screen.settle(2);
        tap(a, shown(ImageView.class).stream().filter(v -> v.getWidth() == Misc.givesize(64)).findFirst().get());
        assertTrue(Screen.texts(a), Screen.texts(a).contains("filme"));
        assertTrue(Misc.givefile("film.mp4").length() > 0);
        grant();
        Screen.touch(a, 100, 100, 100, 100);
        // #V waits for clip.mp4 to end, so "vu" is not shown yet.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("enregistre") && !Screen.texts(a).contains("vu"));
        Screen.phone(a);
        assertTrue(Screen.texts(a), !Screen.texts(a).contains("vu"));
        Screen.phone(a);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("vu"));
        assertEquals(1, shown(VrVideoView.class).size());
        Screen.touch(a, 100, 100, 100, 100);
        // A touch closes the panorama video.
        assertEquals(0, shown(VrVideoView.class).size());
        Object js = shadowOf(shown(WebView.class).get(0)).getJavascriptInterface("Android");
        // Calls the page's JavaScript interface by reflection, as a script would: sets x to bravo,
        // ends the page, then asks for the variables through callback lire.
        js.getClass().getMethod("callback_setvar", String.class, String.class).invoke(js, "x", "bravo");
        js.getClass().getMethod("winend").invoke(js);
        js.getClass().getMethod("callback_getvars", String.class).invoke(js, "lire");
        Screen.settle(0);
        String call = shadowOf(shown(WebView.class).get(0)).getLastEvaluatedJavascript();
        // The answer is a javascript: call to lire whose JSON starts with the game's state file
        // name and holds x = bravo.
        assertTrue(call, call.startsWith("javascript:lire('{\"Name\":\"@jeu.game.prf\"") && call.contains("{\"Name\":\"x\",\"Value\":\"bravo\"}"));
        Screen.touch(a, 100, 100, 100, 100);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("winend.html bravo"));
    }

    @Test
    public void aPanoramaVideoClosedBeforeItHasLoadedLetsTheGameGoOn() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Async loads are captured and not run, so the touch closes the panorama video before it
        // has loaded; running them afterwards must bring no view back.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity a = play(game(new String[]{}, seq("jeu", true, action(4, "tour.mp4"), text("vu", 100), tap())), "tour.mp4", new byte[10]);
        Screen.touch(a, 100, 100, 100, 100);
        loads.forEach(Runnable::run);
        assertEquals(0, shown(VrVideoView.class).size());
        assertTrue(Screen.texts(a), Screen.texts(a).contains("vu"));
    }

    @Test
    public void aLocalPageOpensTheQuizServerFoundOnTheWifiThenWritesTheAnswer() throws Exception {
        File quiz = new File(App.server(), standin.Quiz.NAME);
        quiz.mkdirs();
        standin.Quiz.start(quiz);
        try {
            Screen.wifi("127.0.0.2");
            MainActivity a = playIn(game(new String[]{}, seq("jeu", true, display(8, "LOCAL", 0, 0, 749, 299),
                    action(1, null, disp(2, "Couleur ?", 20, 300, 730, 379), disp(2, "Rouge", 20, 400, 730, 479), disp(2, "Vert", 20, 500, 730, 579)),
                    display(8, "LOCAL#WRITE", 0, 0, 749, 299), tap())));
            Screen.settle(2);
            assertEquals("http://127.0.0.10:3000", shadowOf(shown(WebView.class).get(0)).getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(Screen.press(a, "Vert"));
            Screen.settle(2);
            List<WebView> web = shown(WebView.class);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web.get(web.size() - 1)).getLastLoadDataWithBaseURL();
            assertEquals("http://127.0.0.10:3000", page.baseUrl);
            // Vert is the second choice, so the written page sets param=2 before returning to the
            // server's root.
            assertTrue(page.data, page.data.contains("document.cookie='param=2';window.location.replace('/')"));
        } finally {
            standin.Quiz.stop();
        }
    }

    @Test
    public void aLocalPageShownBeforeTheQuizServerIsUpGoesToItOnceFound() throws Exception {
        File quiz = new File(App.server(), standin.Quiz.NAME);
        quiz.mkdirs();
        try {
            Screen.wifi("127.0.0.2");
            playIn(game(new String[]{}, seq("jeu", true, display(8, "LOCAL", 0, 0, 749, 299), tap())));
            standin.Quiz.start(quiz);
            ShadowWebView web = shadowOf(shown(WebView.class).get(0));
            // Up to 20 settles, until the page loaded after the server came up.
            for (int i = 0; i < 20 && web.getLastLoadDataWithBaseURL() == null; i++) Screen.settle(1);
            ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
            assertEquals("http://127.0.0.10:3000", page.baseUrl);
            // No null in the page means the server's address was known when it was written.
            assertTrue(page.data, !page.data.contains("null"));
        } finally {
            standin.Quiz.stop();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theGameBarsAndTheSystemBackRunTheReservedSequences() throws Exception {
        JSONObject g = game(new String[]{}, seq("jeu", true, action(8, "FOOT@info"), text("jeu", 10), tap(),
                        label("suite", action(8, "FOOT@back")), display(0, "#FF000000"), text("suite", 100), tap()),
                seq("aboutpress", false, display(0, "#FF000000"), text("a propos", 200), tap(), test(cond(tb("", 0, ""), "jeu#suite"))),
                seq("backpress", false, display(0, "#FF000000"), text("retour", 300), tap()));
        MainActivity a = play(g);
        // The bar is tapped one-eighth across and one-thirtieth of the height above the bottom.
        float[] bar = {Misc.width / 8f, Misc.height - Misc.height / 30f};
        Screen.touch(a, bar[0], bar[1], bar[0], bar[1]);
        // The info bar runs aboutpress, whose test then goes back to jeu at label suite, where
        // FOOT@back sets the bar.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("a propos") && !Screen.texts(a).contains("jeu"));
        Screen.touch(a, 100, 100, 100, 100);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("suite"));
        Screen.touch(a, bar[0], bar[1], bar[0], bar[1]);
        assertTrue(Screen.texts(a), Screen.texts(a).contains("retour"));
        Screen.touch(a, 100, 100, 100, 100);
        a.onBackPressed();
        Screen.settle(1);
        // The system back also runs backpress, so "retour" shows again.
        assertTrue(Screen.texts(a), Screen.texts(a).contains("retour"));
    }
}
