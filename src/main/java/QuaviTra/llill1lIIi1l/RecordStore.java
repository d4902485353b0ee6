package QuaviTra.llill1lIIi1l;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordStore implements Serializable {
    private static long counter;
    public static String label;
    private static ArrayList<String> items;


    static {
        // unused filler values
        int first = 4 + 4;
        int second = 93 + 4 - 4;
        // Created once when the class loads, so every instance shares this single list.
        items = new ArrayList<>();
        int third = 4 + 4;
    }

    public RecordStore(){
        // unused filler values
        int first = 7 + 4 - 4;
        int second = 4 + 4;
    };
}
