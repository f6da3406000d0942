/*
 * Gives subclasses reflective JSON conversion. The constructors copy values from a JSONObject into
 * the subclass's declared fields, and toJSONObject or getJsonObject copy declared fields back out
 * into a new JSONObject.
 */
package miveren.hlibs.java;

import java.lang.reflect.Field;

import org.json.JSONObject;

public abstract class JSONSerializable extends JSONObject {
    public JSONSerializable() {
    }

    public JSONSerializable(String jsonString) {
        this(JSON.getJO(jsonString));
    }

    /**
     * Runs before the subclass's own field initializers, so a field with an initializer ends up
     * with the initializer's value. Missing keys or type mismatches are printed and leave the
     * field unchanged, and superclass fields are not read.
     */
    public JSONSerializable(JSONObject jsonObject) {
        // Reads the fields declared on the subclass.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                String[] keys = S.split(field.getName(), ".");
                String key = keys[keys.length - 1];
                field.set(this, jsonObject.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields holding null are left out, since org.json drops keys put with a null value.
     */
    public static JSONObject getJsonObject(Object obj) {
        Field[] fields = obj.getClass().getDeclaredFields();
        JSONObject jsonObject = new JSONObject();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                jsonObject.put(field.getName(), field.get(obj));
            } catch (Exception ignored) {
            }
        }

        return jsonObject;
    }

    public static String jsonEncode(Object obj) {
        return getJsonObject(obj).toString();
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                jsonObject.put(field.getName(), field.get(this));
            } catch (Exception ignored) {
            }
        }

        return jsonObject;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }
}
