/*
 * Checks GmsLib calls that need no activity: the security provider list and the LuaError codes
 * raised for bad arguments. The static helpers luaErrorCode, table and list are also imported by
 * the other test classes in this package.
 */
package app.gms;

import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GmsLibTest {
    private final GmsLib gms = new GmsLib();

    /**
     * Runs the call and returns the code of the LuaError it raises; the test fails if nothing is
     * raised.
     */
    static int luaErrorCode(Runnable call) {
        try {
            call.run();
        } catch (LuaError e) {
            return e.code;
        }
        fail("no LuaError");
        // Never reached, because fail throws; it exists only so that the method compiles.
        return 0;
    }

    /**
     * Arguments alternate key and value, so table("a", 1.0) sets a=1.0; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    static LuaTable table(Object... keysAndValues) {
        LuaTable table = new LuaTable();
        for (int i = 0; i < keysAndValues.length; i += 2) table.setTable(keysAndValues[i], keysAndValues[i + 1]);
        return table;
    }

    /**
     * Fills the table's array part, for hint types or other list values.
     */
    static LuaTable list(Object... items) {
        LuaTable table = new LuaTable();
        for (Object item : items) table.add(item);
        return table;
    }

    @Test
    public void listsSecurityProvidersInPreferenceOrder() {
        List<Object> expected = new ArrayList<>();
        // The expected list is built from Security.getProviders() in its own order, so any
        // reordering by the library fails the comparison.
        for (Provider provider : Security.getProviders()) expected.add(provider.getName());
        LuaTable providers = (LuaTable) gms.execute("getSecurityProvidersList", new Object[0])[0];
        assertEquals(expected, providers.list);
    }

    @Test
    public void checksArgumentCountAndTypes() {
        // 100 is expected for too few arguments and 101 for an argument of the wrong type; for
        // example "one" where an error code number belongs gives 101.
        assertEquals(100, luaErrorCode(() -> gms.execute("isUserResolvableError", new Object[0])));
        assertEquals(101, luaErrorCode(() -> gms.execute("isUserResolvableError", new Object[]{"one"})));
        assertEquals(100, luaErrorCode(() -> gms.execute("showResolutionDialog", new Object[]{1.0, 5.0})));
        assertEquals(101, luaErrorCode(() -> gms.execute("showResolutionDialog", new Object[]{1.0, 5.0, "not a function"})));
        assertEquals(101, luaErrorCode(() -> gms.execute("installSecurityProvider", new Object[]{"not a table"})));
        assertEquals(100, luaErrorCode(() -> gms.execute("showCustomErrorNotification", new Object[]{1.0, "id", 1.0, 3.0, "title"})));
        // Here the channel id is given as the number 5.0, not a string, so the code is 101.
        assertEquals(101, luaErrorCode(() -> gms.execute("showCustomErrorNotification", new Object[]{1.0, 5.0, 1.0, 3.0, "title", "text"})));
    }
}
