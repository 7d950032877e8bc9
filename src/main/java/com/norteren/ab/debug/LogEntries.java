/*
 * An abstract list of log lines with observers. Subclasses store the lines and call
 * notifyItemAdded and notifyCleared, which pass each change to every registered observer. It also
 * keeps a last-modified time that only moves forward.
 */
package com.norteren.ab.debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of log lines that observers can watch. */
public abstract class LogEntries {

    public interface Observer {
        void onReady();
        void onItemAdded(int index, String item);
        void onCleared();
    }

    /**
     * Copy-on-write, so an observer can unregister itself from inside a callback without breaking
     * the loop over the list.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private long lastModified = System.currentTimeMillis();

    public abstract void clear();

    public abstract int getCount();

    public abstract String getItem(int index);

    public abstract boolean isReady();

    public abstract void close();

    /**
     * Registering the same observer a second time is ignored, so it is never notified twice.
     */
    public void registerObserver(Observer observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    public void unregisterObserver(Observer observer) {
        observers.remove(observer);
    }

    public void notifyCleared() {
        for (Observer observer : observers)
            observer.onCleared();
    }

    public void notifyItemAdded(int index, String item) {
        for (Observer observer : observers)
            observer.onItemAdded(index, item);
    }

    public synchronized long getLastModified() {
        return lastModified;
    }

    /** Sets the timestamp to now, always past the previous one. */
    public synchronized void updateLastModified() {
        long now = System.currentTimeMillis();
        // If the clock has not moved on, or has gone back, the time still grows by 1 ms. For
        // example, with lastModified 1000 and the clock at 1000, the result is 1001.
        lastModified = now > lastModified ? now : lastModified + 1;
    }
}
