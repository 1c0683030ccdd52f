// Stand-in for the platform's creation parameters (matrix.db.CreateParameters) handed to creation panels.
package matrix.db;

public class CreateParameters {

    private String type;
    private String name;
    private AttributeList attributeList;

    public CreateParameters(String type, String name, AttributeList attributeList) {
        this.type = type;
        this.name = name;
        this.attributeList = attributeList;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public AttributeList getAttributeList() {
        return attributeList;
    }
}
