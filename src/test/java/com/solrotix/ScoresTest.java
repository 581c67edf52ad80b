/*
 * Drives the score flow end to end under Robolectric. A local ScoreServer is set as the JVM's HTTP
 * proxy, so the app's requests reach it. The difficulty screen is the parent that starts games and
 * boards, and each finished game or board is handed back to it through its shadow's receiveResult,
 * as Android would. play() packs a GameState into a game result, the boards and services are then
 * built from the intents that were started, and waitFor polls while idling the main looper so rows
 * loaded in the background appear. The tests cover board layout and ranking, the name prompt's
 * buttons, local scores, the check that drops altered results, the per-board response cache and
 * the demo call.
 */
package com.solrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.Localytics.android.LocalyticsSession;
import com.ralnebex.android.cowpotato.CowPotatoDifficulty;
import com.ralnebex.android.cowpotato.CowPotatoPlay;
import com.ralnebex.android.cowpotato.CowPotatoScores;
import com.ralnebex.android.cowpotato.R;
import com.ralnebex.android.cowpotato.play.GameState;
import com.ralnebex.android.dev.common.DBHelper;
import com.ralnebex.android.dev.common.demo;
import com.ralnebex.android.dev.common.init;
import com.ralnebex.android.dev.common.stub.LicenceServer;
import com.solrotix.stub.ScoreServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

