/*
 * Three difficulty buttons either start CowPotatoPlay for a result or, when the local or global
 * scores button was tapped first, open that difficulty's local table or SolroTix board. The field
 * mode carries that choice from the scores button to the next difficulty tap, and choose sets it
 * back to PLAY with the app title after every pick. A finished game comes back through
 * onActivityResult, which rebuilds a GameState from the returned extras and passes its score and
 * counters to the adapter.
 */
package com.ralnebex.android.cowpotato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralnebex.android.cowpotato.play.GameState;
import com.ralnebex.android.dev.common.DBHelper;
import com.solrotix.adapter.SolroTixAdapter;

/**
 * Picks a difficulty and plays it, or, after the local or global scores button, shows that
 * difficulty's board. A finished game's result goes on to the SolroTix board screen.
 */
public class CowPotatoDifficulty extends Activity {

	private static final String APP_ID = "cowpotato";
	private static final String PRIVATE_KEY = "cowpotato-scores-key";

	static final int PLAY_REQUEST = 1;

	/**
	 * Values of mode. PLAY is the default and the state that choose returns to.
	 */
	private static final int PLAY = 0, LOCAL = 1, GLOBAL = 2;

	private int mode = PLAY;
	private SolroTixAdapter adapter;

	/** The sub board of difficulty 1, 2 or 3; SolroTix maps it back to the local table. */
	public static String stringDifficulty(int difficulty) {
		// Any value other than EASY or HARD, NORMAL included, falls to "Medium".
		switch (difficulty) {
		case GameState.EASY:
			return "Easy";
		case GameState.HARD:
			return "Hard";
		default:
			return "Medium";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cowpotatodifficulty);
		// The adapter is created before any listener can fire, because both choose and
		// onActivityResult use it.
		adapter = new SolroTixAdapter(this, APP_ID, PRIVATE_KEY);

		findViewById(R.id.EasyButton).setOnClickListener(difficultyListener(GameState.EASY));
		findViewById(R.id.MediumButton).setOnClickListener(difficultyListener(GameState.NORMAL));
		findViewById(R.id.HardButton).setOnClickListener(difficultyListener(GameState.HARD));
		findViewById(R.id.LocalButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This listener only changes mode and the title. Nothing opens until a difficulty
				// button is tapped.
				mode = LOCAL;
				setTitle(R.string.strSelectLocalDifficulty);
			}
		});
		findViewById(R.id.GlobalButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = GLOBAL;
				setTitle(R.string.strSelectGlobalDifficulty);
			}
		});
	}

	private View.OnClickListener difficultyListener(final int difficulty) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				choose(difficulty);
			}
		};
	}

	private void choose(int difficulty) {
		switch (mode) {
		case LOCAL:
			Intent scores = new Intent(this, CowPotatoScores.class);
			scores.putExtra(CowPotatoScores.KEY_TABLENAME, tableName(difficulty));
			startActivity(scores);
			break;
		case GLOBAL:
			// This is the same call that is made for a finished game, but with the score and every
			// counter set to 0.
			adapter.show(0, boardTitle(difficulty), stringDifficulty(difficulty), 0, 0, 0, 0, 0, 0, 0, 0, 0);
			break;
		default:
			Intent play = new Intent(this, CowPotatoPlay.class);
			play.putExtra("difficulty", difficulty);
			// The game is started for a result, so onActivityResult receives the finished game
			// under PLAY_REQUEST.
			startActivityForResult(play, PLAY_REQUEST);
		}
		// The reset runs after every branch, so a scores button affects only the next difficulty
		// tap.
		mode = PLAY;
		setTitle(R.string.app_name);
	}

	/**
	 * As in stringDifficulty, anything that is not EASY or HARD maps to the medium table.
	 */
	private static String tableName(int difficulty) {
		switch (difficulty) {
		case GameState.EASY:
			return DBHelper.MY_DATABASE_EASY_TABLE;
		case GameState.HARD:
			return DBHelper.MY_DATABASE_HARD_TABLE;
		default:
			return DBHelper.MY_DATABASE_MEDIUM_TABLE;
		}
	}

	private String boardTitle(int difficulty) {
		// For example, HARD gives the strScoreBoard text, then " - ", then the strHard text.
		int name = difficulty == GameState.EASY ? R.string.strEasy : difficulty == GameState.HARD ? R.string.strHard : R.string.strMedium;
		return getString(R.string.strScoreBoard) + " - " + getString(name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A score returned by the board screen goes on to SolroTixService.
		adapter.onActivityResult(requestCode, resultCode, data);
		// The adapter has already seen every result. The game path runs only for PLAY_REQUEST with
		// RESULT_OK and non-null data.
		if (requestCode == PLAY_REQUEST && resultCode == RESULT_OK && data != null) {
			GameState game;
			try {
				game = GameState.get(data.getExtras());
			} catch (Exception e) {
				Log.e("CowPotato", "No game result");
				return;
			}
			// elapsed is narrowed to int for the last argument.
			adapter.show(game.score, boardTitle(game.difficulty), stringDifficulty(game.difficulty),
					game.shots_fired, game.hits, game.misses, game.near_cows_hit, game.mid_cows_hit,
					game.far_cows_hit, game.ammo, game.ammo_bonuses, (int) game.elapsed);
		}
	}
}
