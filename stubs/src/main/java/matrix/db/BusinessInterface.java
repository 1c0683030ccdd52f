// Stand-in for the platform's interface (matrix.db.BusinessInterface).
package matrix.db;

public class BusinessInterface {

    private final String name;

    public BusinessInterface(String name, Vault vault) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
