// Stand-in for the platform's common view of a selected object or connection (matrix.util.ObjectWithSelectHelper).
package matrix.util;

public interface ObjectWithSelectHelper {

    /** The value of a select, null when it was not selected or has no value. */
    String getSelectData(String select);

    /** All values of a select, null when it was not selected. */
    StringList getSelectDataList(String select);
}
