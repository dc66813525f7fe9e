/*
 * Connects to Google Play Games through a GoogleApiClient and forwards leaderboard and achievement
 * requests to it, turning the game's names into service ids through two ConfigurationFetcherHelper
 * lookups. Results come back through onConnected, onConnectionFailed, onConnectionSuspended and
 * onActivityResult, and each outcome is reported to the SocialGameDelegate. Two flags,
 * mQuietConnection and mResolvingError, decide whether a failed connect is dropped or becomes a
 * resolution dialog. m_onConnectOperation remembers a show request made while signed out, so that
 * onConnected can replay it. The client, delegate and lookups are all set in init, which therefore
 * has to run before the other calls.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.SocialGameDelegate;

import java.util.Iterator;
import java.util.Map;

/**
 * The Guice scope covers only instances the injector creates, and SocialGameServiceImpl builds
 * this one with new.
 */
@Singleton
public class GoogleServiceBridge extends SocialGameBase
		implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Screen to open once a pending connect succeeds: the show methods set it, and it is cleared
	 * after onConnected replays it, after a quiet failure or suspension, and when a shown screen
	 * returns.
	 */
	public enum OnConnectOperation {
		NONE, SHOW_LEADERBOARD, SHOW_ACHIEVEMENTS
	}

	protected final static String TAG = "GoogleAPI";

	/**
	 * Static, so every instance shares it and each init replaces it. The resolution dialog and the
	 * Games screens are started from this activity, so their results arrive at that activity's
	 * onActivityResult.
	 */
	private static Activity mContext = null;
	private SocialGameDelegate gSDelegate;
	/**
	 * Built over the leaderboard map given to init; getString(name) gives the id sent to the
	 * service, and a null or empty id counts as undefined. mAchievement does the same for
	 * achievements.
	 */
	ConfigurationFetcherHelper mLeaderboard;
	ConfigurationFetcherHelper mAchievement;
	/**
	 * Null until init; connect and fullConnect check for that, and the action methods go through
	 * isSignedIn, which returns false while it is null.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * While true, connect and fullConnect do nothing and connection failures are ignored, so at
	 * most one resolution dialog is open. Cleared in onActivityResult, or when the resolution
	 * cannot be started.
	 */
	private boolean mResolvingError = false;
	private OnConnectOperation m_onConnectOperation = OnConnectOperation.NONE;
	/**
	 * When true a failed connect stays silent and shows no resolution dialog. fullConnect and the
	 * show methods set it false; each connect, suspension, cancelled dialog or resolution that
	 * cannot be started sets it back to true.
	 */
	private boolean mQuietConnection = true; // trying to connect without
												// dialog

	class SubmitAchievement implements ResultCallback<Achievements.LoadAchievementsResult> {

		private String mAchievementId;
		private int mNewScore;
		private GoogleApiClient mGoogleApiClient = null;

		SubmitAchievement(int newScore, String achievementId,
				GoogleApiClient googleApiClient) {
			mNewScore = newScore;
			mAchievementId = achievementId;
			mGoogleApiClient = googleApiClient;
		}

		/**
		 * Handles the achievement list loaded by submitAchievements and raises an incremental
		 * achievement to an absolute step count by sending only the missing steps.
		 */
		@Override
		public void onResult(Achievements.LoadAchievementsResult result) {
			// Every loaded achievement is checked, but only one with the matching id and of the
			// incremental type is changed; standard achievements are left alone.
			Iterator<Achievement> aIterator = result.getAchievements().iterator();
			while (aIterator.hasNext()) {
				Achievement ach = aIterator.next();
				if (ach.getAchievementId().equals(mAchievementId)) {
					if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
						int currentScore = ach.getCurrentSteps();
						// Example: current 3, target 10, so 7 is sent and the total becomes 10. An
						// equal count sends nothing; a lower target only logs, because only a
						// positive step count is ever sent.
						if (currentScore < mNewScore) {
							int diff = mNewScore - currentScore;
							Games.Achievements.increment(mGoogleApiClient,
									mAchievementId, diff);
						} else if (currentScore > mNewScore) {
							Log.d(TAG, "Achievements score is illegal");
						}
					}
				}
			}
			// Releases the loaded achievement buffer once the loop has finished.
			result.getAchievements().close();
		}
	}

	/**
	 * Turns a Games activity result code into the text passed to connectionFailed; any other code
	 * falls back to the number as text, so 42 gives "42".
	 */
	String activityResponseCodeToString(int respCode) {
		String message = "";
		switch (respCode) {
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED :
				message = "Game is not properly configured to access the Games service.";
				break;
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED :
				message = "Game is not licensed to the user.";
				break;
			case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED :
				message = "Reconnect to Games service is required.";
				break;
			case GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED :
				message = "Send request failed.";
				break;
			case GamesActivityResultCodes.RESULT_NETWORK_FAILURE :
				message = "Network error";
				break;
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED :
				message = "Signing in fails, please check network or account settings";
				break;
			default :
				message = String.valueOf(respCode);
				break;
		}
		return message;
	}

	@Override
	public void connect() {
		// Leaves mQuietConnection unchanged, so whether a failure shows a dialog depends on the
		// last call that set it.
		if (mResolvingError == false && mGoogleApiClient != null) {
			mGoogleApiClient.connect();
			Log.d(TAG, "connect google service");
		}
	}

	@Override
	public void disConnect() {
		// Disconnects only a connected client; with both arguments false, isSignedIn never starts
		// a connect here.
		if (isSignedIn(false, false)) {
			mGoogleApiClient.disconnect();
			Log.d(TAG, "disconnect google service");
		}
	}

	@Override
	public void fullConnect() {
		if (mResolvingError == false && mGoogleApiClient != null) {
			// Cleared before connecting so that onConnectionFailed may open a resolution dialog
			// instead of dropping the failure.
			mQuietConnection = false;
			mGoogleApiClient.connect();
			Log.d(TAG, "connect google service");
		}
	}

	@Override
	public String getUserName() {
		String userName = "";
		// Queries the Games API straight away without checking the connection; a null player gives
		// an empty name.
		Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
		if (player == null) {
			Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
			userName = "";
		} else {
			userName = player.getDisplayName();
		}
		return userName;
	}

	public Activity getmContext() {
		return mContext;
	}

	@Override
	public void init(SocialGameDelegate delegate,
			Map<String, Object> leaderboard, Map<String, Object> achievements,
			Activity context) {
		gSDelegate = delegate;
		mLeaderboard = new ConfigurationFetcherHelper(leaderboard, null, null);
		mAchievement = new ConfigurationFetcherHelper(achievements, null, null);
		// Registers this object for both connection callbacks, which drive the flags and the
		// pending operation.
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		mContext = context;
		Log.d(TAG, "init google service");
	}

	/**
	 * Returns true only while the client is connected. Otherwise, if tryToConnect is set, it
	 * starts an asynchronous connect in the given quiet mode and still returns false; unlike
	 * connect, it does not check mResolvingError.
	 */
	public boolean isSignedIn(boolean tryToConnect, boolean quietConnection) {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				return true;
			} else {
				if (tryToConnect) {
					mQuietConnection = quietConnection;
					mGoogleApiClient.connect();
				}
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this branch clears mResolvingError, so the activity must forward its results here
		// or later connects stay blocked.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			mResolvingError = false;
			gSDelegate.connectDialogDidClose();
			// After a successful resolution, connects again unless a connect is already running or
			// done, which avoids a duplicate connect call.
			if (resultCode == Activity.RESULT_OK) {
				if (!mGoogleApiClient.isConnecting()
						&& !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// After a cancel, quiet mode returns, so later automatic connects do not reopen
				// the dialog.
				mQuietConnection = true;
			} else {
				gSDelegate.connectionFailed(activityResponseCodeToString(resultCode));
				Log.d(TAG,
						"google service failed to connect - no resolution, Error code:" + resultCode);
			}
		} else if (requestCode == REQUEST_ACHIEVEMENTS) {
			// OK and CANCELED both count as a normal close (true); any other code, such as
			// RESULT_RECONNECT_REQUIRED, gives false.
			boolean status = false;
			if (resultCode == Activity.RESULT_OK) {
				status = true;
			} else if (resultCode == Activity.RESULT_CANCELED) {
				status = true;
			}
			gSDelegate.achievementsDidClose(status);
			// Clearing this keeps a later onConnected from reopening the screen.
			m_onConnectOperation = OnConnectOperation.NONE;
		} else if (requestCode == REQUEST_LEADERBOARD) {
			boolean status = false;
			if (resultCode == Activity.RESULT_OK) {
				status = true;
			} else if (resultCode == Activity.RESULT_CANCELED) {
				status = true;
			}
			gSDelegate.leaderboardDidClose(status);
			m_onConnectOperation = OnConnectOperation.NONE;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mQuietConnection = true;
		gSDelegate.socialServiceConnected();
		Log.d(TAG, "google service connected");
		// Replays a show request made while disconnected. The requested leaderboard name is not
		// stored, so the leaderboard case opens the all-leaderboards screen.
		switch (m_onConnectOperation) {
			case SHOW_ACHIEVEMENTS :
				showAchievements();
				break;
			case SHOW_LEADERBOARD :
				showLeaderboards("");
				break;
			default :
				break;
		}
		// Cleared after the replay, because each show method sets it again before it checks the
		// connection.
		m_onConnectOperation = OnConnectOperation.NONE;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// While a resolution dialog is open, further failures are ignored.
		if (mResolvingError == false) {
			// On a quiet failure the delegate hears nothing, and the pending show request is
			// dropped.
			if (mQuietConnection == true) {
				mQuietConnection = true;
				m_onConnectOperation = OnConnectOperation.NONE;
			} else {
				if (result.hasResolution()) {
					try {
						// Set before the dialog starts so that repeated failures and connect calls
						// are ignored until onActivityResult.
						mResolvingError = true;
						gSDelegate.connectDialogWillShow();
						result.startResolutionForResult(mContext,
								REQUEST_CODE_RESOLVE_ERR);
						Log.d(TAG,
								"google service failed to connect - has resolution");
					} catch (IntentSender.SendIntentException e) {
						// The resolution could not be started, so no dialog is open: the flag is
						// cleared and the dialog reported closed. Connecting again goes back through
						// this callback quietly, so a second failure is dropped.
						mResolvingError = false;
						mQuietConnection = true;
						gSDelegate.connectDialogDidClose();
						mGoogleApiClient.connect();
					}
				} else {
					// With no resolution, the Play services error text goes to the delegate, and
					// mQuietConnection stays false.
					gSDelegate.connectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
					Log.d(TAG,
							"google service failed to connect - no resolution, Error code:" + result.getErrorCode());
				}
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mQuietConnection = true;
		m_onConnectOperation = OnConnectOperation.NONE;
		Log.d(TAG, "google service connection suspended");
	}

	@Override
	public boolean revealAchievement(String achievementName) {
		// Tries a quiet connect; if the client is not connected, the reveal is not queued, only
		// logged. The result is false on every path.
		if (isSignedIn(true, true)) {
			String stringId = mAchievement.getString(achievementName);
			if (stringId != null && !stringId.isEmpty()) {
				Games.Achievements.reveal(mGoogleApiClient, stringId);
			} else {
				Log.d(TAG, achievementName + " achievementName is not define");
			}

		} else {
			Log.d(TAG, "Google service is not connected");
		}
		return false;
	}

	@Override
	public boolean showAchievements() {
		boolean result = true;
		// Set before the sign-in check so that, if a connect is started, onConnected opens the
		// screen when it succeeds; the connect here may show a dialog.
		m_onConnectOperation = OnConnectOperation.SHOW_ACHIEVEMENTS;
		if (isSignedIn(true, false)) {
			gSDelegate.achievementsWillShow();
			try {
				mContext.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
								REQUEST_ACHIEVEMENTS);
			} catch (ActivityNotFoundException e) {
				gSDelegate.achievementsDidClose(false);
			}
		} else {
			Log.d(TAG, "Google service is not connected");
			result = false;
		}
		return result;
	}

	@Override
	public boolean showLeaderboards(String leaderboardName) {
		boolean result = false;
		m_onConnectOperation = OnConnectOperation.SHOW_LEADERBOARD;
		if (isSignedIn(true, false)) {
			// An empty name opens the screen listing all leaderboards.
			if (leaderboardName.isEmpty()) {
				gSDelegate.leaderboardWillShow();
				mContext.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
								REQUEST_LEADERBOARD);
			} else {
				String stringId = mLeaderboard.getString(leaderboardName);
				if (stringId != null && !stringId.isEmpty()) {
					gSDelegate.leaderboardWillShow();
					try {
						mContext.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
										stringId),
										REQUEST_LEADERBOARD);
					} catch (ActivityNotFoundException e) {
						gSDelegate.leaderboardDidClose(false);
					}

				} else {
					Log.d(TAG, leaderboardName
							+ " leaderboardName is not define");
					// An unknown name returns false and opens nothing.
					return result;
				}
			}
			result = true;
		} else {
			Log.d(TAG, "Google service is not connected");
		}
		return result;
	}

	@Override
	public boolean submitAchievements(String achievementName, int score) {
		if (isSignedIn(true, true)) {
			String stringId = mAchievement.getString(achievementName);
			if (stringId != null && !stringId.isEmpty()) {
				// Loads the achievement list without forcing a server reload; the score is applied
				// later in SubmitAchievement.onResult.
				PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(mGoogleApiClient, false);
				SubmitAchievement submitAchievement = new SubmitAchievement(score, stringId, mGoogleApiClient);
				pendingResult.setResultCallback(submitAchievement);
			} else {
				Log.d(TAG, achievementName + " achievementName is not define");
			}
		} else {
			Log.d(TAG, "Google service is not connected");
		}
		return false;
	}

	@Override
	public boolean submitScore(String leaderboardName, int score) {
		boolean result = true;
		// The lookup runs before the sign-in check. True means the score was sent while connected;
		// an unknown name or no connection gives false.
		String stringId = mLeaderboard.getString(leaderboardName);
		if (isSignedIn(true, true)) {
			if (stringId != null && !stringId.isEmpty()) {
				Games.Leaderboards.submitScore(mGoogleApiClient,
								stringId, score);
			} else {
				Log.d(TAG, leaderboardName + " leaderboardName is not define");
				return false;
			}
		} else {
			Log.d(TAG, "Google service is not connected");
			result = false;
		}
		return result;
	}

	@Override
	public boolean unlockAchievement(String achievementName) {
		if (isSignedIn(true, true)) {
			String stringId = mAchievement.getString(achievementName);
			if (stringId != null && !stringId.isEmpty()) {
				// Sent only when connected and the name resolves to an id; the result is false
				// either way.
				Games.Achievements.unlock(mGoogleApiClient, stringId);
			} else {
				Log.d(TAG, achievementName + " achievementName is not define");
			}
		} else {
			Log.d(TAG, "Google service is not connected");
		}
		return false;
	}
}
