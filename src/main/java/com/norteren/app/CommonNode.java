/*
 * Base for program nodes that are filled in by reflection and later evaluate their fields against
 * a Scope. init stores the NodeManager and id and then runs postInit; initField writes each named
 * value into a declared field, wrapping object references in LazyField or resolving them to nodes
 * through that manager, so it relies on init having run first. setup attaches the Easy runtime
 * once, and most evalTo helpers use it by passing their input through executeIfAction, which runs
 * actions and reads their result from the scope, before converting that result to the wanted type
 * or a default. Static helpers map type names to classes in this package and classify script
 * values as null or undefined.
 */
package com.norteren.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norteren.ab.easy.AppRuntime;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.NodeManager;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

public abstract class CommonNode {
    /**
     * Set by init; getNodeId and getIntId both return it.
     */
    private int _id_;
    private NodeManager nodeManager;
    /**
     * Stays null until the first successful initField, so getField(String) and getFields return
     * null for a node that never had a field set.
     */
    private HashMap<String, Field> _fields_;
    public Easy easy;

    /**
     * Maps short type names to the Value classes that typeToClass loads; names not listed pass
     * through unchanged.
     */
    private static final HashMap<String, String> typeTranslation = new HashMap<String, String>();


    static {
        typeTranslation.put("String", "StringValue");
        typeTranslation.put("Integer", "IntegerValue");
        typeTranslation.put("Boolean", "BooleanValue");
        typeTranslation.put("Float", "DoubleValue");
    }

    /**
     * Searches declared fields, private ones included, from the given class up through every
     * superclass and returns null only when none declares the name.
     */
    public Field getField(Class cls, String name) {
        try {
            return cls.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Class superClass = cls.getSuperclass();
            if (superClass != null) return getField(superClass, name);
        }
        return null;
    }

    /**
     * Looks only at fields recorded by initField: returns null when none was ever set, and throws
     * AppError for a name that was not set while others were.
     */
    public Field getField(String name) {
        if (_fields_ == null)
            return null;
        Field f = _fields_.get(name);
        if (f == null)
            throw new AppError("No field '"+name+"' in "+getClass().getName());
        return f;
    }

    public Collection<Field> getFields() {
        if (_fields_ == null)
            return null;
        return _fields_.values();
    }

    public int getNodeId() { return _id_; }

    public int getIntId() { return _id_; }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    /**
     * For example, "String" becomes "StringValue" and then com.norteren.app.StringValue. Dotted
     * names go through convertToJavaName first.
     */
    public static Class typeToClass(String type) throws ClassNotFoundException {
        // For example "Float" becomes "DoubleValue" and loads com.norteren.app.DoubleValue;
        // Class.forName throws ClassNotFoundException when no such class exists.
        String translated = typeTranslation.get(type);
        String s = translated != null ? translated : type;
        String clsName = CommonNode.class.getPackage().getName()+"."+convertToJavaName(s);
        return Class.forName(clsName);
    }

    /**
     * Extends Error, so it is unchecked and passes through catch blocks for Exception. It records
     * the node that created it, an optional field name, and a detail taken from the message or
     * from the cause's message.
     */
    public class AppError extends Error {
        private Object obj;
        private String field;
        private String detail;

        public AppError(String msg) { super(msg); obj = CommonNode.this; detail = msg; }
        public AppError(String msg, String field) { super(msg); obj = CommonNode.this; this.field = field; detail = msg; }
        public AppError(Throwable ex) { super(ex); obj = CommonNode.this; detail = ex.getMessage(); }
        public AppError(Throwable ex, String field) { super(ex); obj = CommonNode.this; this.field = field; detail = ex.getMessage(); }
        public Object getObject() { return obj; }
        public String getField() { return field; }
        public String getDetail() { return detail; }
    }

    public void init(NodeManager nodeManager, int id) {
        this.nodeManager = nodeManager;
        _id_ = id;
        // Runs after the manager and id are stored, so postInit overrides can use both.
        postInit();
    }

    /**
     * Hook for names with no matching field; by default such values are dropped silently.
     */
    protected void fieldNotFound(String name, Object value) {

    }

    public void initField(String name, Object value) {
        Field field = getField(getClass(), name);
        if (field == null) {
            fieldNotFound(name, value);
            return;
        }
        Class fieldClass = field.getType();
        // LazyField fields take only an ObjectRef, which is wrapped so the referenced node is
        // fetched later through the manager; any other field gets an ObjectRef resolved to its
        // node right away.
        if (fieldClass == LazyField.class) {
            if (!(value instanceof AppRuntime.ObjectRef))
                throw new Error("LazyField accepts only ObjectRef, got "+value.getClass().getName());
            value = new LazyField<Action>(nodeManager, (AppRuntime.ObjectRef)value);
        } else if (value instanceof AppRuntime.ObjectRef)
            value = nodeManager.getNode((AppRuntime.ObjectRef)value);
        try {
            // Needed because subclasses declare these fields private.
            field.setAccessible(true);
            field.set(this, value);
            // The field is recorded only after set succeeds, so getField(String) never returns a
            // field that failed to be written.
            if (_fields_ == null)
                _fields_ = new HashMap<String, Field>();
            _fields_.put(name, field);
        } catch (IllegalAccessException e) {
            throw new Error("Cannot set field '"+field.getName()+"' in "+getClass().getName()+" with a value of type "+(value == null ? "null" : value.getClass().getName())+": "+e.getMessage());
        }
    }

