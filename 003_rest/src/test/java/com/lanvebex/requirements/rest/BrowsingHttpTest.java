package com.lanvebex.requirements.rest;

import static com.lanvebex.requirements.rest.TrmServer.chapter;
import static com.lanvebex.requirements.rest.TrmServer.get;
import static com.lanvebex.requirements.rest.TrmServer.json;
import static com.lanvebex.requirements.rest.TrmServer.parameter;
import static com.lanvebex.requirements.rest.TrmServer.post;
import static com.lanvebex.requirements.rest.TrmServer.req1;
import static com.lanvebex.requirements.rest.TrmServer.req2;
import static com.lanvebex.requirements.rest.TrmServer.spec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Browsing over HTTP: expand, content, whole structure, kind-of, first level, type lists. */
class BrowsingHttpTest {

    static String ok200(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static JsonObject ok(HttpResponse<String> r) {
        return json(ok200(r));
    }

    /** A JSON array answer (or several streamed ones, each ended by \u0007, joined). */
    static JsonArray array(String text) {
        return json("{\"a\":" + text.replace("]\u0007[", ",").replace("\u0007", "") + "}").getJsonArray("a");
    }

    static List<String> values(JsonArray rows, String key) {
        return rows.stream().map(v -> v.asJsonObject().getString(key)).collect(Collectors.toList());
    }

    @Test
    void expandGivesTheStructureDepthFirstWithTheRootLast() throws Exception {
        String filter = "{\"root_physical_id\":\"" + spec + "\",\"type_filter\":[],\"rel_filter\":[],\"withRoot\":true,"
                + "\"object_selects\":[\"physicalid\",\"type\",\"attribute[Title]\",\"attribute[Content Type]\",\"attribute[Content Data]\"],\"relationship_selects\":[\"attribute[TreeOrder]\"]}";
        JsonArray rows = ok(post("browsing/model/expand", filter)).getJsonArray("results");
        assertEquals(List.of(chapter, req1, parameter, req2, spec), values(rows, "physicalid"));
        assertEquals(List.of("Chapter 1", "Brakes", "PlmParameter00000001", "Wheels", "Spec"), values(rows, "attribute[Title]"));
        assertEquals("", rows.getJsonObject(2).getString("attribute[Content Data]"));
        JsonObject value = rows.getJsonObject(2).getJsonObject("interface").getJsonObject("value");
        assertEquals("LengthParameter", value.getJsonObject("dimension").getString("value"));
        assertEquals("{\"unit\":{\"value\":\"mm\",\"displayName\":\"mm\"},\"value\":\"12.5\",\"values\":[],\"minvalue\":\"0.0\",\"mininclus\":\"true\",\"maxvalue\":\"100.0\",\"maxinclus\":\"false\"}",
                Json.createObjectBuilder(value).remove("dimension").build().toString());
        assertEquals("Requirement", rows.getJsonObject(1).getJsonObject("type").getString("value"));
        assertTrue(rows.getJsonObject(1).getString("type_icon_url").endsWith("/Requirement.png"));
        // the select lists are optional: only the values the expansion always gives
        JsonArray plain = ok(post("browsing/model/expand", "{\"root_physical_id\":\"" + spec + "\",\"type_filter\":[],\"rel_filter\":[]}")).getJsonArray("results");
        assertEquals(List.of("TRUE", "TRUE", "TRUE", "TRUE"), values(plain, "LastVersion"));
        // content asked without its content type
        plain = ok(post("browsing/model/expand", "{\"root_physical_id\":\"" + spec + "\",\"type_filter\":[],\"rel_filter\":[],\"object_selects\":[\"attribute[Content Data]\"]}")).getJsonArray("results");
        assertTrue(plain.getJsonObject(1).getString("attribute[Content Data]").contains("Brakes text"), plain.toString());
    }

    @Test
    void contentAndRichTextOfAnObject() throws Exception {
        JsonObject content = ok(get("browsing/model/content/" + req1)).getJsonObject("results");
        assertEquals("html", content.getString("Content Type"));
        assertTrue(content.getString("Content Data").contains("Brakes text"), content.toString());

        JsonArray rows = array(ok200(get("streaming/content/" + spec)));
        assertEquals(List.of("1", "2", "1"), values(rows, "level"));
        assertEquals("&lt;p&gt;Brakes text&lt;&#x2F;p&gt;", rows.getJsonObject(1).getString("content"));

        String html = Base64.getEncoder().encodeToString("<p>Rich</p>".getBytes(StandardCharsets.UTF_8));
        TrmServer.answer(200, TrmServer.authoring().editRichContent(TrmServer.EN, null, req1,
                "{\"attributes\":[{\"name\":\"Content\",\"value\":\"" + html + "\"}]}"));
        JsonArray rich = array(ok200(get("streaming/richContentAttr/" + req1)));
        assertEquals("ENO_CSRF_TOKEN", rich.getJsonObject(0).getJsonObject("csrf").getString("csrfTokenName"));
        JsonObject richContent = rich.getJsonArray(1).getJsonObject(0);
        assertEquals(List.of("Content", "&lt;p&gt;Rich&lt;&#x2F;p&gt;"), List.of(richContent.getString("Name"), richContent.getString("Value")));
    }

    @Test
    void wholeStructureWithValues() throws Exception {
        JsonObject all = ok(get("browsing/model/" + spec + "/getAllStructure"));
        assertEquals(";", all.getString("Seperator"));
        JsonArray rows = all.getJsonArray("ObjectArray").getJsonArray(0);
        assertEquals(List.of("0", "1", "2", "1"), values(rows, "level"));
        assertEquals(List.of("Spec", "Chapter 1", "Brakes", "Wheels"), values(rows, "Title"));

        JsonArray structure = array(ok200(get("streaming/structure/" + spec)));
        assertEquals(List.of(spec, chapter, req1, req2), values(structure, "physicalid"));
    }

    @Test
    void kindOfAndFirstLevel() throws Exception {
        assertEquals("Requirement", ok(get("browsing/model/" + req1 + "/kindof")).getString("results"));
        JsonArray children = ok(get("browsing/model/firstlevel/" + spec)).getJsonArray("results");
        assertEquals(List.of(chapter, req2), values(children, "physicalid"));
        JsonArray parents = ok(get("browsing/model/firstlevel/" + req1 + "?direction=upstream")).getJsonArray("results");
        assertEquals(List.of(chapter), values(parents, "physicalid"));
    }

    @Test
    void typeDescriptions() throws Exception {
        JsonObject custom = ok(get("browsing/model/custom/Requirement"));
        assertEquals("Requirement", custom.getJsonArray("results").getJsonObject(0).getString("value"));
        assertEquals("ENO_CSRF_TOKEN", custom.getJsonObject("csrf").getString("csrfTokenName"));
        assertTrue(values(ok(get("util/types")).getJsonArray("results"), "value").contains("Requirement"));
        HttpResponse<String> fields = get("util/types/Requirement");
        assertEquals(JsonValue.EMPTY_JSON_ARRAY, ok(fields).getJsonArray("fields"));
        assertTrue(fields.headers().firstValue("X-DS-CSRFTOKEN").isPresent());
        assertEquals(500, get("util/types/No Such Type".replace(" ", "%20")).statusCode());
    }
}
