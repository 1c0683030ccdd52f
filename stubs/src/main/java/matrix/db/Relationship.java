// Stand-in for the platform's connection handle (matrix.db.Relationship), backed by the in-memory store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {

    /** The id given (connection id or physical id). */
    protected String relId;

    public Relationship(String id) {
        this.relId = id == null ? "" : id;
    }

    protected Store.Rel rel() {
        return Store.get().rel(relId);
    }

    protected Store.Rel required() throws MatrixException {
        return Store.get().requireRel(relId);
    }

    public void open(Context context) throws MatrixException {
        required();
    }

    public void close(Context context) throws MatrixException {
    }

    public String getTypeName() {
        Store.Rel rel = rel();
        return rel == null ? null : rel.type();
    }

    public RelationshipType getRelationshipType() {
        Store.Rel rel = rel();
        return rel == null ? null : new RelationshipType(rel.type());
    }

    /** The FROM end. */
    public BusinessObject getFrom() {
        Store.Rel rel = rel();
        return rel == null ? null : new BusinessObject(rel.from().id());
    }

    /** The TO end. */
    public BusinessObject getTo() {
        Store.Rel rel = rel();
        return rel == null ? null : new BusinessObject(rel.to().id());
    }

    public String getPhysicalId(Context context) throws MatrixException {
        return required().physicalid();
    }

    /** Selects on several connections at once; ids that do not exist are skipped. */
    public static List<RelationshipWithSelect> getSelectRelationshipData(Context context, String[] ids, StringList selects,
                                                                         boolean preventDuplicates) throws MatrixException {
        List<RelationshipWithSelect> out = new ArrayList<>();
        for (String id : ids) {
            Store.Rel rel = Store.get().rel(id);
            if (rel != null) {
                out.add(new RelationshipWithSelect(context, rel, selects, null));
            }
        }
        return out;
    }
}
