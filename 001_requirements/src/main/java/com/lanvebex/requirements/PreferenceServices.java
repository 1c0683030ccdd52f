/*
 * Builds a JSON string describing how the current user wants tree nodes of a given object type
 * labelled, by reading four per-person admin properties whose keys embed a type-specific segment.
 * When the name and title preferences are both empty, getTreeDisplaySettings calls
 * setDefaultTreeDisplaySettings, which writes default values for that segment and then reads them
 * back, so a first read also stores defaults for the user. The segment passed must match the one
 * embedded in the keys just read, otherwise defaults are written under different keys than the
 * next read uses.
 */
package com.lanvebex.requirements;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public class PreferenceServices {

    /**
     * Maps a type name, matched case-insensitively, to its four preference keys, a fixed title
     * length limit and the key segment used for defaults, then serialises the five values as a
     * flat JSON object. Any exception is printed and the method returns an empty string rather
     * than partial JSON.
     */
    public static String getTreeDisplaySettings(Context context, String sObjectType) {
        String treeDisplayName = "";
        String treeDisplayTitle = "";
        String treeDisplayShowRev = "";
        String treeDisplaySeperator = "";
        String treeDisplayTitleMaxSize = "";
        String treeDisplaySettings = "";
        // Holds the key segment, e.g. ReqSpec for a Requirement Specification, which reproduces
        // the middle of preference_selectedTreeDisplayReqSpecName; it stays empty for a type that
        // none of the branches match.
        String preferenceObjectType = "";
        try {
            // Unmatched types leave every value empty, so they fall through to the default branch
            // below with an empty segment and a blank max size.
            if (sObjectType.equalsIgnoreCase("Requirement Group")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplaySpecFoldersName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplaySpecFoldersTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplaySpecFoldersShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplaySpecFoldersSeperator");
                // The title limit is a constant string per type rather than a preference: 50 for
                // folders, specifications and chapters, 100 for requirements, 30 for comments,
                // test cases and parameters.
                treeDisplayTitleMaxSize = "50";
                preferenceObjectType = "SpecFolders";
            } else if (sObjectType.equalsIgnoreCase("Requirement Specification")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayReqSpecName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayReqSpecTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayReqSpecShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayReqSpecSeperator");
                treeDisplayTitleMaxSize = "50";
                preferenceObjectType = "ReqSpec";
            } else if (sObjectType.equalsIgnoreCase("Chapter")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayChaptersName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayChaptersTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayChaptersShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayChaptersSeperator");
                treeDisplayTitleMaxSize = "50";
                preferenceObjectType = "Chapters";
            } else if (sObjectType.equalsIgnoreCase("Requirement")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayRequirementsName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayRequirementsTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayRequirementsShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayRequirementsSeperator");
                treeDisplayTitleMaxSize = "100";
                preferenceObjectType = "Requirements";
            } else if (sObjectType.equalsIgnoreCase("Comment")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayCommentsName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayCommentsTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayCommentsShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayCommentsSeperator");
                treeDisplayTitleMaxSize = "30";
                preferenceObjectType = "Comments";
            } else if (sObjectType.equalsIgnoreCase("Test Case")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayTestCasesName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayTestCasesTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayTestCasesShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayTestCasesSeperator");
                treeDisplayTitleMaxSize = "30";
                preferenceObjectType = "TestCases";
            } else if (sObjectType.equalsIgnoreCase("PlmParameter")) {
                treeDisplayName = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayParametersName");
                treeDisplayTitle = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayParametersTitle");
                treeDisplayShowRev = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayParametersShowRevision");
                treeDisplaySeperator = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplayParametersSeperator");
                treeDisplayTitleMaxSize = "30";
                preferenceObjectType = "Parameters";
            }
            // Only name and title are tested; an empty revision or separator next to a non-empty
            // name or title is kept as read and not defaulted.
            if (treeDisplayName.equalsIgnoreCase("") && treeDisplayTitle.equalsIgnoreCase("")) {
                // The returned array is positional (name, title, revision, separator), matching
                // the order setDefaultTreeDisplaySettings fills it; the max size is not part of it
                // and keeps the value set above.
                String[] treeDisplaySettingsArray = setDefaultTreeDisplaySettings(context, preferenceObjectType);
                treeDisplayName = treeDisplaySettingsArray[0];
                treeDisplayTitle = treeDisplaySettingsArray[1];
                treeDisplayShowRev = treeDisplaySettingsArray[2];
                treeDisplaySeperator = treeDisplaySettingsArray[3];
            }
            JsonObjectBuilder jsonObjectBuilderData = Json.createObjectBuilder();
            // Output keys differ from the property names: the revision flag goes out as
            // treeDisplayRevision and the separator as treeDisplaySeperation, so readers of this
            // JSON must use these spellings.
            jsonObjectBuilderData
                    .add("treeDisplayName", treeDisplayName);
            jsonObjectBuilderData
                    .add("treeDisplayTitle", treeDisplayTitle);
            jsonObjectBuilderData
                    .add("treeDisplayRevision", treeDisplayShowRev);
            jsonObjectBuilderData
                    .add("treeDisplaySeperation", treeDisplaySeperator);
            jsonObjectBuilderData
                    .add("treeDisplayTitleMaxSize", treeDisplayTitleMaxSize);
            treeDisplaySettings = jsonObjectBuilderData.build().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return treeDisplaySettings;
    }

    /**
     * Writes four default preferences for the current user under keys formed as
     * preference_selectedTreeDisplay + objectType + suffix, then re-reads each key, so the
     * returned values are what the store holds rather than the literals just written.
     */
    public static String[] setDefaultTreeDisplaySettings(Context context, String objectType) {
        // Starts as four empty strings so that, if a FrameworkException interrupts the writes or
        // reads, the caller still gets a four-element array with the unfilled slots empty.
        String[] treeDisplaySettings = new String[]{"", "", "", ""};
        try {
            // For objectType Chapters the defaults are Name false, Title TreeDisplayChaptersTitle,
            // ShowRevision TreeDisplayChaptersRevision and Seperator false.
            PropertyUtil.setAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "Name", "false");
            PropertyUtil.setAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "Title", "TreeDisplay" + objectType + "Title");
            PropertyUtil.setAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "ShowRevision", "TreeDisplay" + objectType + "Revision");
            PropertyUtil.setAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "Seperator", "false");
            // Reading back starts only after all four writes succeed; a failure while writing
            // skips every read and leaves the whole array empty.
            treeDisplaySettings[0] = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "Name");
            treeDisplaySettings[1] = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "Title");
            treeDisplaySettings[2] = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "ShowRevision");
            treeDisplaySettings[3] = PropertyUtil.getAdminProperty(context, "person", context.getUser(), "preference_selectedTreeDisplay" + objectType + "Seperator");
        } catch (FrameworkException e) {
            e.printStackTrace();
        }
        return treeDisplaySettings;
    }
}
