/*
 * The start: plays the host app runtime under Robolectric. It starts the KonyMain activity, creates
 * the plug-in's libraries and calls their functions by name with script-style arguments, printing
 * what each call returns and what each callback receives. Run: mvn -B -q test -Dtest=HostExample
 */
import app.gms.GmsLib;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.JSSafetyNetLib;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final JSLibrary gms = new GmsLib();
    private final JSLibrary safetyNet = new JSSafetyNetLib();

    @Test
    public void run() {
        KonyMain activity = Robolectric.buildActivity(KonyMain.class).setup().get();

        call(gms, "getSecurityProvidersList");
        call(gms, "isBaseLibraryAvailable");
    }

    /** Calls a library function as the host does and prints what it returns. */
    private static Object[] call(JSLibrary library, String name, Object... args) {
        Object[] result = library.execute(name, args);
        System.out.println(library.getNameSpace() + "." + name + " -> " + show(result));
        return result;
    }

    /** A script callback that prints the arguments it receives under the given label. */
    private static Function printer(String label) {
        return args -> {
            System.out.println("  " + label + " <- " + show(args));
            return null;
        };
    }

    private static LuaTable table(Object... keysAndValues) {
        LuaTable table = new LuaTable();
        for (int i = 0; i < keysAndValues.length; i += 2) table.setTable(keysAndValues[i], keysAndValues[i + 1]);
        return table;
    }

    static String show(Object value) {
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) items.add(show(item));
            return String.join(", ", items);
        }
        if (value instanceof LuaTable) {
            LuaTable table = (LuaTable) value;
            List<String> items = new ArrayList<>();
            for (Object item : table.list) items.add(show(item));
            for (Map.Entry<Object, Object> entry : table.map.entrySet()) items.add(entry.getKey() + "=" + show(entry.getValue()));
            return "{" + String.join(", ", items) + "}";
        }
        return String.valueOf(value);
    }
}