    public static String convertToJavaName(String type) {
        int index = type.lastIndexOf(".");
        // No dot, or a dot only at index 0, leaves the name unchanged.
        if (index <= 0) return type;
        String pack = type.substring(0, index);
        String name = type.substring(index+1);
        StringBuilder sb = new StringBuilder();
        // Only the package part is rewritten: each uppercase letter is lowercased, and one not at
        // the start or after a dot gets "_" before it. "App.MyPart.Widget" becomes
        // "app.my_part.Widget".
        for (int i=0,n=pack.length(); i < n; i++) {
            char ch = pack.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (i != 0 && pack.charAt(i-1) != '.') sb.append("_");
                sb.append(Character.toLowerCase(ch));
            } else
                sb.append(ch);
        }
        pack = sb.toString();
        return pack+"."+name;
    }

    public void postInit() {}

    public void setup(Easy easy) {
        // A second setup throws, so easy is assigned exactly once per node.
        if (this.easy != null)
            throw new Error("Double setup, id="+_id_+", class="+getClass().getName());
        this.easy = easy;
    }

    public AppError newError(String msg) {
        return new AppError(msg);
    }

    public AppError newError(Throwable ex) {
        return new AppError(ex);
    }

    /**
     * Only Undefined and UniqueTag.NOT_FOUND count as undefined; null and UniqueTag.NULL_VALUE are
     * defined.
     */
    public static boolean isDefined(Object value) {
        if (value instanceof Undefined)
            return false;
        return value != UniqueTag.NOT_FOUND;
    }

    public static boolean isNull(Object value) {
        if (value == null) return true;
        return value == UniqueTag.NULL_VALUE;
    }

    public Object executeIfAction(Object obj, Scope scope) {
        return executeIfAction(obj, scope, true);
    }

    /**
     * A LazyField is unwrapped first; a non-Action comes back as is. For an Action the value
     * returned is whatever the scope holds after it runs, so an action that puts no result yields
     * the scope's earlier result. With unwrapResult a NativeJavaObject is replaced in the scope by
     * the Java object it wraps.
     */
    public Object executeIfAction(Object obj, Scope scope, boolean unwrapResult) {
        if (obj instanceof LazyField) obj = ((LazyField)obj).get();
        if (obj instanceof Action) {
            easy.execute((Action)obj, scope);
            Object result = scope.result();
            if (unwrapResult && result instanceof NativeJavaObject)
                scope.putResult(((NativeJavaObject)result).unwrap());
            return scope.result();
        } else
            return obj;
    }

    public <T> T evalToType(Object obj, Class<T> type, Scope scope) {
        Object o = executeIfAction(obj, scope);
        if (o == null) return null;
        // isAssignableFrom lets subclasses pass; a null or mismatched value gives null rather than
        // an error.
        if (type.isAssignableFrom(o.getClass()))
            return (T)o;
        return null;
    }

    public <T> T evalToTypeOrThrow(Object obj, Class<T> type, Scope scope) {
        Object o = executeIfAction(obj, scope);
        if (o == null || !type.isAssignableFrom(o.getClass()))
            throw new AppError("Wrong value type: expected "+type.getName()+", got "+typeOf(o));
        return (T)o;
    }

    public Boolean evalToBoolean(Object obj, Boolean defValue, Scope scope) {
        Object o = executeIfAction(obj, scope);
        if (o instanceof Boolean) return (Boolean)o;
        return defValue;
    }

    public Integer evalToInteger(Object obj, Integer defValue, Scope scope) {
        Object o = executeIfAction(obj, scope);
        // Non-numbers, numeric Strings such as "5" included, give the default; doubles are
        // truncated by intValue, so 2.9 becomes 2.
        if (o instanceof Number) return ((Number)o).intValue();
        return defValue;
    }

    public Long evalToLong(Object obj, Long defValue, Scope scope) {
        Object o = executeIfAction(obj, scope);
        if (o instanceof Number) return ((Number)o).longValue();
        return defValue;
    }

    public Double evalToDouble(Object obj, Double defValue, Scope scope) {
        Object o = executeIfAction(obj, scope);
        if (o instanceof Number) return ((Number)o).doubleValue();
        return defValue;
    }

    public String evalToString(Object obj, String defValue, Scope scope) {
        Object o = executeIfAction(obj, scope);
        // Any non-null value is converted with toString, so the default is used only for null.
        if (o != null) return o.toString();
        return defValue;
    }

    public Integer evalToIntColor(Object obj, Integer defValue, Scope scope) {
        Object theColor = executeIfAction(obj, scope);
        final int intColor;
        // Only a Number is taken as a color; anything else falls back to defValue, or null when
        // that is null too.
        if (theColor instanceof Number)
            intColor = ((Number)theColor).intValue();
        else if (defValue != null)
            intColor = defValue;
        else return null;
        return intColor;
    }

    public String evalToResourceReference(Object obj, String defValue, Scope scope) {
        // Checked before executeIfAction, so a node that is both a provider and an Action, such as
        // Color, yields its reference without running.
        if (obj instanceof ResourceReferenceProvider) {
            return ((ResourceReferenceProvider)obj).getReference();
        } else {
            Object o = executeIfAction(obj, scope);
            if (o instanceof String)
                return o.toString();
            else if (o instanceof Integer)
                return easy.resources.getResourceName((Integer) o);
            else {
                Log.i("AppObject", "evalToResourceReference, obj type is "+(o != null ? o.getClass().getName() : "null"));
                return null;
            }
        }
    }

    public android.graphics.Bitmap evalToBitmap(Object obj, Scope scope) {
        if (obj instanceof ResourceReferenceProvider)
            obj = ((ResourceReferenceProvider)obj).getReference();
        obj = executeIfAction(obj, scope);
        if (obj instanceof String) {
            // A name is looked up as a drawable, then a mipmap, then a color; id 0 from all three
            // lookups means not found and gives null.
            int intRef = easy.getIntRef(obj.toString(), "drawable");
            if (intRef == 0) intRef = easy.getIntRef(obj.toString(), "mipmap");
            if (intRef == 0) intRef = easy.getIntRef(obj.toString(), "color");
            if (intRef == 0) return null;
            obj = intRef;
        }
        if (obj instanceof Integer)
            obj = BitmapFactory.decodeResource(easy.resources, (Integer)obj);
        if (obj instanceof Bitmap)
            return (Bitmap)obj;
        else if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else
            return null;
    }

    public android.graphics.drawable.Drawable evalToDrawable(Object obj, Scope scope) {
        Object o = executeIfAction(obj, scope);
        if (o instanceof Drawable) {
            return (Drawable) o;
        } else if (o instanceof Integer) {
            int intRef = (Integer) o;
            // Ids of zero or less throw instead of reaching the resource lookup.
            if (intRef <= 0)
                throw new AppError("Resource not found: "+intRef);
            return easy.resources.getDrawable(intRef);
        } else if (o instanceof Bitmap) {
            return new BitmapDrawable(easy.resources, (Bitmap) o);
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return new BitmapDrawable(easy.resources, bitmap);
        } else
            return null;
    }

    public View evalToView(Object obj, Scope scope) {
        Object ref = executeIfAction(obj, scope);
        if (ref == null)
            return null;
        if (ref instanceof View)
            return (View) ref;
        // Only a View result is returned without an activity; any reference needs one to look the
        // view up.
        if (easy.activity == null)
            throw new AppError("Activity context is required.");
        int intRef = 0;
        // For a provider the reference string replaces the evaluated result before the id lookup.
        if (obj instanceof ResourceReferenceProvider)
            ref = ((ResourceReferenceProvider)obj).getReference();
        if (ref instanceof Number)
            intRef = ((Number)ref).intValue();
        else if (ref instanceof String)
            intRef = easy.getIntRef(ref.toString(), "id");
        return easy.activity.findViewById(intRef);
    }

    public Fragment evalToFragment(Object obj, Scope scope) {
        Object value = executeIfAction(obj, scope);
        if (value == null) return null;
        // A Fragment instance is returned as is, while a Fragment subclass is instantiated through
        // its no-argument constructor and any failure is rethrown as AppError.
        if (value instanceof Fragment)
            return (Fragment)value;
        else if (value instanceof Class)
            if (Fragment.class.isAssignableFrom((Class)value))
                try {
                    return ((Class<? extends Fragment>)value).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassCastException e) {
                    throw new AppError(e);
                }
            else
                throw new AppError("Expected a subclass of Fragment, got "+((Class)value).getName());
        // Any other type is logged and yields null rather than an error.
        Log.i("CommonNode", "evalToFragment returns null for value "+typeOf(value));
        return null;
    }

    public void ensureInActivity() {
        if (easy.activity == null)
            throw new AppError("Must be executed in an activity context.");
    }

    public Scope makeNewScope() {
        return new Scope(easy);
    }

    public Scope makeNewScope(Scope parent) {
        return new Scope(easy, parent);
    }

    public String getTraceText() {
        return easy.getRealClassName(this);
    }

    /**
     * Pushes a stack frame tagged with entry, such as "onEqual", around the action; the finally
     * pops it even when the action throws. A null scope gets a fresh one, and a null action just
     * sets a null result.
     */
    public Object executeBoxed(Object entry, Action action, Scope scope) {
        if (action != null) {
            easy.getStack().push(null, null, entry);
            try {
                if (scope == null) scope = makeNewScope();
                easy.execute(action, scope);
            } finally {
                easy.getStack().pop();
            }
        } else
            scope.putResult(null);
        return scope.result();
    }

    /**
     * Used in messages: "null" for null, otherwise the runtime class name.
     */
    public static String typeOf(Object obj) {
        if (obj == null)
            return "null";
        return obj.getClass().getName();
    }
}
