/*
 * Stores the first argument of each callback invocation as a table, so a test can read any key of
 * the newest one with last.
 */
package app.gms;

import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;

/** A script callback that keeps the tables it receives. */
class Recorder implements Function {
    final List<LuaTable> tables = new ArrayList<>();

    @Override
    public Object[] execute(Object[] args) {
        // A first argument that is not a LuaTable throws ClassCastException here.
        tables.add((LuaTable) args[0]);
        return null;
    }

    Object last(String key) {
        // Throws IndexOutOfBoundsException when nothing has been recorded yet.
        return tables.get(tables.size() - 1).getTable(key);
    }
}
