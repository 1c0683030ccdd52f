// Stand-in for the platform's vault (matrix.db.Vault).
package matrix.db;

public class Vault {

    private final String name;

    public Vault(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
