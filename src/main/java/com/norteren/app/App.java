/*
 * Application root node. After the base setup, it looks up each node id the runtime reports as an
 * executable feature and runs the ones that are Scripts in the global scope, in the order the
 * runtime gives; other node kinds are skipped. findFeature delegates to the NodeManager, and
 * getFeatures returns null when no features are declared.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.NodeManager;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Features;

public class App extends AppBase {
    private LazyField<Features> features;

    private CommonNode adMob;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        final Scope scope = easy.getGlobal();
        // executing the script features registered with the runtime
        int[] executableFeatures = easy.runtime.getExecutableFeatures();
        NodeManager nodeManager = getNodeManager();
        for(int i = 0; i < executableFeatures.length; i++) {
            CommonNode node = nodeManager.getNode(executableFeatures[i]);
            if(node instanceof Script) {
                easy.execute((Script)node, scope);
            }
        }
    }
    public <T> T findFeature(String name, Class<? extends T> type) {
        return (T) getNodeManager().findFeature(name, type);
    }

    public Features getFeatures() {
        return features != null ? features.get() : null;
    }

    public Object getAdMob() {
        return adMob;
    }
}
