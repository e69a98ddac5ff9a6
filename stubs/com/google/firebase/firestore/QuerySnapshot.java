/*
 * Stand-in for Cloud Firestore's query result (com.google.firebase.firestore.QuerySnapshot): the
 * documents a query of the local store found, in its order.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuerySnapshot {

    private final List<Map<String, Object>> documents;

    QuerySnapshot(List<Map<String, Object>> documents) {
        this.documents = documents;
    }

    /**
     * Each document as a new object of the class (made with its no-argument constructor), with
     * every field named like a document field set to that value, numbers converted to the
     * field's type.
     */
    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> objects = new ArrayList<>();
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            for (Map<String, Object> fields : documents) {
                T object = constructor.newInstance();
                for (Field field : clazz.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !fields.containsKey(field.getName())) continue;
                    field.setAccessible(true);
                    field.set(object, convert(fields.get(field.getName()), field.getType()));
                }
                objects.add(object);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of " + clazz.getName(), e);
        }
        return objects;
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) return value;
        Number n = (Number) value;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        return value;
    }
}
