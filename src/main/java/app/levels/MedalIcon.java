package app.levels;

import app.text.TextLabel;

/**
 * The battle's marker on the selected tower's target: Unit2.fillHealthBar places it and sets its
 * tint (repairing, charged, threat accent or white), its flags (8 manual, 4 accent, 2 repairing)
 * and the percent text that update() draws.
 */
public final class MedalIcon extends SceneObject {
	public int flags;
	public int shownPercent = -1;
	public TextLabel label;

	@Override
	public final void update() {
		label.setColor(id);
		label.drawAligned(x, y, 48);
	}
}
