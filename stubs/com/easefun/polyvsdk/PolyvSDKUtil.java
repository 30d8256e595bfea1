// Stand-in for the Polyv SDK's PolyvSDKUtil: an exception's full text (stack trace and causes)
// and an object's fields as a JSON object.
package com.easefun.polyvsdk;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PolyvSDKUtil {
    public static String getExceptionFullMessage(Throwable e) {
        return getExceptionFullMessage(e, -1);
    }

    /** The stack trace of e with its causes, cut to maxLength characters; a negative maxLength keeps it whole. */
    public static String getExceptionFullMessage(Throwable e, int maxLength) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        return maxLength >= 0 && message.length() > maxLength ? message.substring(0, maxLength) : message;
    }

    /** The instance fields of object (its class and superclasses) as a JSON object, null fields as JSON null. */
    public static String toJson(Object object) {
        JSONObject json = new JSONObject();
        try {
            for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(object);
                    json.put(field.getName(), value == null ? JSONObject.NULL : value);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
