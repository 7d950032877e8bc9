package com.norteren.builder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside app builder: writes the app.runtime image format that com.norteren.ab.easy.AppRuntime reads.
 */
public class ImageWriter {

    private static final byte STRING = 7, BOOLEAN = 8, INTEGER = 9, LONG = 10, DOUBLE = 11, OBJECT = 12;
    private static final byte LIST_START = 37, LIST_END = 25, FIELD_START = 53, FIELD_END = 41;
    private static final byte OBJECT_START = 85, OBJECT_END = 73;

    private final List<Obj> objects = new ArrayList<>();
    private final List<Object[]> features = new ArrayList<>();
    private final List<Obj> executables = new ArrayList<>();
    private Obj app;

    public static class Obj {
        public final int id;
        public final String type;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Obj(int id, String type) {
            this.id = id;
            this.type = type;
        }

        public Obj set(String field, Object value) {
            if (value instanceof List)
                value = ((List<?>) value).toArray(new Obj[0]);
            if (!(value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Double || value instanceof Obj || value instanceof Obj[]))
                throw new IllegalArgumentException("Unsupported value for " + field + ": " + value);
            fields.put(field, value);
            return this;
        }
    }

    public Obj object(String type) {
        Obj obj = new Obj(objects.size() + 1, type);
        objects.add(obj);
        return obj;
    }

    public Obj str(String s) { return object("String").set("value", s); }

    public Obj bool(boolean b) { return object("Boolean").set("value", b); }

    public Obj integer(int i) { return object("Integer").set("value", i); }

    public Obj dbl(double d) { return object("Float").set("value", d); }

    public Obj list(String type, Obj... items) { return object(type).set("items", items); }

    public ImageWriter app(Obj app) {
        this.app = app;
        return this;
    }

    public ImageWriter feature(String name, Obj obj) {
        features.add(new Object[] {name, obj});
        return this;
    }

    public ImageWriter executable(Obj obj) {
        executables.add(obj);
        return this;
    }

    public byte[] toBytes() {
        Map<String, Integer> pool = new LinkedHashMap<>();
        Map<Obj, Integer> offsets = new HashMap<>();
        int objSize = 0;
        for (Obj obj : objects) {
            offsets.put(obj, objSize);
            code(pool, obj.type);
            objSize += 10;
            for (Map.Entry<String, Object> field : obj.fields.entrySet()) {
                code(pool, field.getKey());
                if (field.getValue() instanceof String)
                    code(pool, (String) field.getValue());
                objSize += 6 + valueSize(field.getValue());
            }
        }
        int[][] featureItems = new int[features.size()][];
        for (int i = 0; i < featureItems.length; i++) {
            Obj obj = (Obj) features.get(i)[1];
            featureItems[i] = new int[] {code(pool, (String) features.get(i)[0]), code(pool, obj.type), obj.id};
        }
        Arrays.sort(featureItems, (a, b) -> Integer.compare(a[0], b[0]));

        int poolSize = 4;
        List<byte[]> encoded = new ArrayList<>();
        for (String s : pool.keySet()) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 0xffff)
                throw new IllegalStateException("String too long for the pool: " + bytes.length + " bytes");
            encoded.add(bytes);
            poolSize += 2 + bytes.length;
        }
        int indexSize = 4 + 8 * objects.size();
        int total = 16 + objSize + poolSize + indexSize + 4 + 12 * featureItems.length + 4 + 4 * executables.size() + 20;

        ByteBuffer out = ByteBuffer.allocate(total);
        out.putInt(objSize).putInt(poolSize).putInt(indexSize).putInt(app == null ? 0 : offset(offsets, app));
        for (Obj obj : objects) {
            out.put(OBJECT_START).putInt(obj.id).putInt(pool.get(obj.type));
            for (Map.Entry<String, Object> field : obj.fields.entrySet()) {
                out.put(FIELD_START).putInt(pool.get(field.getKey()));
                writeValue(out, field.getValue(), pool, offsets);
                out.put(FIELD_END);
            }
            out.put(OBJECT_END);
        }
        out.putInt(encoded.size());
        for (byte[] bytes : encoded)
            out.putShort((short) bytes.length).put(bytes);
        out.putInt(objects.size());
        for (Obj obj : objects)
            out.putInt(obj.id).putInt(offsets.get(obj));
        out.putInt(featureItems.length);
        for (int[] item : featureItems)
            out.putInt(item[0]).putInt(item[1]).putInt(item[2]);
        out.putInt(executables.size());
        for (Obj obj : executables)
            out.putInt(obj.id);
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(out.array(), 0, out.position());
            out.put(sha1.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 algorithm not available", e);
        }
        return out.array();
    }

    private static int code(Map<String, Integer> pool, String s) {
        return pool.computeIfAbsent(s, k -> pool.size() + 1);
    }

    private static int offset(Map<Obj, Integer> offsets, Obj obj) {
        Integer offset = offsets.get(obj);
        if (offset == null)
            throw new IllegalStateException("Object " + obj.id + " (" + obj.type + ") is not from this writer");
        return offset;
    }

    private static int valueSize(Object value) {
        if (value instanceof Boolean)
            return 2;
        if (value instanceof Long || value instanceof Double)
            return 9;
        if (value instanceof Obj[]) {
            if (((Obj[]) value).length > Short.MAX_VALUE)
                throw new IllegalStateException("List too long: " + ((Obj[]) value).length);
            return 4 + 4 * ((Obj[]) value).length;
        }
        return 5;
    }

    private static void writeValue(ByteBuffer out, Object value, Map<String, Integer> pool, Map<Obj, Integer> offsets) {
        if (value instanceof String) {
            out.put(STRING).putInt(pool.get(value));
        } else if (value instanceof Boolean) {
            out.put(BOOLEAN).put((byte) ((Boolean) value ? 1 : 0));
        } else if (value instanceof Integer) {
            out.put(INTEGER).putInt((Integer) value);
        } else if (value instanceof Long) {
            out.put(LONG).putLong((Long) value);
        } else if (value instanceof Double) {
            out.put(DOUBLE).putDouble((Double) value);
        } else if (value instanceof Obj) {
            out.put(OBJECT).putInt(offset(offsets, (Obj) value));
        } else {
            Obj[] items = (Obj[]) value;
            out.put(LIST_START).putShort((short) items.length);
            for (Obj item : items)
                out.putInt(offset(offsets, item));
            out.put(LIST_END);
        }
    }
}
