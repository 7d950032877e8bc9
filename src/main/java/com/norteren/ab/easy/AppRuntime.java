/*
 * Parses a binary application image and builds node objects from it on demand. The image starts
 * with four big-endian ints (object area size, string pool size, object index size, app object
 * offset). These are followed by the object area, string pool, object index, feature index and
 * executable list, and the image ends with a 20-byte SHA-1 of everything before it. The
 * constructor checks that hash, then init reads every section except the object area into lookup
 * tables. Objects are decoded later by createObjectForOffset, which instantiateApp, findFeature
 * and list values all go through, with a NodeFactory supplying and reusing nodes.
 */
package com.norteren.ab.easy;

import android.util.Log;
import android.util.SparseIntArray;

import com.norteren.app.App;
import com.norteren.app.CommonNode;
import com.norteren.app.app.Feature;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Simple runtime for an application based on a binary runtime image.
 */

public class AppRuntime {

    /**
     * Tag bytes that precede each value or structure in the image; loadValue, expect and isToken
     * compare bytes against them.
     */
    public static final byte STRING = 7;
    public static final byte BOOLEAN = 8;
    public static final byte INTEGER = 9;
    public static final byte LONG = 10;
    public static final byte DOUBLE = 11;
    public static final byte OBJECT = 12;
    public static final byte LIST_START = 37;
    public static final byte LIST_END = 25;
    public static final byte FIELD_START = 53;
    public static final byte FIELD_END = 41;

    public static final byte OBJECT_START = 85;
    public static final byte OBJECT_END = 73;

    private int[] executables;
    private FeatureItem[] featureItems;

    /**
     * Points to an object by its id and its offset in the object area. OBJECT field values return
     * one of these instead of building the object.
     */
    public static class ObjectRef {
        public final int id;
        public final int offset;

        public ObjectRef(int id, int offset) {
            this.id = id;
            this.offset= offset;
        }
    }

    /**
     * Byte sizes of the object area, string pool and object index, used to jump to each section.
     * appOffset locates the root App object within the object area.
     */
    private int objSize;
    private int poolSize;
    private int indexSize;
    private int appOffset;
    /**
     * Indexed by string code; slot 0 stays null because codes start at 1.
     */
    private String[] strings;
    private HashMap<String, Integer> stringCodes;
    /**
     * Maps object id to its offset in the object area.
     */
    private SparseIntArray objectIndex;
    private final byte[] runtimeBytes;

    public AppRuntime(byte[] rt) {
        this.runtimeBytes = rt;

        // The hash is checked before parsing, so a damaged image fails here instead of partway
        // through init.
        if (!verifySha1(runtimeBytes))
            throw new RuntimeException("app.runtime is corrupted");

        init();
    }

    private void init() {
        final ByteBuffer runtime = ByteBuffer.wrap(runtimeBytes);

        objSize = runtime.getInt();
        poolSize = runtime.getInt();
        indexSize = runtime.getInt();
        appOffset = runtime.getInt();

        // Reading the string pool
        runtime.position(16+objSize);
        // All section positions are counted from byte 16, just past the header. The pool is an int
        // count followed by strings, each stored as an unsigned 16-bit length and that many bytes
        // decoded with the default charset; the i-th string gets code i+1.
        int numStrings = runtime.getInt();
        strings = new String[numStrings+1];
        stringCodes = new HashMap<>(numStrings);
        for (int i=0; i<numStrings; i++) {
            int size = runtime.getShort() & 0xffff;
            byte[] bytes = new byte[size];
            runtime.get(bytes);
            String s = new String(bytes);
            strings[i+1] = s;
            stringCodes.put(s, i+1);
        }

        runtime.position(16+objSize+poolSize);
        // Reading the object index
        int indexCount = runtime.getInt();
        // Entries are pairs of ints: object id, then offset.
        objectIndex = new SparseIntArray(indexCount);
        for (int i=0; i<indexCount; i++) {
            int id = runtime.getInt();
            int off = runtime.getInt();
            objectIndex.put(id, off);
        }

        runtime.position(16+objSize+poolSize+indexSize);
        // Reading the feature index
        int featureCount = runtime.getInt();
        featureItems = new FeatureItem[featureCount];
        for (int i=0; i<featureCount; i++) {
            // Each feature entry is three ints: name code, type code and object id. The type
            // string is resolved to a class right away, so an unknown type fails construction.
            FeatureItem item = new FeatureItem();
            item.nameCode = runtime.getInt();
            item.typeCode = runtime.getInt();
            item.objectId = runtime.getInt();
            try {
                item.cls = CommonNode.typeToClass(strings[item.typeCode]);
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException(ex);
            }
            featureItems[i] = item;
        }

        // Reading the executable index
        int executableCount = runtime.getInt();
        // The executable list follows the feature index directly, with no size in the header: an
        // int count, then that many object ids.
        executables = new int[executableCount];
        for (int i=0; i<executableCount; i++) {
            int id = runtime.getInt();
            executables[i] = id;
        }
    }

