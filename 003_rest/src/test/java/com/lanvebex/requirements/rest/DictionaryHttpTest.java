/*
 * Drives the dictionary endpoints over HTTP through TrmServer.get and TrmServer.post against the
 * fixture objects req1, req2 and chapter and their relationships in relOf. Answers are unwrapped
 * with BrowsingHttpTest.ok, which asserts status 200. Errors are expected as 500 with a JSON
 * "message". The tests check how ids and selects are passed as comma lists, which values come back
 * plain and which as objects, and how link status is keyed per object.
 */
package com.lanvebex.requirements.rest;

import static com.lanvebex.requirements.rest.BrowsingHttpTest.ok;
import static com.lanvebex.requirements.rest.TrmServer.chapter;
import static com.lanvebex.requirements.rest.TrmServer.get;
import static com.lanvebex.requirements.rest.TrmServer.json;
import static com.lanvebex.requirements.rest.TrmServer.post;
import static com.lanvebex.requirements.rest.TrmServer.req1;
import static com.lanvebex.requirements.rest.TrmServer.relOf;
import static com.lanvebex.requirements.rest.TrmServer.req2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.requirements.rest.browsing.linkstatus.LinkStatusResponse;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The dictionary endpoints over HTTP: object info, link status, tree order, attributes, history. */
class DictionaryHttpTest {

    @Test
    void objectInfoByGetAndPost() throws Exception {
        // pid and select are comma lists. Results come back in pid order, so index 0 is req1. A
        // select like current answers an object with a displayName, while attribute[Title] is a
        // plain string.
        JsonArray picked = ok(get("dictionary/info?pid=" + req1 + "," + req2 + "&select=attribute[Title],type,current")).getJsonArray("results");
        assertEquals("Brakes", picked.getJsonObject(0).getString("attribute[Title]"));
        assertEquals("In Work", picked.getJsonObject(1).getJsonObject("current").getString("displayName"));
        // With no select list, every attribute comes back under its plain name ("Title", not
        // "attribute[Title]"), and Originator comes back as an object.
        JsonArray all = ok(post("dictionary/info", "{\"pid\":\"" + req2 + "\"}")).getJsonArray("results");
        assertEquals("Wheels", all.getJsonObject(0).getString("Title"));
        assertEquals("Rest User", all.getJsonObject(0).getJsonObject("Originator").getString("value"));
    }

    @Test
    void unknownPidIsAnError() throws Exception {
        HttpResponse<String> r = get("dictionary/info?pid=unknown-pid&select=type");
        assertEquals(500, r.statusCode());
        assertEquals("Business object 'unknown-pid' does not exist", json(r.body()).getString("message"));
    }

    @Test
    void linkStatusOfCoverageLinks() throws Exception {
        // Success is keyed by each object id and maps a link kind to its status. req1 and req2 sit
        // at opposite ends of a coverage link.
        JsonObject r = ok(post("dictionary/linkstatus", "{\"objs\":[\"" + req1 + "\",\"" + req2 + "\"],\"direction\":\"all\"}"));
        JsonObject success = r.getJsonObject("results").getJsonObject("Success");
        assertEquals("Valid", success.getJsonObject(req1).getString("ds6w:refinedInto"));
        assertEquals("Valid", success.getJsonObject(req2).getString("ds6w:covers"));
        // the answer when the status read throws, also for an exception without a message
        assertEquals("{\"status\":\"error\",\"message\":\"\"}", LinkStatusResponse.create(new NullPointerException(), "en").toJsonObject().toString());
    }

    @Test
    void treeOrderAndAttributeDescriptions() throws Exception {
        // treeOrder takes relationship ids, not object ids, which is why relOf is used. The values
        // are compared as numbers, because as strings "10.0" would sort before "9.0".
        JsonArray order = ok(get("dictionary/treeOrder?pid=" + relOf.get(chapter) + "," + relOf.get(req2))).getJsonArray("results");
        assertTrue(Double.parseDouble(order.getJsonObject(0).getString("attribute[TreeOrder]"))
                < Double.parseDouble(order.getJsonObject(1).getString("attribute[TreeOrder]")), order.toString());
        // The space in "Rest Note" must be encoded as %20. Each attribute name maps to an array
        // holding one description.
        JsonObject info = ok(get("dictionary/attributeInfo?attributes=Priority,Rest%20Note")).getJsonObject("results");
        JsonObject priority = info.getJsonArray("Priority").getJsonObject(0);
        assertEquals("Medium", priority.getString("defaultValue"));
        // authorizedValues is a JSON text inside a string, not a nested object, so it is compared
        // as text.
        assertEquals("{\"Low\":\"Low\",\"Medium\":\"Medium\",\"High\":\"High\"}", priority.getString("authorizedValues"));
        assertTrue(priority.getBoolean("isReadOnly"));
        assertFalse(info.getJsonArray("Rest Note").getJsonObject(0).getBoolean("isReadOnly"));
        assertEquals("{\"Low\":\"Low\",\"Medium\":\"Medium\",\"High\":\"High\"}",
                ok(get("dictionary/attributerange/Priority")).getJsonArray("results").getString(0));
    }

    @Test
    void historyOfAnObject() throws Exception {
        // The first history entry is the creation, with a trailing space in its action. The last
        // entry is a connect whose time varies, so only its prefix is checked.
        JsonArray history = ok(get("dictionary/history/" + req1)).getJsonArray("results");
        assertEquals("create ", history.getJsonObject(0).getString("action"));
        assertTrue(history.getJsonObject(history.size() - 1).getString("description").startsWith("connect - user: Rest User time: "));
    }
}
