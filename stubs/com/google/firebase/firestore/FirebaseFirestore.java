// Stands in for firebase-firestore's FirebaseFirestore: collections of documents held in memory in this process,
// starting from the server's data in server-data.properties.
package com.google.firebase.firestore;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    /**
     * Documents live only in this process's memory and are never cached on disk or synced with a
     * server.
     */
    static final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    static Map<String, Map<String, Object>> docs(String collection) {
        // Seed data is read lazily, on the first access while no collection exists yet.
        if (store.isEmpty()) {
            load();
        }
        return store.computeIfAbsent(collection, k -> new TreeMap<>());
    }

    /** The server's data that the app reads and never writes: lines collection/document/field=value, whole numbers as numbers. */
    private static void load() {
        Properties data = new Properties();
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("server-data.properties")) {
            data.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : data.stringPropertyNames()) {
            String[] path = key.split("/");
            String v = data.getProperty(key);
            store.computeIfAbsent(path[0], k -> new TreeMap<>()).computeIfAbsent(path[1], k -> new HashMap<>())
                    .put(path[2], v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v);
        }
    }

    static Object value(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v instanceof Float ? (Object) ((Float) v).doubleValue() : v;
    }

    static Map<String, Object> toMap(Object data) {
        Map<String, Object> map = new HashMap<>();
        try {
            if (data instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                    map.put((String) e.getKey(), value(e.getValue()));
                }
                return map;
            }
            for (Field f : data.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    map.put(f.getName(), value(f.get(data)));
                }
            }
            for (Method m : data.getClass().getMethods()) {
                String n = m.getName();
                int p = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (p > 0 && n.length() > p && m.getParameterTypes().length == 0
                        && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                    m.setAccessible(true);
                    map.put(Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), value(m.invoke(data)));
                }
            }
            return map;
        } catch (Exception e) {
            throw new RuntimeException("Could not serialize " + data.getClass().getName(), e);
        }
    }

    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        try {
            Constructor<T> c = valueType.getDeclaredConstructor();
            c.setAccessible(true);
            T obj = c.newInstance();
            next:
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String k = e.getKey();
                String setter = "set" + Character.toUpperCase(k.charAt(0)) + k.substring(1);
                for (Method m : valueType.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                        m.setAccessible(true);
                        m.invoke(obj, convert(e.getValue(), m.getParameterTypes()[0]));
                        continue next;
                    }
                }
                // A key with neither a setter nor a public field is skipped silently, where the
                // real mapper logs a warning.
                for (Field f : valueType.getFields()) {
                    if (f.getName().equals(k) && !Modifier.isStatic(f.getModifiers())) {
                        f.set(obj, convert(e.getValue(), f.getType()));
                    }
                }
            }
            return obj;
        } catch (Exception e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static Object convert(Object v, Class<?> t) {
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        if (t == int.class || t == Integer.class) {
            // Out-of-range values wrap here, while the real mapper throws for numbers beyond the
            // int range.
            return n.intValue();
        }
        if (t == long.class || t == Long.class) {
            return n.longValue();
        }
        if (t == double.class || t == Double.class) {
            return n.doubleValue();
        }
        return t == float.class || t == Float.class ? (Object) n.floatValue() : v;
    }
}
