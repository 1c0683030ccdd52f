// Stand-in for the platform's policy (matrix.db.Policy): states and revision sequences from the schema.
package matrix.db;

import matrix.util.MatrixException;

public class Policy {

    private final String name;

    public Policy(String name) {
        this.name = name;
    }

    private Schema.Pol pol() throws MatrixException {
        Schema.Pol policy = Schema.get().policy(name);
        if (policy == null) {
            throw new MatrixException("Policy '" + name + "' does not exist");
        }
        return policy;
    }

    public void open(Context context) throws MatrixException {
        pol();
    }

    public void close(Context context) throws MatrixException {
    }

    public boolean hasMajorSequence(Context context) throws MatrixException {
        return !pol().majorSequence().isEmpty();
    }

    public String getFirstInMajorSequence(Context context) throws MatrixException {
        return pol().majorSequence().isEmpty() ? "" : pol().majorSequence().get(0);
    }

    /** True when the policy has a (minor) revision sequence. */
    public boolean hasSequence(Context context) throws MatrixException {
        return !pol().minorSequence().isEmpty();
    }

    public String getFirstInMinorSequence(Context context) throws MatrixException {
        return pol().minorSequence().isEmpty() ? "" : pol().minorSequence().get(0);
    }
}
