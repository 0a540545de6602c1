package game.ui;

import app.ui.RootWidget;

/** The battle screen's widget root: HUD, status box, popups and the result cards. */
public final class HudLayer extends RootWidget {
}
