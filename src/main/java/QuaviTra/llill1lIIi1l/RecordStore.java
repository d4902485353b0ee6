/*
 * Serializable class whose fields are all static, which Java serialization skips, so instances
 * carry no state.
 */
package QuaviTra.llill1lIIi1l;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordStore implements Serializable {
    private static long counter;
    public static String label;
    private static ArrayList<String> items;


    static {
        // Runs once at class load; counter stays zero and label null.
        items = new ArrayList<>();
    }

    public RecordStore(){
    };
}
