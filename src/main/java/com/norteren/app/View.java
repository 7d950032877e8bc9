/*
 * Binds nodes to Android views. A node's view id is the resource named "_gen" plus its node id,
 * and tryToSetupView walks a view tree, parses that number back out of each resource name and sets
 * up the matching node. A static weak map records which node set up each view, which lets
 * getEasyView find the node and stops a node from setting up the same view twice. valueSetup
 * applies a value at once and applies it again whenever an observable value changes.
 */
package com.norteren.app;

import android.content.res.Resources;
import android.os.Looper;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Scope;

import java.util.WeakHashMap;

/**
 * A node bound to the Android view whose id is "_gen" plus the node id.
 */
public class View extends AttrFieldsObject {
    /**
     * Shared by every Easy. Keys are weak, so an entry can go once its view is no longer
     * referenced, while the node in it is held strongly.
     */
    private static final WeakHashMap<android.view.View, View> viewToNode = new WeakHashMap<android.view.View, View>();

    public interface Updater {
        void update(android.view.View view, Action value, Scope scope);
    }

    protected void setupView(android.view.View view, Scope scope) {
        // Recorded before the values are applied, so tryToSetupView skips this view for this node
        // from then on.
        viewToNode.put(view, this);
        setupValues(view, scope);
    }

    /**
     * Subclasses override this to apply their values; the base does nothing.
     */
    protected void setupValues(android.view.View view, Scope scope) {
    }

    /**
     * Updates the view now, and again on the main thread whenever an observable value changes.
     */
    public void valueSetup(final android.view.View view, final Action value, final Updater updater, final Scope scope) {
        // Applied right away, on the calling thread.
        updater.update(view, value, scope);
        if (value instanceof Observable)
            ((Observable) value).observe(new Observer() {
                public void objectChanged(Object obj) {
                    // A change reported on the main thread updates the view directly; a change
                    // from any other thread is handed to easy.runLater.
                    if (Looper.myLooper() == Looper.getMainLooper())
                        updater.update(view, value, scope);
                    else
                        easy.runLater(() -> updater.update(view, value, scope));
                }
            }, scope);
    }

    /**
     * Sets up the node of root (and of its descendants when recursive) whose id is "_gen<nodeId>".
     */
    public static void tryToSetupView(android.view.View root, Easy easy, Scope scope, boolean recursive) {
        // A null view ends this branch of the walk.
        if (root == null) return;
        int id = root.getId();
        if (id != android.view.View.NO_ID) {
            String name = null;
            try {
                // A view whose id has no resource name throws NotFoundException, which is ignored;
                // the view is then skipped, but its children are still visited.
                name = easy.resources.getResourceEntryName(id);
            } catch (Resources.NotFoundException ex) {
            }
            if (name != null && name.startsWith("_gen")) {
                int nodeId = -1;
                try {
                    // The text after "_gen" must be a decimal node id. For example, "_gen42" gives
                    // 42, while "_genx" fails to parse and the view is skipped.
                    nodeId = Integer.parseInt(name.substring(4));
                } catch (NumberFormatException ex) {
                }
                if (nodeId >= 0) {
                    // May create the node through the node manager if it does not exist yet.
                    CommonNode node = easy.nodeManager.getNode(nodeId);
                    // Skips a view whose node is not a View, and a view this node already set up;
                    // a view recorded for another node is set up again and remapped.
                    if (node instanceof View && viewToNode.get(root) != node)
                        ((View) node).setupView(root, scope);
                }
            }
        }
        // Children are visited whether or not the parent matched.
        if (recursive && root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
                tryToSetupView(group.getChildAt(i), easy, scope, true);
        }
    }

    /**
     * Returns the node that set up this view, or null.
     */
    public static View getEasyView(android.view.View view, Object unused) {
        return view == null ? null : viewToNode.get(view);
    }

    public int getIntViewId() {
        // Resolves the id resource of this node's view; for example, node 7 looks up "@id/_gen7".
        return easy.getIntRef("@id/_gen" + getNodeId(), "id");
    }
}
