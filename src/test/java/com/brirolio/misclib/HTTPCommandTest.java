/*
 * Fetches files through HTTPManager from a local server data folder. It checks that the body lands
 * in reply.txt before the callback receives the command, and that a missing file still calls back
 * but leaves no reply file.
 */
package com.brirolio.misclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.brirolio.gpx2.App;
import com.brirolio.gpx2.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HTTPCommandTest {

    /**
     * Set by the callback to its param; null means no reply yet.
     */
    private Object done;

    private HTTPCommand get(String url) {
        done = null;
        HTTPCommand c = HTTPManager.newcommand(false, url, "reply.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                done = param;
            }
        });
        // Settles up to 100 times and stops as soon as the callback has run.
        for (int i = 0; i < 100 && done == null; i++) Screen.settle(0);
        return c;
    }

    @Test
    public void replyLandsInTheResultFileThenTheCallbackRuns() throws Exception {
        File data = App.server();
        // hello.txt is written under a folder named after the host, matching the URL asked for
        // below.
        new File(data, "www.trailcodes.example").mkdirs();
        Files.write(new File(data, "www.trailcodes.example/hello.txt").toPath(), "bonjour".getBytes("UTF-8"));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Misc.init(a);
        HTTPManager.init(a);

        HTTPCommand c = get("https://www.trailcodes.example/hello.txt");
        assertSame(c, done);
        assertEquals("bonjour", new String(Files.readAllBytes(Misc.givefile("reply.txt").toPath()), "UTF-8"));

        // reply.txt is deleted and the first command freed, so the second request starts with no
        // file.
        Misc.givefile("reply.txt").delete();
        c.set_free();
        c = get("https://www.trailcodes.example/missing.txt");
        assertSame(c, done);
        // A failed request still hands the command to the callback, and no reply file is created.
        assertFalse(Misc.givefile("reply.txt").exists());
    }
}
