package app.levels;

import static org.junit.Assert.assertEquals;

import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.ScrollGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mojo.Engine;

import org.junit.Test;

/**
 * The campaign screen passes the engine's touches to its widget tree: a press arms the widget
 * under it and the release there fires it.
 */
public class GameActivityInputTest {
	final List<Integer> events = new ArrayList<>();

	GameActivity campaignWithButton() {
		Engine.width = 1280;
		Engine.height = 720;
		Engine.time += 100000;
		GameActivity ga = new GameActivity();
		ga.world = new RootWidget();
		ScrollGroup button = new ScrollGroup();
		button.margins = LayoutParams.UNMANAGED;
		button.setBounds( 100, 100, 200, 80 );
		button.eventId = 7;
		button.addListener( ( code, source, data ) -> events.add( code ) );
		ga.world.addChild( button );
		return ga;
	}

	@Test
	public void aTapFiresTheWidgetUnderIt() {
		GameActivity ga = campaignWithButton();
		ga.pointerPressed( 150, 140 );
		ga.pointerReleased( 150, 140 );
		assertEquals( Arrays.asList( 7 ), events );
	}
}
