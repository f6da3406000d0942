/*
 * Static helpers around org.json that turn lookups, conversions and edits into calls that do not
 * throw JSON errors. Most catch the exception and return a default such as 0, false, "", a new
 * empty array or object, or the unchanged input. Methods such as Remove, filterArray, toList and
 * toListArray read elements through getJO, getJO_A or getJA_A, so an element of the wrong type is
 * seen as an empty container instead of failing. Callers cannot tell a missing value from a stored
 * default, and container defaults are new objects detached from the source.
 */
package miveren.hlibs.java;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {
    /**
     * Builds a new array without index number, and the source is not changed. Each kept element
     * goes through getJO_A, so non-object elements become {}. Example: [{"a":1}, 5, {"b":2}] with
     * number 0 gives [{}, {"b":2}]. An out-of-range number keeps every element.
     */
    public static JSONArray Remove(JSONArray jsonData, int number) {
        JSONArray jsN = new JSONArray();
        for (int i = 0; i < jsonData.length(); i++) {
            if (i != number) jsN = JSON.put(jsN, JSON.getJO_A(jsonData, i));
        }
        return jsN;
    }

    //Kiem tr co phan tu trong mang khong
    public static boolean containArrayInArray(JSONArray arr, F1<Boolean, JSONArray> mapper) {
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            if (mapper.f(JSON.getJA_A(arr, i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan, but over elements read as objects.
     */
    public static boolean containInArray(JSONArray arr, F1<Boolean, JSONObject> mapper) {
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            if (mapper.f(JSON.getJO(arr, i))) {
                return true;
            }
        }
        return false;
    }

    public static Object deserialize(Class<?> clazz, String json) {
        // Unparseable text becomes an empty object, so the result has no field filled.
        return deserialize(clazz, getJO(json));
    }

    /**
     * Needs a no-argument constructor that newInstance can call, otherwise null is returned. Only
     * fields declared on clazz itself whose type's simple name is String, double, int or boolean
     * are filled. A missing or mismatched key throws inside the inner try and leaves that field at
     * its default, so partial JSON still yields an object.
     */
    public static Object deserialize(Class<?> clazz, JSONObject jsonObject) {
        try {
            Object o = clazz.newInstance();
            Field[] fields = clazz.getDeclaredFields();

            for (Field field : fields) {
                String name = field.getName();
                String type = field.getType().getSimpleName();
                field.setAccessible(true);

                try {
                    switch (type) {
                        case "String":
                            field.set(o, jsonObject.getString(name));
                            break;
                        case "double":
                            field.setDouble(o, jsonObject.getDouble(name));
                            break;
                        case "int":
                            field.setInt(o, jsonObject.getInt(name));
                            break;
                        case "boolean":
                            field.setBoolean(o, jsonObject.getBoolean(name));
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes each key of js to callback in the iterator's order.
     */
    public static void each(JSONObject js, A<String> callback) {
        Iterator<String> iterator = js.keys();
        while (iterator.hasNext()) {
            callback.a(iterator.next());
        }
    }

    /**
     * A null arr gives null here, whereas containInArray gives false. Non-object elements reach
     * the mapper as empty objects and are added in that form if accepted.
     */
    public static JSONArray filterArray(JSONArray arr, F1<Boolean, JSONObject> mapper) {
        JSONArray result = new JSONArray();
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = JSON.getJO(arr, i);
            if (mapper.f(obj)) {
                result.put(obj);
            }
        }
        return result;
    }

    /**
     * Puts the callback's result for each list element, in list order.
     */
    public static JSONArray fromList(List<?> list, F1<JSONObject, Object> callback) {
        JSONArray data = new JSONArray();
        for (Object t : list) {
            data.put(callback.f(t));
        }

        return data;
    }

    public static JSONArray fromListJSONObject(List<JSONObject> list) {
        JSONArray data = new JSONArray();
        for (JSONObject t : list) {
            data.put(t);
        }

        return data;
    }

    public static JSONArray fromListString(List<String> list) {
        JSONArray data = new JSONArray();
        for (String t : list) {
            data.put(t);
        }

        return data;
    }

    /**
     * Any failure, including a null array or a bad index, gives false.
     */
    public static Boolean getBoolean(JSONArray jsonArray, Integer key) {
        try {
            return jsonArray.getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null object, a missing key or a value that cannot be read as a boolean all give false.
     */
    public static Boolean getBoolean(JSONObject jsonObject, String key) {
        Boolean data = false;
        if (jsonObject == null) return data;

        try {
            data = jsonObject.getBoolean(key);
        } catch (Exception e) {
            return data;
        }
        return data;
    }

    /**
     * Returns 0 on any failure, so a stored 0 and a missing key look the same, as in getLong and
     * getInt.
     */
    public static double getDouble(JSONObject js, String name) {
        try {
            return js.getDouble(name);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike containInArray, arr must be non-null. The matching element is fetched a second time
     * for the return value, and null is returned when nothing matches.
     */
    public static JSONObject getInArray(JSONArray arr, F1<Boolean, JSONObject> mapper) {
        for (int i = 0; i < arr.length(); i++) {
            if (mapper.f(JSON.getJO(arr, i))) {
                return JSON.getJO(arr, i);
            }
        }
        return null;
    }

    public static Integer getInt(JSONArray js, Integer index) {
        try {
            return js.getInt(index);
        } catch (Exception e) {
            return 0;
        }
    }

    public static Integer getInt(JSONObject jsonObject, String key) {
        Integer data = 0;
        if (jsonObject == null) return data;
        try {
            data = jsonObject.getInt(key);
        } catch (Exception e) {
            return data;
        }
        return data;
    }

    public static JSONArray getJA(String json) {
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * A missing key gives a new empty array that is not stored in jsonObject, so adding to it
     * leaves jsonObject unchanged.
     */
    public static JSONArray getJA(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONArray getJA_A(JSONArray js_arr, int pos) {
        try {
            return js_arr.getJSONArray(pos);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONObject getJO(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONObject getJO(JSONArray array, int key) {
        try {
            return array.getJSONObject(key);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * A missing key gives a detached empty object, as in getJA.
     */
    public static JSONObject getJO(JSONObject js, String key) {
        try {
            return js.getJSONObject(key);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Same as getJO(JSONArray, int), and the one Remove and toList use.
     */
    public static JSONObject getJO_A(JSONArray jsonArray, int pos) {
        try {
            return jsonArray.getJSONObject(pos);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static long getLong(JSONObject js, String name) {
        try {
            return js.getLong(name);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getString(JSONArray jsonArray) {
        try {
            return jsonArray.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    public static String getString(JSONObject js, String name) {
        try {
            return js.getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getStringJA(JSONArray js, int index) {
        try {
            return js.getString(index);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * JSONObject.NULL is a non-null object, so an element holding JSON null counts as present. An
     * index out of range throws and gives false.
     */
    public static boolean hasKey(JSONArray array, int key) {
        try {
            return (array.get(key) != null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A key mapped to JSONObject.NULL counts as present, and a missing key gives false.
     */
    public static boolean hasKey(JSONObject jsonObject, String key) {
        try {
            return (jsonObject.get(key) != null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * org.json pads positions before key with nulls when key is past the end. A negative key or a
     * non-finite number throws, and the array is returned unchanged.
     */
    public static JSONArray put(JSONArray array, int key, Object value) {
        try {
            array = array.put(key, value);
        } catch (Exception ignored) {
        }
        return array;
    }

    /**
     * Appends with no catch and returns the same array.
     */
    public static JSONArray put(JSONArray array, JSONObject value) {
        return array.put(value);
    }

    /**
     * In org.json a null value removes key. An exception, such as from a null key, leaves
     * jsonObject as it was.
     */
    public static JSONObject put(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject = jsonObject.put(key, value);
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    public static JSONObject put(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject = jsonObject.put(key, value);
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    //Xao tron mang
    public static JSONArray shuffleArray(JSONArray jsonArray) {
        JSONArray result = new JSONArray();
        List<Integer> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(i);
        }

        Collections.shuffle(list);
        for (int i = 0; i < list.size(); i++) {
            try {
                result.put(i, jsonArray.get(list.get(i)));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * The empty check only returns early with the same empty array the loop would give, and a null
     * list throws.
     */
    public static JSONArray toJArray(List<JSONObject> list) {
        JSONArray res = new JSONArray();
        if (list.isEmpty()) return res;

        for (JSONObject js : list) {
            res.put(js);
        }

        return res;
    }

    //Chuyen JSONArray -> ArrayList
    public static List<JSONObject> toList(JSONArray arr) {
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            res.add(JSON.getJO_A(arr, i));
        }
        return res;
    }

    //Chuyen JSONArray -> ArrayList<JSONArray>
    public static List<JSONArray> toListArray(JSONArray arr) {
        List<JSONArray> res = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            res.add(JSON.getJA_A(arr, i));
        }
        return res;
    }

    /**
     * Keeps only the elements, read as arrays, that the mapper accepts.
     */
    public static List<JSONArray> toListArray(JSONArray arr1, F1<Boolean, JSONArray> mapper) {
        List<JSONArray> res = new ArrayList<>();
        for (int i = 0; i < arr1.length(); i++) {
            JSONArray arr = JSON.getJA_A(arr1, i);
            if (mapper.f(arr)) {
                res.add(arr);
            }
        }
        return res;
    }

    //Chuyen JSONArray -> ArrayList<String>
    public static List<String> toListString(JSONArray arr) {
        List<String> res = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            res.add(JSON.getStringJA(arr, i));
        }
        return res;
    }
}
