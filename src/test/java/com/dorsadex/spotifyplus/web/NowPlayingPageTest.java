package com.dorsadex.spotifyplus.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The panel's page (the module's own files) in headless Chromium, with a recording window.Android
 * that answers as the bridge would (test resources page-test/): the page is used as a user and as
 * Java would use it, and what it did is read back from the DOM.
 */
public class NowPlayingPageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String resource(String path) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(new File(dir.getRoot(), name).toPath(), text);
    }

    private JsonObject runPage() throws Exception {
        // stub.js runs before app.js, so window.Android exists when the page starts. checks.js
        // runs after, to drive the page and write the report.
        write("index.html", resource("page/index.html").replace("<script src=\"app.js\"></script>",
                "<script src=\"stub.js\"></script><script src=\"app.js\"></script><script src=\"checks.js\"></script>"));
        write("style.css", resource("page/style.css"));
        write("app.js", resource("page/app.js"));
        write("stub.js", resource("/page-test/stub.js"));
        write("checks.js", resource("/page-test/checks.js"));
        // Small enough that the panel's content scrolls.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + new File(dir.getRoot(), "profile"), "--window-size=500,400",
                "--virtual-time-budget=5000", "--dump-dom", new File(dir.getRoot(), "index.html").toURI().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Standard output is read to the end before waiting, so a full pipe cannot stall Chromium.
        String dom = new String(chromium.getInputStream().readAllBytes(), UTF_8);
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
        // DOTALL because the report may span lines. The lazy match stops at the first closing tag.
        Matcher report = Pattern.compile("<pre id=\"report\">(.*?)</pre>", Pattern.DOTALL).matcher(dom);
        assertTrue(dom, report.find());
        // The dump escapes the report's text. &amp; goes last, so "&amp;lt;" becomes "&lt;" and
        // not "<".
        return JsonParser.parseString(report.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
                .getAsJsonObject();
    }

    @Test
    public void pageOffersTheBridgesJobsAndShowsItsSettings() throws Exception {
        JsonObject r = runPage();
        // Artist and album open their links; a track without them opens nothing.
        assertEquals("[[\"spotify:artist:9\"],[\"spotify:album:8\"]]", r.get("openUri").toString());
        assertEquals("0.4", r.get("volumeAtStart").getAsString());
        // The saved 1 s delay holds the line at 0 s while the song is at 2.5 s.
        assertEquals(0, r.get("currentLine").getAsInt());
        assertEquals("[\"r:один\",\"r:два\"]", r.get("romanized").toString());
        assertEquals("[[\"romanize\",\"true\"]]", r.get("setPreference").toString());
        assertEquals(false, r.get("syllDbShown").getAsBoolean());
        assertEquals("[[\"spotify:track:2\",false]]", r.get("setSyllDbHiddenForTrack").toString());
        assertEquals(1, r.get("refreshLyrics").getAsInt());

        assertEquals("none", r.get("dotsOff").getAsString());
        assertTrue(r.get("dots").getAsString().startsWith("radial-gradient"));
        assertEquals("none", r.get("lineAnimationOff").getAsString());
        assertEquals("lyricIn", r.get("lineAnimation").getAsString());

        assertEquals("[\"rgba(0, 0, 0, 0)\",\"rgba(0, 0, 0, 0)\"]", r.get("backgrounds").toString());
        JsonObject before = r.getAsJsonArray("glassBeforeScroll").get(0).getAsJsonObject();
        JsonObject after = r.getAsJsonArray("glassAfterScroll").get(0).getAsJsonObject();
        // The lens's top must move by more than 1 px when the content scrolls.
        assertNotEquals(before.get("t").getAsDouble(), after.get("t").getAsDouble(), 1);

        assertEquals("#ff0000", r.get("accentWithCover").getAsString());
        assertEquals("#1ed760", r.get("accentWithoutCover").getAsString());
    }
}
