package services;

import android.util.Log;

import app.status.StatusException;

import client.ServiceClient;

import com.android.billingclient.api.e_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayerEntity;

import apicalls.ProgressUpdate;

import androidx.fragment.app.u_2;

import boards.BoardRequest;

import games.achievement.Achievement;
import games.achievement.AchievementEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import mojo.Listenable;

import payload.StringPayload;

import request.RequestBuilder;

import results.SnapshotResult;

import scores.SubmitScore;

import snapshot.Snapshot;
import snapshot.SnapshotContents;

/**
 * Stand-in for the game-services layer (Play Games sign-in, saved games, achievements,
 * leaderboards), which is not to be had here. It signs in one local player when asked, keeps
 * snapshots, achievement steps and leaderboard scores in memory and answers each request by its
 * method code from that state: 6671 open snapshot, 6672 commit it, 6637 submit a score, 6631 load
 * a board's score, 6605 unlock, 6609 raise an incremental achievement's steps to the count sent.
 * Events to its listeners: 1 signed out, 2 sign-in failed, 3 signed in, 4 cloud load failed (or
 * nothing to load), 5 cloud load done (core.LoadResult).
 */
public class GameServices extends Listenable {
    public static ServicesConfig config = new ServicesConfig();
    /** Bit n: feature n is offered (0 the services button, 2 leaderboards, 3 achievements, 4 saved games, 7 sign-out). */
    public int features = 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 7;
    public boolean ready = true;
    public boolean enabled = true;
    public boolean signedIn;
    public boolean connecting;
    /** 0 signed out, 2 signed in. */
    public int state;
    public String title;
    public String playerId;
    public PlayerEntity player;
    public final ServiceClient client = new ServiceClient(this);
    public final HashMap<String, Achievement> achievementMap = new HashMap<>();
    public final HashMap<String, byte[]> snapshots = new HashMap<>();
    public final HashMap<String, Long> scores = new HashMap<>();

    public GameServices() {
        for (AchievementEntry entry : config.achievements) {
            int type = entry.d > 1 ? 1 : 0;
            put(entry.c, type, type == 1 ? entry.d : 0, 0, 1);
        }
    }

    void put(String id, int type, int totalSteps, int currentSteps, int state) {
        achievementMap.put(id, new AchievementEntity(id, type, id, "", null, null, null, null, totalSteps, null, player, state, currentSteps, null, System.currentTimeMillis(), 0L, -1f, "local"));
    }

    public boolean hasFeature(int feature) {
        return (features >> feature & 1) != 0;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Signs the local player in (the sign-in the code starts on the UI thread) and hands the game
     * the service's state: each leaderboard's best score and each achievement's percent, so that
     * the game sends what it earned while signed out.
     */
    @Override
    public void run() {
        playerId = "local";
        player = new PlayerEntity(playerId, "Player");
        signedIn = true;
        connecting = false;
        state = 2;
        for (Leaderboard board : config.leaderboards) {
            Long best = scores.get(board.serviceId);
            board.highScore = best == null ? 0 : best;
        }
        for (AchievementEntry entry : config.achievements) {
            AchievementEntity a = (AchievementEntity) achievementMap.get(entry.c);
            entry.e = a.state == 0 ? 100 : a.currentSteps * 100 / entry.d;
        }
        dispatchEvent(3, null);
    }

    public void onSignedOut() {
        signedIn = false;
        playerId = null;
        player = null;
        state = 0;
        dispatchEvent(1, null);
    }

    public void showAchievements() {
        Log.i("GameServices", "achievements " + achievementMap.values());
    }

    public void showLeaderboards() {
        Log.i("GameServices", "leaderboards " + scores);
    }

    /** The answer to one request, as a task that has completed with it or with the error. */
    public tasks.Task answer(RequestBuilder call) {
        tasks.Task task = new tasks.Task();
        Object result;
        try {
            result = reply(call);
        } catch (Exception e) {
            task.setException(e);
            return task;
        }
        task.setResult(result);
        return task;
    }

    Object reply(RequestBuilder call) throws Exception {
        if (!signedIn) throw new StatusException(new Status(4, "SIGN_IN_REQUIRED"));
        Object p = call.payload;
        switch (call.requestCode) {
            case 6671: {
                StringPayload open = (StringPayload) p;
                byte[] data = snapshots.get(open.name);
                if (data == null) {
                    if (!open.createIfMissing) {
                        // Nothing to load: the cloud load ends here (event 4).
                        dispatchEvent(4, null);
                        throw new StatusException(new Status(26570, "STATUS_SNAPSHOT_NOT_FOUND"));
                    }
                    data = new byte[0];
                }
                File file = File.createTempFile("snapshot", null);
                Files.write(file.toPath(), data);
                return new SnapshotResult(new Snapshot(open.name, new SnapshotContents(file)), null);
            }
            case 6672: {
                Snapshot snapshot = (Snapshot) ((u_2) p).a;
                snapshots.put(snapshot.uniqueName, snapshot.contents.readFully());
                snapshot.contents.close();
                return ((u_2) p).b;
            }
            case 6637: {
                SubmitScore submit = (SubmitScore) p;
                Long best = scores.get(submit.leaderboardId);
                if (best == null || submit.score > best) scores.put(submit.leaderboardId, submit.score);
                return scores.get(submit.leaderboardId);
            }
            case 6631:
                return scores.get(((BoardRequest) p).leaderboardId);
            case 6605: {
                AchievementEntity a = find(((ProgressUpdate) p).achievementId);
                put(a.externalAchievementId, a.type, a.totalSteps, a.totalSteps, 0);
                return achievementMap.get(a.externalAchievementId);
            }
            case 6609: {
                e_2 increment = (e_2) p;
                AchievementEntity a = find(increment.b);
                if (a.type != 1) throw new StatusException(new Status(3002, "STATUS_ACHIEVEMENT_NOT_INCREMENTAL"));
                // The game sends its whole progress count each time, so the steps rise to it (never past the total, never down).
                int steps = Math.max(a.currentSteps, Math.min(a.totalSteps, increment.c));
                put(a.externalAchievementId, 1, a.totalSteps, steps, steps == a.totalSteps ? 0 : a.state);
                return achievementMap.get(a.externalAchievementId);
            }
        }
        throw new StatusException(new Status(10, "DEVELOPER_ERROR: method " + call.requestCode));
    }

    AchievementEntity find(String id) throws StatusException {
        AchievementEntity a = (AchievementEntity) achievementMap.get(id);
        if (a == null) throw new StatusException(new Status(3001, "STATUS_ACHIEVEMENT_UNKNOWN"));
        return a;
    }
}
