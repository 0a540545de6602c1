package mojo;

import app.draw.LongHashMap;
import app.runtime.RuntimeBase;

/** Root of the engine's objects: a releasable, runnable thing, and the translation lookup. */
public class Base implements Runnable {

    /** The translation of a text, or the text itself when the language file has none. */
    public static String NLS(String text) {
        LongHashMap map = RuntimeBase.gameBridge;
        int slot = map == null ? -1 : map.findSlot(RuntimeBase.hashString(text));
        return slot < 0 ? text : (String) map.values[slot];
    }

    public static String[] NLS(String[] texts) {
        String[] out = new String[texts.length];
        for (int i = 0; i < texts.length; i++) out[i] = NLS(texts[i]);
        return out;
    }

    public void run() {
    }

    public void dispose() {
    }
}
