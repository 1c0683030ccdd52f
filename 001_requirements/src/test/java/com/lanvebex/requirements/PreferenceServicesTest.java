/*
 * Checks the tree display settings that PreferenceServices returns as one JSON string for a type
 * name. One case fills in the defaults; the other has a single user-set value. The first test
 * passes the type name once in its own case and once in lower case, and expects the same string
 * both times.
 */
package com.lanvebex.requirements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class PreferenceServicesTest {

    private final Context context = new Context("Tree Preferences User");

    @Test
    void defaultsAreWrittenOnceAndReadBack() {
        String expected = "{\"treeDisplayName\":\"false\",\"treeDisplayTitle\":\"TreeDisplaySpecFoldersTitle\","
                + "\"treeDisplayRevision\":\"TreeDisplaySpecFoldersRevision\",\"treeDisplaySeperation\":\"false\",\"treeDisplayTitleMaxSize\":\"50\"}";
        assertEquals(expected, PreferenceServices.getTreeDisplaySettings(context, "Requirement Group"));
        // the second call reads the stored preferences instead of writing the defaults again
        assertEquals(expected, PreferenceServices.getTreeDisplaySettings(context, "requirement group"));
    }

    @Test
    void aUserSettingKeepsTheOthersUnset() {
        // Only treeDisplayName is set for Chapter, to true. The other keys come back as empty
        // strings, except treeDisplayTitleMaxSize, which still reads 50.
        assertEquals("{\"treeDisplayName\":\"true\",\"treeDisplayTitle\":\"\",\"treeDisplayRevision\":\"\",\"treeDisplaySeperation\":\"\",\"treeDisplayTitleMaxSize\":\"50\"}",
                PreferenceServices.getTreeDisplaySettings(context, "Chapter"));
    }
}
