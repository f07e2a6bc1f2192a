// Stand-in for Minecraft net.minecraft.server.packs.resources.Resource: members this mod calls, plain behaviour.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One data file of a loaded pack. */
public class Resource {
    private final URL url;

    Resource(URL url) { this.url = url; }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
    }
}
