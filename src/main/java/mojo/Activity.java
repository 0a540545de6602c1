package mojo;

/**
 * A screen of the game: the application shows one at a time and calls its frame, input and
 * lifecycle methods. Screens come from the object table too, so it is a PoolableObject.
 */
public class Activity extends PoolableObject {
    /** The screen to go back to. */
    public Activity parent;
    /** The largest UI scale this screen has been laid out for. */
    public int maxScale;
    /** Packed viewport size (width above height) the screen was last sized for. */
    public int windowSize;

    /** Called when the screen becomes current. */
    public void start() {
    }

    /** Called when the screen stops being current. */
    public void stop() {
    }

    public void update() {
    }

    public void render() {
    }

    public void onResize() {
    }

    /** Called when the viewport size changes. */
    public void updateSize() {
        onResize();
    }

    public void configurationChanged() {
    }

    /** Back key: goes back to the parent screen. */
    public void onBack() {
        if (parent != null) Application.instance.pushScreen(parent);
    }

    public void onMenu() {
    }

    /**
     * The engine code of a device key (low byte; see Engine.postKey): 96 menu -> 2, 97-100 up,
     * down, left, right -> 9-12, others as they are.
     */
    public int mapKey(int key) {
        switch (key & 255) {
            case 96: return 2;
            case 97: return 9;
            case 98: return 10;
            case 99: return 11;
            case 100: return 12;
        }
        return key;
    }

    public void keyPressed(int source, int key) {
    }

    /** A released back (1) or menu (2) key goes to onBack or onMenu. */
    public void keyReleased(int source, int key) {
        if (key == 1) onBack();
        else if (key == 2) onMenu();
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /** The pointer moves with no button down. */
    public void pointerHover(int x, int y) {
    }

    /** Wheel or trackball: amount and direction flags. */
    public void onScroll(int amount, int flags) {
    }
}