    public int[] getExecutableFeatures() {
        // Returns the array filled by init itself, not a copy.
        return executables;
    }

    private ObjectRef loadObject(ByteBuffer runtime) {
        expect(runtime, OBJECT);
        int offset = runtime.getInt();
        // Reads the id without moving the position. The object record starts at 16+offset with its
        // OBJECT_START byte, so the id sits at offset+17; for offset 40, the id is read from bytes
        // 57 to 60.
        int id = runtime.getInt(offset+17);
        return new ObjectRef(id, offset);
    }

    private Object loadValue(ByteBuffer runtime, NodeFactory factory) {
        // Peeks at the tag without consuming it; each loader consumes it through expect.
        byte b = runtime.get(runtime.position());
        switch (b) {
            case AppRuntime.LIST_START:
                return loadList(runtime, factory);
            case AppRuntime.OBJECT:
                return loadObject(runtime);
            case AppRuntime.STRING:
                return loadString(runtime);
            case AppRuntime.INTEGER:
                return loadInteger(runtime);
            case AppRuntime.LONG:
                return loadLong(runtime);
            case AppRuntime.DOUBLE:
                return loadDouble(runtime);
            case AppRuntime.BOOLEAN:
                return loadBoolean(runtime);
        }
        throw new Error("Unknown start of value: "+b);
    }

    private CommonNode[] loadList(ByteBuffer runtime, NodeFactory factory) {
        expect(runtime, LIST_START);
        // Each list entry is an int offset to an object that is decoded at once, unlike a single
        // OBJECT value, which stays an ObjectRef.
        int size = runtime.getShort();
        CommonNode[] list = new CommonNode[size];
        for (int i=0; i<size; i++) {
            int offset = runtime.getInt();
            list[i] = createObjectForOffset(offset, factory);
        }
        expect(runtime, LIST_END);
        return list;
    }

    private String loadString(ByteBuffer runtime) {
        expect(runtime, STRING);
        int code = runtime.getInt();
        return getString(code);
    }

    private int loadInteger(ByteBuffer runtime) {
        expect(runtime, INTEGER);
        return runtime.getInt();
    }

    private long loadLong(ByteBuffer runtime) {
        expect(runtime, LONG);
        return runtime.getLong();
    }

    private double loadDouble(ByteBuffer runtime) {
        expect(runtime, DOUBLE);
        return runtime.getDouble();
    }

    private boolean loadBoolean(ByteBuffer runtime) {
        expect(runtime, BOOLEAN);
        return runtime.get()!=0;
    }

    private String getString(int code) {
        return strings[code];
    }

