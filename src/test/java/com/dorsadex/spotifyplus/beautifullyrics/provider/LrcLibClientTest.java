package com.dorsadex.spotifyplus.beautifullyrics.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class LrcLibClientTest {

    @Test
    public void lrcBecomesLineJsonWithEndTimes() {
        // The metadata tag is skipped, CRLF endings are handled, the blank line is dropped, and
        // "30.5" is read as 30.5 s.
        String lrc = "[ar:Someone]\r\n[00:10.00] first\n[01:23.45]second\n[01:23.45] same start\n\n[01:30.5] last";
        JsonObject root = JsonParser.parseString(LrcLibClient.parseLrcToLineJson(lrc, "Test")).getAsJsonObject();
        assertEquals("Line", root.get("Type").getAsString());
        assertEquals("Test", root.get("Source").getAsString());
        JsonArray c = root.getAsJsonArray("Content");
        assertEquals(4, c.size());
        JsonObject first = c.get(0).getAsJsonObject();
        assertEquals("first", first.get("Text").getAsString());
        assertEquals("Vocal", first.get("Type").getAsString());
        assertEquals(10.0, first.get("StartTime").getAsDouble(), 1e-9);
        // Each end time is the next line's start: 1 min 23.45 s gives 83.45.
        assertEquals(83.45, first.get("EndTime").getAsDouble(), 1e-9);
        // Same start as the next line: given 2.5 s.
        assertEquals(83.45 + 2.5, c.get(1).getAsJsonObject().get("EndTime").getAsDouble(), 1e-9);
        JsonObject last = c.get(3).getAsJsonObject();
        assertEquals(90.5, last.get("StartTime").getAsDouble(), 1e-9);
        // The last line has no successor, so it gets 4 s: 90.5 + 4 = 94.5.
        assertEquals(94.5, last.get("EndTime").getAsDouble(), 1e-9);
    }

    @Test
    public void lineWithSecondLeadingTimestampIsDropped() {
        // A second leading timestamp drops the line, whether it follows directly or after a space.
        String json = LrcLibClient.parseLrcToLineJson("[00:01.00][00:02.00] x\n[00:03.00] [00:04.00] y\n[00:05.00] z", "LrcLib");
        JsonArray c = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("Content");
        assertEquals(1, c.size());
        assertEquals("z", c.get(0).getAsJsonObject().get("Text").getAsString());
    }

    @Test
    public void noTimedTextGivesNull() {
        // Metadata only, a timed line with blank text and an untimed line give no lines, so the
        // result is null.
        assertNull(LrcLibClient.parseLrcToLineJson("[ti:Title]\n[00:01.00]   \nplain", "LrcLib"));
    }

    @Test
    public void plainTextBecomesStaticJson() {
        // A null source becomes "LrcLib". Blank lines are dropped and the remaining text is
        // trimmed.
        JsonObject root = JsonParser.parseString(LrcLibClient.parsePlainToStaticJson("one\r\n\n  two  \n", null)).getAsJsonObject();
        assertEquals("Static", root.get("Type").getAsString());
        assertEquals("LrcLib", root.get("Source").getAsString());
        JsonArray lines = root.getAsJsonArray("Lines");
        assertEquals(2, lines.size());
        assertEquals("two", lines.get(1).getAsJsonObject().get("Text").getAsString());
    }
}
