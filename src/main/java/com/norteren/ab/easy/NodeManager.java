/*
 * Creates the nodes of one image by reflection from their type names and caches each one by id, so
 * later lookups by id or by reference reuse it. On a cache miss the node is requested from the
 * runtime, and this manager is passed along as the factory. findFeature also goes through the
 * runtime with this manager.
 */
package com.norteren.ab.easy;

import android.util.SparseArray;

import com.norteren.app.CommonNode;

/**
 * Makes the nodes of one image for one Easy. Without an Easy, nodes are made but not set up.
 */
public class NodeManager implements NodeFactory {
    private final Easy easy;
    private final AppRuntime runtime;
    /**
     * Keyed by node id and filled only by createNode.
     */
    private final SparseArray<CommonNode> nodes = new SparseArray<CommonNode>();

    public NodeManager(Easy easy, AppRuntime runtime) {
        this.easy = easy;
        this.runtime = runtime;
    }

    public Easy getEasy() {
        return easy;
    }

    public CommonNode getNode(int id) {
        CommonNode node = nodes.get(id);
        // On a cache miss, asks the runtime for the object of this id.
        return node != null ? node : runtime.createObjectForId(id, this);
    }

    public CommonNode getNode(AppRuntime.ObjectRef ref) {
        CommonNode node = nodes.get(ref.id);
        // Looks up the cache by the reference's id, but on a miss has the runtime build the node
        // from the reference's offset.
        return node != null ? node : runtime.createObjectForOffset(ref.offset, this);
    }

    public <T> T findFeature(String name, Class<T> cls) {
        return (T) runtime.findFeature(name, cls, this);
    }

    @Override
    public CommonNode getExistingNode(int id) {
        return nodes.get(id);
    }

    @Override
    public CommonNode createNode(String type, int id) {
        try {
            // The class for the type needs an accessible no-argument constructor. Any reflection
            // failure is rethrown as a RuntimeException that names the type.
            CommonNode node = (CommonNode) CommonNode.typeToClass(type).getDeclaredConstructor().newInstance();
            // Initialised with this manager and its id before it is cached; if init throws, the
            // node is not cached.
            node.init(this, id);
            nodes.put(id, node);
            return node;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Cannot create a node of type " + type, ex);
        }
    }

    @Override
    public void nodeIsReady(CommonNode node) {
        // Without an Easy, setup is skipped and the node stays as created.
        if (easy != null)
            node.setup(easy);
    }
}