    private void expect(ByteBuffer runtime, int b) {
        // Consumes one byte and throws Error, reporting the position after that byte, when it is
        // not the wanted tag.
        int value = runtime.get() & 0xff;
        if (value!=b)
            throw new Error("Expected "+b+", got "+value+" at "+runtime.position());
    }

    public CommonNode createObjectForId(int id, NodeFactory factory) {
        return createObjectForOffset(objectIndex.get(id), factory);
    }

    public CommonNode createObjectForOffset(int offset, NodeFactory factory) {
        // A fresh buffer per call gives each nested object its own position, so decoding a list
        // entry does not move the caller's read position.
        final ByteBuffer runtime = ByteBuffer.wrap(runtimeBytes);
        runtime.position(16+offset);

        expect(runtime, OBJECT_START);
        int id = runtime.getInt();
        int typeCode = runtime.getInt();
        String type = getString(typeCode);
        // For an id the factory already knows, that node is returned without reading its fields
        // again.
        CommonNode node = factory.getExistingNode(id);
        if (node!=null)
            return node;
        node = factory.createNode(type, id);
        // Fields repeat as FIELD_START, name code, value and FIELD_END until the next byte is some
        // other tag.
        while (isToken(runtime, FIELD_START)) {
            runtime.get();
            int keyCode = runtime.getInt();
            String fieldName = getString(keyCode);
            Object value = loadValue(runtime, factory);
            node.initField(fieldName, value);
            expect(runtime, FIELD_END);
        }
        // The factory is told only after every field has been set.
        factory.nodeIsReady(node);
        return node;
    }

    public App instantiateApp(NodeFactory factory) {
        // The root object at appOffset must decode to an App, or the cast fails.
        return (App) createObjectForOffset(appOffset, factory);
    }

    private boolean isToken(ByteBuffer runtime, int token) {
        return runtime.get(runtime.position())==token;
    }

    private static class FeatureItem {
        int nameCode;
        int typeCode;
        int objectId;
        Class cls;
    }

    public Feature findFeature(String name, Class cls, NodeFactory factory) {
        // A name missing from the pool has code 0, which no feature has
        int nameCode = stringCodes.getOrDefault(name, 0);
        // Binary search over the feature items, which are sorted by name code
        int index = Arrays.binarySearch(featureItems,
               null, (item, key) -> Integer.compare(item.nameCode, nameCode));

        // The search key is null and ignored, since the comparator compares each item's code with
        // nameCode. The search may land on any of several items that share the code, so the range
        // is widened both ways, and the first item whose class is cls or a subtype wins. For
        // example, if items 3 to 5 share the code and only item 5 fits cls, item 5's object is
        // built.
        if (index>=0) {
            int start = index;
            int end = index;
            while (start>0 && featureItems[start-1].nameCode==nameCode)
                start--;
            while (end<featureItems.length-1 && featureItems[end+1].nameCode==nameCode)
                end++;
            for (int i=start; i<=end; i++) {
                FeatureItem item = featureItems[i];
                if (cls.isAssignableFrom(item.cls))
                    return (Feature)createObjectForId(item.objectId, factory);
            }
        }

        Log.i("AppRuntime", "Feature not found: "+name+", "+cls.getName());
        return null;
    }

    public static boolean verifySha1(byte[] dataWithHash) {
        // Ensure the data array is at least 20 bytes long for the hash
        if (dataWithHash.length < 20) {
            return false;
        }

        try {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");

            // Calculate the hash of the data without the appended hash
            sha1Digest.update(dataWithHash, 0, dataWithHash.length - 20);
            // For a 1000-byte array, bytes 0 to 979 are hashed and the result is compared with
            // bytes 980 to 999.
            byte[] calculatedHash = sha1Digest.digest();

            // Compare the calculated hash with the appended hash
            for (int i = 0; i < 20; i++) {
                if (calculatedHash[i] != dataWithHash[dataWithHash.length - 20 + i]) {
                    return false;
                }
            }

            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 algorithm not available", e);
        }
    }

}
