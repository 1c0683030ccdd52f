// Stand-in for the platform's business object handle (matrix.db.BusinessObject), backed by the in-memory store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

    /** The id given (object id or physical id); empty for a handle not yet bound to an object. */
    protected String objectId;
    private String type;
    private String name;
    private String revision;

    public BusinessObject() {
        this.objectId = "";
    }

    public BusinessObject(String id) {
        this.objectId = id == null ? "" : id;
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        this.objectId = "";
        this.type = type;
        this.name = name;
        this.revision = revision;
    }

    /** The stored object this handle stands for, null when there is none. */
    protected Store.Obj obj() {
        Store store = Store.get();
        Store.Obj object = store.obj(objectId);
        if (object == null && (objectId == null || objectId.isEmpty()) && type != null) {
            object = store.find(type, name, revision);
        }
        return object;
    }

    /** The stored object, or a MatrixException when it does not exist. */
    protected Store.Obj required() throws MatrixException {
        Store.Obj object = obj();
        if (object == null) {
            throw new MatrixException("Business object '" + (objectId.isEmpty() ? type + " " + name + " " + revision : objectId) + "' does not exist");
        }
        return object;
    }

    public void open(Context context) throws MatrixException {
        required();
    }

    /**
     * Empty in this stub, unlike the platform's class, where close releases the object that open
     * fetched.
     */
    public void close(Context context) throws MatrixException {
    }

    public boolean exists(Context context) throws MatrixException {
        return obj() != null;
    }

    /** The object id (also when the handle was made with the physical id). */
    public String getObjectId() {
        Store.Obj object = obj();
        return object == null ? objectId : object.id();
    }

    public String getRevision() {
        Store.Obj object = obj();
        return object == null ? revision : object.revision();
    }

    public String getPhysicalId(Context context) throws MatrixException {
        return required().physicalid();
    }

    /** Selects on several objects at once; ids that do not exist are skipped. */
    public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, String[] ids, StringList selects,
                                                                            boolean preventDuplicates) throws MatrixException {
        List<BusinessObjectWithSelect> out = new ArrayList<>();
        for (String id : ids) {
            Store.Obj object = Store.get().obj(id);
            if (object != null) {
                out.add(new BusinessObjectWithSelect(context, object, selects));
            }
        }
        return out;
    }
}
