// Stand-in for the platform's person helpers (com.matrixone.apps.domain.util.PersonUtil): persons and companies of the schema data.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Schema;
import matrix.util.StringList;

public class PersonUtil {

    /** Roles of the user's assignments "ctx::Role.Organization.Project" in that organization and project. */
    public static StringList getRoles(Context context, String user, String organization, String project) throws FrameworkException {
        StringList roles = new StringList();
        for (String assignment : person(user).assignments()) {
            String[] parts = assignment.replaceFirst("^ctx::", "").split("\\.", 3);
            if (parts.length == 3 && parts[1].equals(organization) && parts[2].equals(project) && !roles.contains(parts[0])) {
                roles.add(parts[0]);
            }
        }
        return roles;
    }

    /** The full name of the context user. */
    public static String getFullName(Context context) throws FrameworkException {
        return getFullName(context, context.getUser());
    }

    /** The person's full name; the name itself when no such person exists. */
    public static String getFullName(Context context, String user) throws FrameworkException {
        Schema.Person person = Schema.get().person(user);
        if (person == null) {
            return user;
        }
        return person.fullName();
    }

    /** Object id of the company business object of the context user. */
    public static String getUserCompanyId(Context context) throws FrameworkException {
        String company = person(context.getUser()).company();
        String id = companyInfo(context, company, "id");
        if (id == null) {
            throw new FrameworkException("company '" + company + "' does not exist");
        }
        return id;
    }

    /** Title of the company named so; its name when it has no title or is not in the store. */
    public static String getCompanyTitleFromName(Context context, String company) throws FrameworkException {
        String titleSelect = "attribute[" + PropertyUtil.getSchemaProperty(context, "attribute_Title") + "]";
        String title = companyInfo(context, company, titleSelect);
        if (title == null || title.isEmpty()) {
            return company;
        }
        return title;
    }

    private static Schema.Person person(String user) throws FrameworkException {
        Schema.Person person = Schema.get().person(user);
        if (person == null) {
            throw new FrameworkException("person '" + user + "' does not exist");
        }
        return person;
    }

    // the company objects are seeded from the schema data: their type and revision come from there
    private static String companyInfo(Context context, String company, String select) throws FrameworkException {
        String companyType = PropertyUtil.getSchemaProperty(context, "type_Company");
        for (Schema.Seed seed : Schema.get().seeds()) {
            if (seed.name().equals(company) && Schema.get().isKindOf(seed.type(), companyType)) {
                return MqlUtil.mqlCommand(context, "print bus $1 $2 $3 select $4 dump", seed.type(), seed.name(), seed.revision(), select);
            }
        }
        return null;
    }
}
