/*
 * Connects the game to a game-services adapter: openMenu either shows this screen or goes straight
 * to achievements or leaderboards, and submitScore sends new best scores for the leaderboard with
 * index 0. The screen lists items for the features the adapter reports. Item events carry their
 * action in the low byte, plus a leaderboard index in the bits above for action 3. The single
 * INSTANCE is registered as a services listener in start and removed in stop, and handleEvent
 * closes it when its overlay or the services report event 1.
 */
package app.screen;

import mojo.Application;
import androidx.fragment.app.a0_2;

import boards.BoardRequest;
import request.RequestBuilder;
import client.ServiceClient;
import app.ui2.MainMenu;
import mojo.Activity;
import mojo.Base;
import mojo.Platform;
import mojo.Engine;
import scores.SubmitScore;
import services.AchievementEntry;
import services.ServicesConfig;
import services.GameServices;
import services.Leaderboard;
import tasks.Task;
import app.ui.RootWidget;
import app.ui.WidgetGroup;

public final class GameMenuScreen extends BaseScreen
{
	public static final GameMenuScreen INSTANCE = new GameMenuScreen();

	/**
	 * Returns at once when the adapter reports feature 1.
	 */
	public static void openMenu(MainMenu mainMenu)
	{
		GameServices gameAdapter = Platform.getGameServices();
		boolean constrainDimensions = gameAdapter.hasFeature(1);
		if (constrainDimensions)
			return;

		ServicesConfig g = GameServices.config;
		
		// these flags are used for the single-submenu optimization, where an intermediate menu is skipped
		// if it has only one item.
		boolean constrainProportions = false;
		boolean hasDynamicScreenDensity = false;

		if (gameAdapter.hasFeature(3))
		{
			AchievementEntry[] b = (AchievementEntry[]) g.achievements;
			if (b.length > 0)
				constrainProportions = true;
		}

		if (gameAdapter.hasFeature(2))
		{
			Leaderboard[] b = (Leaderboard[]) g.leaderboards;
			if (b.length > 0)
				hasDynamicScreenDensity = true;
		}
		
		boolean hasScalablePadding = gameAdapter.hasFeature(7);
		int count = 0;
		if (constrainProportions) count++;
		if (hasDynamicScreenDensity) count++;
		if (hasScalablePadding) count++;
		// More than one of achievements, leaderboards and feature 7 opens this menu with mainMenu
		// as its parent. Otherwise achievements take precedence over leaderboards, and when
		// neither is present nothing opens.
		if (count > 1)
		{
			Activity menu = INSTANCE;
			menu.parent = mainMenu;
			
			// launch full menu
			Application.instance.pushScreen(menu);
		}
		else
		{
			// simple leaderboard/achievements mode - no submenu needed
			if (constrainProportions)
				gameAdapter.showAchievements();
			else if (hasDynamicScreenDensity)
				gameAdapter.showLeaderboards();
		}
	}
	
	/**
	 * Only the leaderboard whose index is 0 takes scores, and only a score above its stored
	 * highScore is recorded and sent; nothing happens when the adapter is missing, disabled or
	 * lacks feature 2.
	 */
	public static void submitScore(int score)
	{
		GameServices gameAdapter = Platform.getGameServices();
		if (gameAdapter != null && gameAdapter.enabled && gameAdapter.hasFeature(2))
		{
			Leaderboard description = null;
			long score64 = score;
			ServicesConfig g = GameServices.config;
			
			// Leaves description null when no leaderboard has index 0.
			for (int i = 0, c = ((Leaderboard[]) g.leaderboards).length; i < c; i++)
			{
				description = ((Leaderboard[]) g.leaderboards)[i];
				if (description.index == 0)
					break;
				description = null;
			}
			if (description == null) return;
			
			long highscore = description.highScore;
		
			if (score64 > highscore)
			{
				// update top score
				description.highScore = score64;
				// The stored best is raised before the sign-in check, so a score made while signed
				// out is kept locally; a sign-in sets it back to the service's best, so the catch-up sends it.
				String leaderboardId = description.serviceId;
				if (!gameAdapter.isSignedIn())
					return;
					
				// submit the new score
				try
				{
					ServiceClient client = gameAdapter.client;
					RequestBuilder builder = RequestBuilder.create();
					builder.payload = new SubmitScore(leaderboardId, score64);
					builder.requestCode = 6637;
					client.request(1, builder.build());
				}
				catch (Exception ex)
				{
					// Failures while building or sending the request are only logged, and the
					// raised highScore stays.
					Platform.logException(ex);
				}
			}
		}
	}
	
