// Stand-in for the platform's dictionary view of an attribute (com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Attribute).
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.List;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Schema;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * An attribute of the schema data; properties "dimension", "preferredUnit" and "multiline" of the
 * attribute give its magnitude, unit and text form.
 */
public class IPLMDictionaryM1Attribute {

    private final String name;

    public IPLMDictionaryM1Attribute(AttributeType attributeType) {
        this.name = attributeType.getName();
    }

    private Schema.Attr attr() throws MatrixException {
        Schema.Attr attribute = Schema.get().attribute(name);
        if (attribute == null) {
            throw new MatrixException("Attribute '" + name + "' does not exist");
        }
        return attribute;
    }

    public String getName() {
        return name;
    }

    public String getFullName(Context context) throws MatrixException {
        return attr().name();
    }

    /** The attribute's property, "" when it has none. */
    public String getPropertyValue(Context context, String key) throws MatrixException {
        return attr().properties().getOrDefault(key, "");
    }

    /** The range values, null when the attribute takes any value. */
    public List<String> getAuthorizedValues(Context context) throws MatrixException {
        List<String> range = attr().range();
        if (range.isEmpty()) {
            return null;
        }
        return range;
    }

    /** The display name of the attribute in the session's language. */
    public String getNLSValue(Context context, String attributeName) throws MatrixException {
        return EnoviaResourceBundle.getAttributeI18NString(context, attributeName, context.getLocale().getLanguage());
    }

    /** The display text of one range value in the session's language. */
    public String getNLSValueForRange(Context context, String value, String unused) throws MatrixException {
        String language = context.getLocale().getLanguage();
        return EnoviaResourceBundle.getAttrRangeI18NStringList(context, name, new StringList(value), language).get(0);
    }

    public String getDimension(Context context) throws MatrixException {
        return getPropertyValue(context, "dimension");
    }

    public String getPreferredUnit(Context context) throws MatrixException {
        return getPropertyValue(context, "preferredUnit");
    }

    public String getDefaultValue(Context context) throws MatrixException {
        return attr().defaultValue();
    }

    public boolean isMultiValuated(Context context) throws MatrixException {
        return attr().multiValue();
    }

    public boolean isMultiline(Context context) throws MatrixException {
        return "true".equals(getPropertyValue(context, "multiline"));
    }
}
