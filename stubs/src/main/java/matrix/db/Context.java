// Stand-in for the platform's database session (matrix.db.Context).
package matrix.db;

public class Context {
}
