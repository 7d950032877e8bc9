package com.norteren.app;

import com.norteren.ab.Assets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A file in the app's assets.
 */
public class AssetFile extends AppObject {
    private StringValue name;

    public String getName() {
        return name != null ? name.getString() : null;
    }

    /**
     * Reads the asset as UTF-8 text; a copy pushed by the debugger wins.
     */
    public String read() throws IOException {
        String path = getName();
        if (path == null)
            throw new IOException("The asset file has no name");
        return new String(Assets.read(easy.context, path), StandardCharsets.UTF_8);
    }
}
