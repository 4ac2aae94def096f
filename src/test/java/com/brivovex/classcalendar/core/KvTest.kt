/*
 * Checks that Kv stores strings, JSON objects and arrays and reads each back, that setting null
 * removes a key, and how parseJson treats single, trailing and non-JSON input. The second case
 * shows that only Kv.set reports a write through the onSet hook, and that Kv.clear keeps the keys
 * its predicate matches.
 */
package com.brivovex.classcalendar.core

import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KvTest {
    @Test fun valuesRoundTripThroughKvAndParseJson() {
        Kv.init(RuntimeEnvironment.getApplication())
        Kv.set("s", "a \"quoted\" word")
        Kv.set("o", jsonOf("n" to 1, "gone" to null))
        Kv.set("a", JSONArray().put(1).put("x"))
        assertEquals("a \"quoted\" word", Kv.str("s"))
        // An explicit JSON null member survives the round trip and is not dropped.
        assertEquals("{\"n\":1,\"gone\":null}", Kv.obj("o").toString())
        assertEquals(2, Kv.arr("a").length())
        Kv.set("o", null)
        assertNull(Kv.get("o"))
        assertEquals(true, parseJson(" true "))
        assertNull(parseJson("plain words"))
        // Two values in one string are rejected, not just the first one read.
        assertNull(parseJson("{} []"))
        assertNull(parseJson("null"))
        // str on a member holding JSON null gives an empty string, not the text "null".
        assertEquals("", JSONObject("{\"p\":null}").str("p"))
    }

    @Test fun onlySetNotifiesAndClearKeepsWhatItIsTold() {
        Kv.init(RuntimeEnvironment.getApplication())
        val told = ArrayList<String>()
        Kv.onSet = { told += it }
        try {
            Kv.set("loud", 1)
            Kv.setQuiet("quiet", 2)      // how Sync writes pulled data without echoing it back
        } finally { Kv.onSet = null }
        assertEquals(listOf("loud"), told)
        // The predicate picks the keys to keep: only "quiet" remains.
        Kv.clear { it == "quiet" }
        assertEquals(setOf("quiet"), Kv.keys())
    }
}
