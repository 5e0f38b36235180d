/* Stand-in for the host app runtime: conversions of script values and callback calls. */
package com.solvavo.api.util;

import com.solvavo.vm.Function;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class CommonUtil {
    private CommonUtil() {
    }

    /** The value as a number (type 1, a Double) or a string (type 2), or null when it is none. */
    public static Object i(Object value, int type) {
        if (type == 1) {
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof String) {
                try {
                    return Double.valueOf(((String) value).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
        return value instanceof String ? value : null;
    }

    public static Boolean bj(Object value) {
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /** Runs the script callback with the given argument. */
    public static void b(Object arg, Function callback) {
        callback.execute(new Object[]{arg});
    }

    /** The name of the public static int constant of the class with that value, or null. */
    public static String f(String className, int value, boolean inherited) {
        try {
            Class<?> type = Class.forName(className);
            for (Field field : inherited ? type.getFields() : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getType() == int.class && Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)
                        && field.getInt(null) == value) {
                    return field.getName();
                }
            }
        } catch (ReflectiveOperationException e) {
            return null;
        }
        return null;
    }
}
