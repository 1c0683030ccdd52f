// Stand-in for the platform's user (matrix.db.User).
package matrix.db;

public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