// Score boards: the board screen after a game, local and global boards, the demo call.
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	/**
	 * Tests that stop the server early set this to null, which is why tearDown checks for null.
	 */
	private ScoreServer server = new ScoreServer();
	private CowPotatoDifficulty difficulty;

	@Before
	public void setUp() throws IOException {
		// start(0) followed by port() gives the server's actual port. Setting http.proxyHost and
		// http.proxyPort sends the app's plain HTTP through it without the app naming the server.
		server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Every later intent is caught from this activity's started queue.
		difficulty = Robolectric.setupActivity(CowPotatoDifficulty.class);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void gameScoreIsPromptedSavedLocallyAndSent() throws Exception {
		// Two Easy entries, 3000 and 1000, so a new 2000 ranks second between them.
		seed("Easy", 3000, "Top");
		seed("Easy", 1000, "Low");
		Intent show = play(1, 2000);
		SolroTix board = Robolectric.buildActivity(SolroTix.class, show).setup().get();
		// The board fills its table only after its fetch completes.
		waitFor(() -> rows(board) > 0);
		assertEquals(3, rows(board));
		assertEquals("3000", cell(board, 0, 2));
		// Ranks below ten are padded with a leading space, as in " 2. ".
		assertEquals(" 2. ", cell(board, 1, 0));
		// The new score's row reads "you" until a name is saved.
		assertTrue(cell(board, 1, 1).startsWith(board.getString(R.string.you)));
		assertEquals("2000", cell(board, 1, 2));
		assertEquals(" 3. ", cell(board, 2, 0));
		assertEquals("1000", cell(board, 2, 2));

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.username_edit)).setText("Ann");
		click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
		// OK starts CowPotatoScores; the score is only written once that activity is built and set
		// up.
		Intent save = started(board, CowPotatoScores.class);
		Robolectric.buildActivity(CowPotatoScores.class, save).setup();
		Cursor local = DBHelper.fetchScores(DBHelper.MY_DATABASE_EASY_TABLE);
		assertEquals(1, local.getCount());
		local.moveToFirst();
		assertEquals("Ann", local.getString(local.getColumnIndex(DBHelper.ROW_USERNAME)));
		assertEquals(2000, local.getInt(local.getColumnIndex(DBHelper.ROW_SCORE)));
		assertTrue(cell(board, 1, 1).startsWith("Ann"));

		// Closing the board finishes it with a result, which is passed back to the difficulty
		// screen by hand. That screen then starts SolroTixService carrying the 7 hits set by
		// play().
		click(board.findViewById(R.id.subwindow_close));
		assertTrue(board.isFinishing());
		shadowOf(difficulty).receiveResult(show, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
		Intent send = started(difficulty, SolroTixService.class);
		assertEquals(7, send.getIntExtra("hits", 0));
		Robolectric.buildActivity(SolroTixService.class, send).setup();
		SharedPreferences prefs = board.getSharedPreferences(SolroTix.PREFS_NAME, Activity.MODE_PRIVATE);
		// The service caches the server's reply in the board's preferences; the test waits until
		// the reply includes the new name.
		waitFor(() -> String.valueOf(SolroTix.getResponseFromPrefs("cowpotato", "Easy", prefs)).contains("Ann"));
		// The empty comment goes out as ".".
		assertTrue(SolroTix.getResponseFromPrefs("cowpotato", "Easy", prefs)
				.contains("{\"scr\":2000,\"nam\":\"Ann\",\"com\":\".\""));
	}

	@Test
	public void skipKeepsNothingAndCancelSavesLocally() throws Exception {
		seed("Hard", 900, "Top");
		SolroTix skipped = Robolectric.buildActivity(SolroTix.class, play(3, 500)).setup().get();
		waitFor(() -> rows(skipped) > 0);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button skips: the board finishes with RESULT_CANCELED and starts no local
		// save.
		click(first.getButton(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(skipped.isFinishing());
		assertNull(started(skipped, CowPotatoScores.class));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());

		// The next game prompts again; Cancel shows the local board with the score at its rank.
		addLocal("P900", 900);
		// These entries go into the Hard local table, the same board that level 3 games use in
		// this test.
		addLocal("P500", 500);
		addLocal("P100", 100);
		SolroTix cancelled = Robolectric.buildActivity(SolroTix.class, play(3, 700)).setup().get();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// A fresh prompt opens for the second game rather than the first one being reused.
		assertTrue(second != first && second.isShowing());
		((EditText) second.findViewById(R.id.username_edit)).setText("Bo");
		click(second.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(cancelled.isFinishing());
		// Saved locally only: the adapter sends nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		CowPotatoScores local = Robolectric.buildActivity(CowPotatoScores.class,
				started(cancelled, CowPotatoScores.class)).setup().get();
		// The two 700 rows are the unsaved "you" row, placed ahead, and Bo's saved entry.
		String[] scores = {"900", "700", "700", "500", "100"};
		assertEquals(scores.length, rows(local));
		for (int r = 0; r < scores.length; r++) {
			assertEquals(scores[r], cell(local, r, 2));
		}
		assertTrue(cell(local, 1, 1).startsWith(local.getString(R.string.you)));
		assertTrue(cell(local, 2, 1).startsWith("Bo"));
	}

	@Test
	public void newScoreTakesItsPlaceOrItsRankBelowTheTopTen() throws Exception {
		// Ten Hard server scores: 100, 200, up to 1000.
		for (int s = 100; s <= 1000; s += 100) {
			seed("Hard", s, "P" + s);
		}
		SolroTix low = Robolectric.buildActivity(SolroTix.class, play(3, 50)).setup().get();
		waitFor(() -> rows(low) > 0);
		// 50 ranks eleventh, so the ten rows get an eleventh row with a blank rank cell and a
		// "you" name that carries the rank text.
		assertEquals(11, rows(low));
		assertEquals("", cell(low, 10, 0));
		assertTrue(cell(low, 10, 1).startsWith(low.getString(R.string.you)));
		assertTrue(cell(low, 10, 1).contains(low.getString(R.string.strRank) + " 11"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// A tie goes ahead of the equal score; the lowest entry drops off the ten rows.
		SolroTix mid = Robolectric.buildActivity(SolroTix.class, play(3, 500)).setup().get();
		waitFor(() -> rows(mid) > 0);
		// 500 ties P500 and goes ahead of it, so 100 drops out and ten rows remain.
		assertEquals(10, rows(mid));
		String[] scores = {"1000", "900", "800", "700", "600", "500", "500", "400", "300", "200"};
		for (int r = 0; r < 10; r++) {
			// Ranks 1 to 9 are padded with a leading space; "10. " is not.
			assertEquals((r < 9 ? " " : "") + (r + 1) + ". ", cell(mid, r, 0));
			assertEquals(scores[r], cell(mid, r, 2));
		}
		assertTrue(cell(mid, 5, 1).startsWith(mid.getString(R.string.you)));
		assertTrue(cell(mid, 6, 1).startsWith("P500"));
	}

	@Test
	public void promptWithoutSubBoardOrOrientationKeepsTheScreenOnOnlyWhileShown() throws Exception {
		// Only the app id and a new score are given, with no board or orientation extras.
		Intent show = new Intent(RuntimeEnvironment.getApplication(), SolroTix.class)
				.putExtra("appid", "cowpotato").putExtra("newscore", 300);
		ActivityController<SolroTix> controller = Robolectric.buildActivity(SolroTix.class, show).setup();
		SolroTix board = controller.get();
		waitFor(() -> rows(board) > 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, board.getRequestedOrientation());
		// The wake lock is held while the board is resumed and the prompt is up, released on
		// pause, taken again on resume, and released once the prompt is answered.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(lock.isHeld());
		// With no board given, the local save goes to the medium table.
		assertEquals(DBHelper.MY_DATABASE_MEDIUM_TABLE, started(board, CowPotatoScores.class)
				.getStringExtra(CowPotatoScores.KEY_TABLENAME));
	}

	@Test
	public void boardThatFailsToLoadOffersNoSubmit() throws Exception {
		// With the server gone, the board shows scoreboard_error in its first cell and the
		// prompt's submit button is hidden.
		server.stop();
		server = null;
		Intent show = play(1, 400);
		SolroTix board = Robolectric.buildActivity(SolroTix.class, show).setup().get();
		waitFor(() -> rows(board) > 0);
		assertEquals(board.getString(R.string.scoreboard_error), cell(board, 0, 0));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertFalse(prompt.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
		// Cancel still saves the 400 locally, flagged LOCALSCORE, and the board ends with
		// RESULT_CANCELED.
		Intent save = started(board, CowPotatoScores.class);
		assertEquals(400, save.getIntExtra(CowPotatoScores.KEY_SCORE, 0));
		assertEquals(CowPotatoScores.LOCALSCORE, save.getIntExtra(CowPotatoScores.KEY_LOCALGLOBAL, 0));

		assertEquals(Activity.RESULT_CANCELED, shadowOf(board).getResultCode());
	}

	@Test
	public void adapterDropsScoresThatFailTheirSignature() throws Exception {
		Intent show = play(1, 2000);
		// A result whose score or board differs from what was shown is dropped, so no service
		// starts. An unchanged copy of the shown extras passes.
		Intent forged = new Intent().putExtras(show).putExtra("newscore", 2001);
		shadowOf(difficulty).receiveResult(show, Activity.RESULT_OK, forged);
		assertNull(started(difficulty, SolroTixService.class));
		Intent otherBoard = new Intent().putExtras(show).putExtra("subboard", "Hard");
		shadowOf(difficulty).receiveResult(show, Activity.RESULT_OK, otherBoard);
		assertNull(started(difficulty, SolroTixService.class));
		shadowOf(difficulty).receiveResult(show, Activity.RESULT_OK, new Intent().putExtras(show));
		Intent send = started(difficulty, SolroTixService.class);
		assertEquals(2000, send.getIntExtra("newscore", 0));

		// A named score with no location sends an empty one, as its signature covers.
		shadowOf(difficulty).receiveResult(show, Activity.RESULT_OK,
				new Intent().putExtras(show).putExtra("name", "Cy").putExtra("comments", "moo"));
		SolroTixService named = Robolectric.buildActivity(SolroTixService.class,
				started(difficulty, SolroTixService.class)).setup().get();
		SharedPreferences cache = named.getSharedPreferences(SolroTix.PREFS_NAME, Activity.MODE_PRIVATE);
		waitFor(() -> String.valueOf(SolroTix.getResponseFromPrefs("cowpotato", "Easy", cache)).contains("Cy"));
		assertTrue(SolroTix.getResponseFromPrefs("cowpotato", "Easy", cache)
				.contains("\"nam\":\"Cy\",\"com\":\"moo\",\"loc\":\"\""));

		// Sending the score with no server reachable does not bring the app down.
		server.stop();
		server = null;
		SolroTixService service = Robolectric.buildActivity(SolroTixService.class, send).setup().get();
		SharedPreferences prefs = service.getSharedPreferences(SolroTix.PREFS_NAME, Activity.MODE_PRIVATE);
		waitFor(() -> prefs.contains(SolroTix.getResponsePrefKey("cowpotato", "Easy")));
	}

	@Test
	public void localBoardKeepsTheBestTen() {
		// Ten Hard local scores in shuffled order, plus Low 50 and Best 550. The board lists the
		// best ten in descending order, so 100 and 50 are left off.
		for (int s : new int[] {500, 900, 100, 700, 300, 1000, 200, 800, 400, 600}) {
			addLocal("P" + s, s);
		}
		addLocal("Low", 50);
		addLocal("Best", 550);
		// Local then Hard opens CowPotatoScores on the Hard table, titled with strHard.
		click(difficulty.findViewById(R.id.LocalButton));
		click(difficulty.findViewById(R.id.HardButton));
		Intent view = started(difficulty, CowPotatoScores.class);
		assertEquals(DBHelper.MY_DATABASE_HARD_TABLE, view.getStringExtra(CowPotatoScores.KEY_TABLENAME));
		CowPotatoScores local = Robolectric.buildActivity(CowPotatoScores.class, view).setup().get();
		assertTrue(((TextView) local.findViewById(R.id.title)).getText().toString()
				.endsWith(local.getString(R.string.strHard)));
		assertEquals(10, rows(local));
		String[] scores = {"1000", "900", "800", "700", "600", "550", "500", "400", "300", "200"};
		for (int r = 0; r < 10; r++) {
			assertEquals((r < 9 ? " " : "") + (r + 1) + ". ", cell(local, r, 0));
			assertEquals(scores[r], cell(local, r, 2));
		}
		assertTrue(cell(local, 5, 1).startsWith("Best"));
	}

	@Test
	public void globalBoardIsFetchedThenCached() throws Exception {
		seed("Easy", 3000, "Top");
		seed("Easy", 1000, "Low");
		// Opening a global board from the menu carries newscore 0, so no prompt is shown and
		// closing gives RESULT_CANCELED.
		SolroTix board = Robolectric.buildActivity(SolroTix.class, showGlobal()).setup().get();
		waitFor(() -> rows(board) > 0);
		assertTrue(cell(board, 0, 1).startsWith("Top"));
		assertTrue(cell(board, 1, 1).startsWith("Low"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(board.findViewById(R.id.subwindow_close));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(board).getResultCode());

		server.stop();
		server = null;
		// With the server gone, the second opening fills the board from the cached reply.
		SolroTix cached = Robolectric.buildActivity(SolroTix.class, showGlobal()).setup().get();
		assertTrue(cell(cached, 0, 1).startsWith("Top"));
		assertEquals("1000", cell(cached, 1, 2));
	}

	@Test
	public void responseCacheIsKeyedPerBoardAndKeepsQuotes() {
		// The key is response_<app>_<board>, or response_<app> when the board is null.
		assertEquals("response_cowpotato_Easy", SolroTix.getResponsePrefKey("cowpotato", "Easy"));
		assertEquals("response_cowpotato", SolroTix.getResponsePrefKey("cowpotato", null));
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(SolroTix.PREFS_NAME, Activity.MODE_PRIVATE);
		String response = "{\"all\":[{\"nam\":\"say \\\"moo\\\"\"}]}";
		SolroTix.commitResponseToPrefs("cowpotato", "Hard", prefs, response);
		// The default "\"" would fail this check if nothing had been stored. The stored form must
		// hold no double quote, yet reading it back gives the original string with its escaped
		// quotes.
		assertFalse(prefs.getString("response_cowpotato_Hard", "\"").contains("\""));
		assertEquals(response, SolroTix.getResponseFromPrefs("cowpotato", "Hard", prefs));
		assertNull(SolroTix.getResponseFromPrefs("cowpotato", "Easy", prefs));
	}

	@Test
	public void demoCallKeepsTheRefusalOrTagsTheFailure() throws IOException {
		init.analytics_init(RuntimeEnvironment.getApplication());
		LicenceServer licence = new LicenceServer();
		licence.start(0);
		String url = "http://127.0.0.1:" + licence.port() + "/demo?";
		demo.URLCall(RuntimeEnvironment.getApplication(), url, "KEY");
		licence.stop();
		assertEquals(LicenceServer.REFUSAL, demo.parsedata);
		assertTrue(licence.lastQuery.endsWith("&fidh=KEY"));

		demo.URLCall(RuntimeEnvironment.getApplication(), url, "KEY");
		assertEquals("", demo.parsedata);
		String last = LocalyticsSession.taggedEvents.get(LocalyticsSession.taggedEvents.size() - 1);
		assertTrue(last.startsWith("dev.common 101"));
	}

	// Plays a game of the difficulty to its end and returns the board screen it opens.
	private Intent play(int level, int score) {
		// Levels other than 1 are started with the Hard button, and the game intent must carry
		// that level. The result bundle is a GameState with 9 shots, 7 hits and 2 misses.
		click(difficulty.findViewById(level == 1 ? R.id.EasyButton : R.id.HardButton));
		Intent game = started(difficulty, CowPotatoPlay.class);
		assertEquals(level, game.getIntExtra("difficulty", 0));
		GameState state = new GameState();
		state.difficulty = level;
		state.score = score;
		state.shots_fired = 9;
		state.hits = 7;
		state.misses = 2;
		Bundle result = new Bundle();
		state.put(result);
		shadowOf(difficulty).receiveResult(game, Activity.RESULT_OK, new Intent().putExtras(result));
		return started(difficulty, SolroTix.class);
	}

	private Intent showGlobal() {
		// Global then Easy; newscore 0 marks that there is no new score to prompt for.
		click(difficulty.findViewById(R.id.GlobalButton));
		click(difficulty.findViewById(R.id.EasyButton));
		Intent show = started(difficulty, SolroTix.class);
		assertEquals(0, show.getIntExtra("newscore", -1));
		return show;
	}

	private void seed(String sub, int score, String name) throws IOException {
		// The server is reached directly with NO_PROXY. Names and board are not URL-encoded, so
		// callers pass plain words.
		new URL("http://127.0.0.1:" + server.port() + "/submit.asp?id=cowpotato&sub=" + sub
				+ "&score=" + score + "&name=" + name).openConnection(Proxy.NO_PROXY).getInputStream().close();
	}

	private static void addLocal(String name, int score) {
		// Adds one Hard-table row by running CowPotatoScores with COMMAND_ADD; setup() carries out
		// the insert.
		Intent add = new Intent(RuntimeEnvironment.getApplication(), CowPotatoScores.class)
				.putExtra(CowPotatoScores.KEY_TABLENAME, DBHelper.MY_DATABASE_HARD_TABLE)
				.putExtra(CowPotatoScores.KEY_COMMAND, CowPotatoScores.COMMAND_ADD)
				.putExtra(CowPotatoScores.KEY_USERNAME, name)
				.putExtra(CowPotatoScores.KEY_SCORE, score)
				.putExtra(CowPotatoScores.KEY_DATE, "01/02/10")
				.putExtra(CowPotatoScores.KEY_LOCALGLOBAL, CowPotatoScores.GLOBALSCORE);
		Robolectric.buildActivity(CowPotatoScores.class, add).setup();
	}

	// The next started Activity of the class, or null; others started before it are passed over.
	private static Intent started(Activity from, Class<?> c) {
		Intent i;
		// Each intent read here is taken off the queue, so ones of other classes are lost to later
		// calls, and a miss empties the queue.
		while ((i = shadowOf(from).getNextStartedActivity()) != null
				&& !i.getComponent().getClassName().equals(c.getName())) {
		}
		return i;
	}

	private static void click(View v) {
		v.performClick();
		// Idling the main looper runs the work the click posted, such as started activities and
		// dialogs, before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 tries, 20 ms apart (about 5 s), idling the looper each time so background
		// results posted to the main thread land. The final assert fails the test on a timeout.
		for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int rows(Activity a) {
		// The number of rows in the scoreboard table. In the assertions above, column 0 holds the
		// rank, 1 the name and 2 the score.
		return ((TableLayout) a.findViewById(R.id.scoreboard)).getChildCount();
	}

	private static String cell(Activity a, int row, int column) {
		TableRow r = (TableRow) ((TableLayout) a.findViewById(R.id.scoreboard)).getChildAt(row);
		return ((TextView) r.getChildAt(column)).getText().toString();
	}
}
