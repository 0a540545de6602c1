package mojo;

import android.content.res.AssetManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The game's assets, read through the Activity's AssetManager. A numbered asset is the file at the
 * assets root whose name is the number, with or without an extension (4099, 1057.png, 3072.ogg).
 */
public final class Assets {
    private static HashMap<Integer, AssetFile> byId;

    private static AssetManager manager() {
        return Platform.activity.getAssets();
    }

    /** The asset at path, or null when there is none. */
    public static AssetFile find(String path) {
        try {
            manager().open(path).close();
        } catch (IOException e) {
            return null;
        }
        return new AssetFile(path);
    }

    /** The numbered asset id; it must exist. */
    public static AssetFile get(int id) {
        if (byId == null) {
            HashMap<Integer, AssetFile> map = new HashMap<>();
            try {
                for (String name : manager().list("")) {
                    int dot = name.indexOf('.');
                    String num = dot < 0 ? name : name.substring(0, dot);
                    if (!num.isEmpty() && num.chars().allMatch(Character::isDigit)) {
                        map.put(Integer.valueOf(num), new AssetFile(name));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            byId = map;
        }
        AssetFile f = byId.get(id);
        if (f == null) {
            throw new IllegalArgumentException("no asset " + id);
        }
        return f;
    }

    /** Reads the file's bytes now, so later reads of it don't touch storage. */
    public static void prefetch(AssetFile file) {
        bytes(file);
    }

    /** The file's whole content, read once and kept. */
    public static byte[] bytes(AssetFile file) {
        if (file.data == null) {
            try (InputStream in = manager().open(file.path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                file.data = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return file.data;
    }

    /** The numbered image asset as a new texture and a region covering it; the caller owns it. */
    public static TextureRegion load(int id) {
        return new TextureRegion(Texture.decode(bytes(get(id))));
    }
}
