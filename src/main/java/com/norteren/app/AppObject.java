/*
 * Base for application nodes. It provides debug logging, which is on only while the debug field is
 * set, and an observer scheme. Observers are stored in a HashSet kept in the global scope, but
 * only when needToSaveObservers is true, which it is not by default. observe and unobserve also
 * pass the same observer to every observable child field found by reflection. getMLD hands out one
 * MutableLiveData per node, kept in the view model when one exists.
 */
package com.norteren.app;

import androidx.lifecycle.MutableLiveData;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Scope;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.javascript.NativeJavaObject;

public abstract class AppObject extends ParentNode implements Observable {
    /**
     * Built lazily on the first getMLD call that has a view model, as "id-" plus the node id.
     */
    private String mldKey;

    private Debug debug;
    public final boolean debug() {
        return debug != null;
    }
    protected String getObserversName() {
        // The key depends on hashCode, so two nodes with equal hash codes would share one observer
        // set in the global scope.
        return "_observers_"+hashCode();
    }
    protected boolean needToSaveObservers() {
        return false;
    }
    protected boolean needToObserveChildren() {
        return true;
    }

    /**
     * With create false, returns null when nothing is stored; with create true, first stores a new
     * empty set under the name. Because it is a HashSet, adding an equal observer twice keeps one
     * entry.
     */
    protected Set<Observer> getObservers(boolean create) {
        String name = getObserversName();
        Scope global = easy.getGlobal();
        Set<Observer> observers;
        if(!global.has(name)) {
            if(!create)
                return null;
            observers = new HashSet<Observer>();
            global.put(name, observers);
        } else
            observers = (Set<Observer>)global.get(name);
        return observers;
    }
    protected void saveObserver(Observer observer) {
        Set<Observer> observers = getObservers(true);
        observers.add(observer);
    }
    protected void removeObserver(Observer observer) {
        Set<Observer> observers = getObservers(false);
        if(observers == null) return;
        observers.remove(observer);
    }
    /**
     * Each child receives the same observer and scope; a child that is itself an AppObject
     * forwards it again to its own children.
     */
    protected void observeChildren(Observer observer, Scope global) {
        Iterator<Observable> iter = getObservableChildren();
        if(iter != null) {
            while (iter.hasNext()) {
                Observable observable = iter.next();
                if(debug())
                    debug("Observing child " + observable + ", observer " + observer);
                observable.observe(observer, global);
            }
        }
    }
    protected void unobserveChildren(Observer observer, Scope global) {
        Iterator<Observable> iter = getObservableChildren();
        if(iter != null) {
            while (iter.hasNext())
                iter.next().unobserve(observer, global);
        }
    }
    @Override
    public void observe(Observer observer, Scope global) {
        if(debug()) debug("Adding an observer");
        if(needToSaveObservers()) {
            saveObserver(observer);
        }
        if(needToObserveChildren())
            observeChildren(observer, global);
    }
    @Override
    public void unobserve(Observer observer, Scope global) {
        if(debug()) debug("Removing an observer");
        if(needToSaveObservers()) {
            removeObserver(observer);
        }
        if(needToObserveChildren())
            unobserveChildren(observer, global);
    }
    /**
     * Fields whose names start with "_" and the debug field are skipped. A NativeJavaObject is
     * unwrapped before a LazyField is resolved, so a wrapped lazy field is still reached, and
     * resolving it forces its value. Children collect in a HashSet, so an object held in two
     * fields is visited once. Without fields the iterator is empty.
     */
    public Iterator<Observable> getObservableChildren() {
        HashSet<Observable> children = new HashSet<Observable>();
        Collection<Field> fields = getFields();
        if(fields == null) {
            if(debug())
                debug("No observable children because there are no fields.");
            return children.iterator();
        }
        for (Field field : fields) {
            String name = field.getName();
            if(name.startsWith("_")) continue;
            if(name.equals("debug")) continue;
            try {
                Object child = field.get(this);
                if (child instanceof NativeJavaObject)
                    child = ((NativeJavaObject) child).unwrap();
                if (child instanceof LazyField)
                    child = ((LazyField) child).get();
                if (child instanceof Observable)
                    children.add((Observable) child);
            } catch (IllegalAccessException ex) {
                throw new Error(ex);
            }
        }
        if(debug())
            debug("observable fields: " + children.size());
        return children.iterator();
    }
    public void notifyObservers() {
        // Only the stored set is notified; children are not called from here.
        Set<Observer> observers = getObservers(false);
        if(observers == null)
            // if there are no observers then there are no children observers as well
            return;
        Iterator<Observer> iter = observers.iterator();
        while(iter.hasNext()) {
            Observer observer = iter.next();
            observer.objectChanged(this);
        }
        if(debug())
            debug("Notified " + observers.size() + " observers");
    }

    public void debug(String msg, Object... data) {
        if(debug != null) debug.outArray(this, msg, data);
    }
    protected Debug getDebug() {
        return debug;
    }
    /**
     * Without a view model, each call returns a new, unshared MutableLiveData. With one, the first
     * call stores an instance under mldKey (for node id 7, "id-7") and later calls return that
     * same instance.
     */
    public <T> MutableLiveData<T> getMLD() {
        if(easy.viewModel == null)
            return new MutableLiveData<T>();
        if(mldKey == null)
            mldKey = "id-" + getNodeId();
        MutableLiveData<T> mutableLiveData = (MutableLiveData<T>) easy.viewModel.getData(mldKey);
        if (mutableLiveData == null) {
            mutableLiveData = new MutableLiveData<T>();
            easy.viewModel.setData(mldKey, mutableLiveData);
        }
        return mutableLiveData;
    }
}