	@Override
	public final void start()
	{
		super.start();
		// Paired with removeListener in stop.
		Platform.getGameServices().addListener(this);
	}

	@Override
	public final void buildButtons(RootWidget rootWidget)
	{
		pushScene(rootWidget);
	}

	@Override
	public final void buildScene(RootWidget rootWidget, WidgetGroup parent)
	{
		// start() registers the listener; adding it here too made every services event arrive
		// twice.
		GameServices gameAdapter = Platform.getGameServices();

		ServicesConfig g = GameServices.config;

		// Item values become the codes onWidgetEvent switches on: 2 for Favorite, 5 for
		// achievements, 4 for the full leaderboard list, 6 for sign out, and for a single
		// leaderboard 3 with its index shifted up eight bits, so index 2 gives 515.
		if (gameAdapter.hasFeature(1))
		{
			addTextItem(parent, this, 2, "Favorite");
		}

		if (gameAdapter.hasFeature(3))
		{
			AchievementEntry[] b = (AchievementEntry[]) g.achievements;
			if (b.length > 0)
				addTextItem(parent, this, 5, Base.NLS("Achievements"));
		}

		if (gameAdapter.hasFeature(2))
		{
			Leaderboard[] b = (Leaderboard[]) g.leaderboards;
			if (b.length == 1)
				addTextItem(parent, this, (b[0].index << 8) + 3, Base.NLS("Leaderboards"));
			else if (b.length > 1)
				addTextItem(parent, this, 4, Base.NLS("Leaderboards"));
		}
		if (gameAdapter.hasFeature(7))
		{
			addTextItem(parent, this, 6, Base.NLS("Sign Out"));
		}
		
		layoutPanel(parent);
	}

	@Override
	public final void onWidgetEvent(int ev, Object v)
	{
		GameServices gameAdapter = Platform.getGameServices();
		// Only the low byte selects the action.
		switch (ev & 0xff)
		{
			case 1:
				close();
				break;
			case 2:
				playSound();
				break;
			case 4:
				playSound();
				gameAdapter.showLeaderboards();
				break;
			case 5:
				playSound();
				gameAdapter.showAchievements();
				break;
			case 6:
				// Sign-out runs only when signed in, with errors logged; the screen closes either
				// way.
				if (gameAdapter.isSignedIn())
				{
					try
					{
						gameAdapter.client.signOut();
						gameAdapter.onSignedOut();
					}
					catch (Exception ex)
					{
						Platform.logException(ex);
					}
				}
				close();
				break;
			case 3:

				playSound();
				// Recovers the index packed by buildScene: 515 >> 8 is 2.
				int boardId = ev >> 8;

				Leaderboard description = null;
				ServicesConfig g = GameServices.config;
				for (int i = 0, c = ((Leaderboard[]) g.leaderboards).length; i < c; i++)
				{
					description = ((Leaderboard[]) g.leaderboards)[i];
					if (boardId == description.index)
						break;

					description = null;
				}

				// An unknown index or a signed-out user leaves the menu open and sends nothing.
				if (description == null) break;

				String leaderboardId = description.serviceId;

				if (!gameAdapter.isSignedIn())
					break;

				try
				{
					// display leaderboard
					ServiceClient client = gameAdapter.client;
					RequestBuilder builder = RequestBuilder.create();
					builder.payload = new BoardRequest(6, leaderboardId);
					builder.requestCode = 6631;
					Task task = client.request(0, builder.build());
					task.onSuccess(new a0_2(21));
					task.onFailure(new a0_2(12));
				}
				catch (Exception ex)
				{
					Platform.logException(ex);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public final void handleEvent(int p1, Object p2, Object p3)
	{
		// Closes when the event comes from the overlay, or when the services report event 1; other
		// services events are dropped, and anything else goes to the base screen.
		if (p2 == overlay)
		{
			close();
		}
		else if (p2 == Platform.getGameServices())
		{
			if (p1 == 1)
			{
				close();
			}
		}
		else
		{
			super.handleEvent(p1, p2, p3);
		}
	}
	
	@Override
	public final void stop()
	{
		// Only unregisters the listener added in start.
		Platform.getGameServices().removeListener(this);
	}
}
