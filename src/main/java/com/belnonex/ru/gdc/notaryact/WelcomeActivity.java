/*
 * Home screen shown after login. It displays the number of queued journal entries, whether a draft
 * exists, the online status, the account profile and the subscription state, and it lets the user
 * resend entries, change the avatar, open the journal or log out. Entries wait in the local
 * database until SendProcessorAsyncTask uploads each entry's images and then its row. After each
 * entry it broadcasts an intent, and the receiver that onStart registers turns that into a call to
 * updateUI. A successful login result starts FirstStartDownloadTask. The isAvatarUpdateNeeded flag
 * keeps the avatar download task from overwriting a picture that the upload task is still sending.
 */
package com.belnonex.ru.gdc.notaryact;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.model.Account;
import com.belnonex.ru.gdc.notaryact.model.DraftEntrySql;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;
import com.belnonex.ru.gdc.notaryact.util.Utils;
import com.belnonex.ru.gdc.notaryact.view.SelectAvatarDialog;
import com.belnonex.ru.gdc.notaryact.view.SendingEntryDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Welcome tab
 */
public class WelcomeActivity extends BaseActivity {
	/**
	 * Intent extra key. When it is true in the launching intent, onCreate starts resending queued
	 * entries once the user is authorized.
	 */
	public static final String RESEND_ENTRIES = "RESEND_ENTRIES";

	private DrawerLayout mDrawerLayout;

	private Button buttonAddEntry = null;
	private CircleImageView profileImage;
	private SelectAvatarDialog selectAvatarDialog;
	/**
	 * Location the camera writes the new avatar to. The camera branch of onActivityResult reads
	 * it, and it is saved and restored under PROFILE_IMAGE_CAMERA_FILE_URI_KEY so the picture can
	 * still be found if the activity is recreated while the camera is open.
	 */
	public Uri profileImageCameraFileUri;
	/**
	 * Cache directory for the current login's avatar, recomputed by getUserAvatarsDir on every
	 * onStart.
	 */
	private File userAvatarsDir;

	/**
	 * Support "first start" operation
	 */
	private FirstStartDownloadTask downloadTask = null;
	/**
	 * False while a newly chosen avatar is uploaded: updateUI and a running download then leave the
	 * picture shown
	 */
	private boolean isAvatarUpdateNeeded = true;
	/**
	 * For sending entries
	 */
	private SendProcessorAsyncTask asyncTask = null;
	/**
	 * Progress dialog
	 */
	private AlertDialog mProgressDialog = null;
	/**
	 * Built in onCreateDialog for DIALOG_PROGRESS_UPLOAD_ENTRY. The send task uses it to show
	 * progress and stops sending once the user closes it.
	 */
	private SendingEntryDialog sendingEntryDialog = null;

	/**
	 * Fires on the entry-sent broadcast that SendProcessorAsyncTask emits after removing each
	 * entry, so the pending count and the resend button refresh while an upload is running.
	 */
	private BroadcastReceiver entryBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logi("entryBroadcastReceiver");
			updateUI();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeAsUpIndicator(R.drawable.ic_menu);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		//set default navigation menu's option selected
		navigationView.getMenu().getItem(3).setChecked(true);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				menuItem.setChecked(true);
				mDrawerLayout.closeDrawers();
				// The boolean from handleNavigation tells the NavigationView whether the selection
				// was handled.
				return handleNavigation(menuItem);
			}
		});

		buttonAddEntry = (Button) findViewById(R.id.buttonAddEntry);
		profileImage = (CircleImageView) findViewById(R.id.profile_image);
		selectAvatarDialog = new SelectAvatarDialog(this);
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changing the avatar needs the network because the chosen picture is uploaded at
				// once. When offline, an error is shown instead of the picker.
				if(isNetworkAvailable()) {
					if (!checkPermission()) {
						selectAvatarDialog.show();
					} else {
						if (checkPermission()) {
							requestPermissionAndContinue();
						} else {
							selectAvatarDialog.show();
						}
					}
				} else {
					showError(getString(R.string.exception_Offline_mode),
							getString(R.string.exception_Avatar_update_not_available_in_offline,
									getString(R.string.nav_journal)));
				}
			}
		});

		// Without authorization the screen asks for login and skips both the resend and the replay
		// of the login result. onStart still runs afterwards and skips updateUI while
		// unauthorized.
		if (!isAuthorized()) {
			needLogin();
			return;
		}
		if (getIntent().getBooleanExtra(RESEND_ENTRIES, false)) {
			if (!isAuthorized()) {
				needLogin();
				return;
			}
			reSendEntries(null);
		}

		// A recreated activity restores only the camera URI. A fresh start that carries LOGIN_TYPE
		// replays it as a successful login result, so the first-start download and the tutorial
		// run just as they do after the login screen returns.
		if(savedInstanceState != null){
			profileImageCameraFileUri = savedInstanceState.getParcelable("PROFILE_IMAGE_CAMERA_FILE_URI_KEY");
		} else if (getIntent().hasExtra(Constance.LOGIN_TYPE)) {
			// The EULA screen opens this screen with the login type that the login screen returns.
			onActivityResult(Constance.REQUEST_CODE_NEED_LOGIN, RESULT_OK, getIntent());
		}
	}

	@Override
	protected void onDestroy(){
		 /* Unbinding Drawables */
		unbindDrawables(findViewById(R.id.relativeLayout1));
		super.onDestroy();
	}

	@Override
	protected void onStart(){
		super.onStart();
		checkReloginAfterInactivity();
		// Recomputed on every start so the directory follows the login value currently stored in
		// preferences.
		userAvatarsDir = getUserAvatarsDir();
		if (isAuthorized()) updateUI();
		// Registered here and unregistered in onStop, so entry-sent broadcasts refresh the screen
		// only while it is visible.
		registerBroadCastReceiver();
	}
	
	@Override
	public void onBackPressed() {
	  	   // Back does not simply close the screen. It asks for confirmation, and "yes" marks the
	  	   // user unauthorized and closes the task's activities.
	  	   showDialog(Constance.DIALOG_ON_EXIT_APP);	  	    
	}

	/**
	 * Rebuilds every section from the database and the session. The work is posted to the UI
	 * thread because the broadcast receiver and task callbacks also call this method.
	 */
	private void updateUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DraftEntrySql draftEntry = getDbAdapter().getLastDraftEntry();
				// Counts queued, unsent entries. The same count picks the journal text and decides
				// whether the resend button is visible.
				final int entryCount = getDbAdapter().getAllEntries().size();
				String journalInfoText;
				/* For journal section */
				if (entryCount == 1) {
					journalInfoText = (draftEntry != null) ?
							getString(R.string.one_pending_entry_and_draft_pending) :
							getString(R.string.one_pending_entry);
				} else if (entryCount > 1) {
					// For example, 3 pending entries plus a draft give "3 " + pending_entries + "
					// " + and_draft_entry. Without a draft the and_draft_entry part is dropped.
					journalInfoText = (draftEntry != null) ?
							entryCount + " " + getString(R.string.pending_entries) + " " + getString(R.string.and_draft_entry)
							: entryCount + " " + getString(R.string.pending_entries);
				} else {
					journalInfoText = (draftEntry != null) ?
							getString(R.string.no_pending_entries_but_draft_entry_exists) :
							getString(R.string.no_pending_entries);
				}
				((TextView)findViewById(R.id.welcome_journal)).setText(journalInfoText);
				/* For status section */
				TextView statusTextView = (TextView)findViewById(R.id.welcome_status);
				// The send and first-start tasks set this flag to false when the network fails.
				if (isOnlineStatus()) {
					statusTextView.setText(getResources().getString(R.string.status_online));
				} else {
					statusTextView.setText(getResources().getString(R.string.status_ofline));
				}

				try {
					// If getAccount throws ErrorApiException, the profile and account sections
					// keep their old text, but the resend and add-entry buttons below are still
					// updated.
					Account account = getDbAdapter().getAccount(WelcomeActivity.this);
					if (account != null) {
						/* For profile section */
						((TextView)findViewById(R.id.welcome_login)).setText(getNotaryActApplication().loadLogin());
						((TextView)findViewById(R.id.welcome_name)).setText(account.getFirstName()+" "+account.getMiddleInitial()+" "+account.getLastName());
						String profilePicturePath = account.getProfilePicture();
						//while a new avatar is uploaded we don't need to download image
						if(isAvatarUpdateNeeded) {
							// The default picture goes in first, so an empty path or a failed
							// download leaves a placeholder instead of a stale avatar.
							profileImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_picture));
							if (!profilePicturePath.isEmpty()) {
								// The server base comes from the notaryact.server system property
								// when set. "ws/" and the stored relative path are appended to it.
								String url = System.getProperty("notaryact.server", "https://admin.service.example/") + "ws/" + profilePicturePath;
								// The task looks for a cached copy in userAvatarsDir before it
								// uses the URL.
								DownloadProfileImageTask asyncTask = new DownloadProfileImageTask(profilePicturePath, userAvatarsDir);
								asyncTask.execute(url);
							}
						}
                        /*
                         * If  ustatus key has value as "-1", it means that they are on their
                         * trial, if "1", then their account has been canceled,
                         * if "2", their account is past due, and "0" means that their account is active.
                         */

                        int ustatus = getNotaryActApplication().getApi().getSession().getUstatus();
                        // Any ustatus other than -1, 1 or 2, such as 0 or an unexpected 3, falls
                        // to the default branch and shows as active.
                        if (ustatus != -1) {
                            switch (ustatus) {
                                case 1:
                                    ((TextView) findViewById(R.id.welcome_account)).setText(getString(R.string.account_cancelled));
                                    break;
                                case 2:
                                    ((TextView) findViewById(R.id.welcome_account)).setText(getString(R.string.account_past_due));
                                    break;
                                default:
                                    ((TextView) findViewById(R.id.welcome_account)).setText(getString(R.string.account_active));
                            }
                        } else {
                            ((TextView) findViewById(R.id.welcome_account)).setText(getString(R.string.account_trial));
                        }
                    }
                } catch (ErrorApiException es) {
                    Log.e(tag, "" + es);
                }
				// only display resend button if > 0 entries
				if (entryCount > 0) {
					((Button) findViewById(R.id.buttonResend)).setVisibility(View.VISIBLE);
				} else {
					((Button) findViewById(R.id.buttonResend)).setVisibility(View.GONE);
				}

				if (draftEntry != null) {
					buttonAddEntry.setText(getString(R.string.edit_draft_entry));
				} else {
					buttonAddEntry.setText(getString(R.string.new_entry));
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Paired with registerBroadCastReceiver in onStart.
		unRegisterBroadCastReceiver();
	}

	/**
	 * Only RESULT_OK results are dispatched. A non-OK login result finishes this screen, and other
	 * non-OK results are ignored. Branches that return early skip the super call at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case Constance.REQUEST_CODE_NEED_LOGIN:
					// A "type" extra of "online" starts the first-start download. Any other type
					// value does nothing, and a missing intent or missing type finishes the
					// screen.
					if ((data != null) && data.hasExtra("type")) {
						if ("online".equals(data.getStringExtra("type"))) {
							downloadTask = new FirstStartDownloadTask();
							downloadTask.execute();
							if (getNotaryActApplication().isShowTutorial()) {
								// The tutorial flag is cleared before the tutorial is shown, so
								// the tutorial and the ID scan key fetch run only on the first
								// online login while the flag is set.
								getNotaryActApplication().setShowTutorial(false);
								showTutorial();
								new GetIDScanKeysAsyncTask().execute();
							}
						}
					} else {
						finish();
					}
					break;
				case Constance.CAMERA_REQUEST_CODE:
					// The camera result carries no data, so the image is read from the URI
					// prepared before the camera was launched. A read failure is reported to the
					// crash log with the URI, a toast is shown, and nothing is uploaded.
					Uri uri = profileImageCameraFileUri;
					Bitmap accountAvatar = null;
					try {
						accountAvatar = convertProfileImage(uri);
					} catch (IOException e) {
						Crashlytics.setString("activity", "WelcomeActivity");
						Crashlytics.setString("method", "onActivityResult");
						Crashlytics.setString("description", "Could not retrieve profile image from camera");
						Crashlytics.log("profile_image_uri: " + uri.toString());
						Crashlytics.logException(new NetworkException());
						Toast.makeText(this, getResources().getString(R.string.exception_Application_could_not_update_profile_image),
								Toast.LENGTH_LONG).show();
						return;
					}
					profileImage.setImageBitmap(accountAvatar);
					// Keeps updateUI and a running download from overwriting the bitmap just set
					// until the upload ends.
					isAvatarUpdateNeeded = false;
					selectAvatarDialog.dismiss();
					// The task receives the decoded bitmap and the current avatar directory, and
					// its onPostExecute sets isAvatarUpdateNeeded back to true.
					AddProfileImageAsyncTask addAvatarTask = new AddProfileImageAsyncTask(accountAvatar, userAvatarsDir);
					addAvatarTask.execute();
					break;
				case Constance.GALLERY_REQUEST_CODE:
					// The gallery returns the picked image's URI in the result intent. From there
					// it follows the same convert, show and upload steps as the camera branch.
					uri = data.getData();
					accountAvatar = null;
					try {
						accountAvatar = convertProfileImage(uri);
					} catch (IOException e) {
						Crashlytics.setString("activity", "WelcomeActivity");
						Crashlytics.setString("method", "onActivityResult");
						Crashlytics.setString("description", "Could not retrieve profile image from gallery or google photos");
						Crashlytics.log("profile_image_uri: " + uri.toString());
						Crashlytics.logException(new NetworkException());
						Toast.makeText(this, getResources().getString(R.string.exception_Application_could_not_update_profile_image),
								Toast.LENGTH_LONG).show();
						return;
					}
					profileImage.setImageBitmap(accountAvatar);
					isAvatarUpdateNeeded = false;
					selectAvatarDialog.dismiss();
					new AddProfileImageAsyncTask(accountAvatar, userAvatarsDir).execute();
					break;
				case Constance.REQUEST_ADD_ENTRY:
					// After a new entry is saved, the queue is sent right away if the user is
					// still authorized.
					if (!isAuthorized()) {
						needLogin();
						return;
					}
					reSendEntries(null);
					break;
				default:
					// Any other OK result only triggers the network check.
					isNetworkAvailable();
					break;
			}
		} else if (requestCode == Constance.REQUEST_CODE_NEED_LOGIN) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showTutorial() {
		Intent i = new Intent(this, TutorialActivity.class);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			mDrawerLayout.openDrawer(GravityCompat.START);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts a send task only when none exists or the previous one is no longer RUNNING, so two
	 * tasks never upload the same queue, and only when at least one entry is queued. The View
	 * parameter lets a layout click handler call it.
	 */
	public void reSendEntries(View view) {
		if (asyncTask == null || asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (getDbAdapter().getAllEntries().size() > 0) {
				asyncTask = new SendProcessorAsyncTask();
				asyncTask.execute();
			}
		}
	}

	public void viewJournal(View view) {
		// The journal is a web page, so it needs the network. After launching the web view this
		// screen finishes.
		if(!isNetworkAvailable()){
			showError(getResources().getString(R.string.exception_Offline_mode),
					getResources().getString(R.string.exception_Section_not_available_in_offline,
							getResources().getString(R.string.nav_journal)));
			return;
		}
		Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		intent.putExtra("TARGET_PAGE", WebViewActivity.JOURNAL_PAGE);
		startActivity(intent);
		finish();
	}

	public void reCheckOnline(View view) {
		if(isNetworkAvailable()){
			//here attempt of relogin is performed
			setAuthorized(false);
			needLogin();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Constance.DIALOG_ON_EXIT_APP:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.welcome_cancel))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Authorization is cleared before finishAffinity closes every activity
							// in this task.
							setAuthorized(false);
							finishAffinity();
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(Constance.DIALOG_ON_EXIT_APP);
						}
					});
			return builder.create();
		case Constance.DIALOG_ON_LOGOUT:
			AlertDialog.Builder builderLogOut = new AlertDialog.Builder(this);
			builderLogOut.setMessage(getResources().getString(R.string.welcome_logout))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(DialogInterface dialog, int id) {
							setAuthorized(false);
							needLogin();
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(Constance.DIALOG_ON_LOGOUT);
						}
					});
			return builderLogOut.create();
		case Constance.DIALOG_PROGRESS_UPLOAD_ENTRY:
			// The maximum equals queued entries plus queued images, because the send task
			// publishes one step per image and one per entry. For example, 2 entries with 3 images
			// give a maximum of 5.
			sendingEntryDialog = new SendingEntryDialog(WelcomeActivity.this);
			DbAdapter db = getDbAdapter();
			int entryCount = db.getAllEntries().size();
			int imageCount = db.getAllImages().size();
			int maxProgressValue = 0;
			maxProgressValue += entryCount;
			maxProgressValue += imageCount;
			sendingEntryDialog.setMaxProgressValue(maxProgressValue);
			sendingEntryDialog.show();
			return mProgressDialog;
		case Constance.DIALOG_FOR_RESEND_AFTERLOGIN:
			AlertDialog.Builder builderResend = new AlertDialog.Builder(this);
			builderResend.setMessage(R.string.send_entries_right_now)
					.setTitle(R.string.Pending_journal_entries)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Starts the same guarded resend as the resend button.
							reSendEntries(null);
						}
					})
					.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(Constance.DIALOG_FOR_RESEND_AFTERLOGIN);
						}
					});
			return builderResend.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	private void registerBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();
		// This action string must match the one SendProcessorAsyncTask broadcasts, or the screen
		// will not refresh while sending.
		filter.addAction("com.belnonex.ru.gdc.notaryact.BROADCAST_ENTRY_SENT");
		registerReceiver(entryBroadcastReceiver, filter, null, null);
	}

	private void unRegisterBroadCastReceiver() {
		if (entryBroadcastReceiver != null) {
			unregisterReceiver(entryBroadcastReceiver);
		}
	}

	public void clickLogOut(View V) {
		showDialog(Constance.DIALOG_ON_LOGOUT);
	}

	/**
	 * Sends the queue one entry at a time and re-reads the database on each pass. For the first
	 * entry it uploads each image, puts the returned server id in place of the image path inside
	 * the entry value, then sends the row, removes the entry and broadcasts. It repeats until the
	 * queue is empty, the network drops, the dialog is closed or the API throws.
	 */
	private class SendProcessorAsyncTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Records why sending stopped, so onPostExecute can choose between an error message and a
		 * new login.
		 */
		private Exception exception;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, so sendingEntryDialog
			// already exists when the background loop checks it.
			showDialog(Constance.DIALOG_PROGRESS_UPLOAD_ENTRY);
			exception = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			logi("onProgressUpdate " + values[0]);
			Log.i("DEBUG", "onProgressUpdate " + values[0]);
			// values[0] is the running total of uploaded images and entries, measured against the
			// maximum set in onCreateDialog.
			sendingEntryDialog.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			logi("start send");
			DbAdapter dbAdapter = getNotaryActApplication().getDbAdapter();
			NotaryActApi api = getNotaryActApplication().getApi();
			// i counts across all passes of the loop, so progress keeps growing from one entry to
			// the next.
			int i = 0;
			boolean exit = true;
			do {
				exit = true;
				List<EntrySql> entries = dbAdapter.getAllEntries();
				int entrySize = entries.size();
				if (entrySize > 0) {
					// Losing the network mid-queue marks the app offline and records a
					// NetworkException. The break leaves the do-while, so the remaining entries
					// stay queued and the photo folders are not erased.
					if (!isNetworkAvailable()) {
						getNotaryActApplication().setOnlineStatus(false);
						exit = true;
						exception = new NetworkException();
						break;
					}
					// Closing the progress dialog stops sending before the next entry without
					// recording an error.
					if (!sendingEntryDialog.isShowing()) {
						break;
					}

						//pick up first entry
						EntrySql entrySql = entries.get(0);
						logi("entrySql " + entrySql);
						List<ImageSql> images = dbAdapter.getAllImagesByEntrySqlId(entrySql.getId());
					try {
						for (ImageSql imageSql : images) {
							logi("imageSql " + imageSql);
							String path = imageSql.getPath();
							File file = new File(getExternalFilesDir("photo"), path);
							// Each occurrence of the image's path in the entry value is replaced
							// by the returned id. A null or empty id leaves both the path and the
							// image record in place, but progress still advances.
							String imageId = api.doAddImage(file.getAbsolutePath(), entrySql.getValue());
							if (imageId != null && imageId.length() > 0) {
								entrySql.setValue(StringUtils.replace(entrySql.getValue(), imageSql.getPath(), imageId));
								// The entry is saved and the image record removed after each
								// image, so a failure later in the loop does not upload that image
								// again on the next attempt.
								dbAdapter.save(entrySql);
								dbAdapter.remove(imageSql);
							}
							publishProgress(++i);
							logi("imageId " + imageId);
						}
							//images removed, remove entry
							api.doAddRow(entrySql.getValue());
							dbAdapter.remove(entrySql);
							Intent intent = new Intent("com.belnonex.ru.gdc.notaryact.BROADCAST_ENTRY_SENT");
							sendBroadcast(intent);
							publishProgress(++i);
					} catch(NetworkException e){
						exception = e;
						Log.e(tag, "" + e);
						getNotaryActApplication().setOnlineStatus(false);
						return null;
					} catch (ErrorApiException e) {
						exception = e;
						Log.e(tag, "" + e);
						return null;
					} catch (UnauthorizedException e) {
						exception = e;
						Log.e(tag, "" + e);
						return null;
					}
				}
				// Queued entries send the loop round again. Once the queue is empty, the local
				// photo folders are emptied because no queued entry refers to them any more.
				if (dbAdapter.getAllEntries().size() > 0) {
					exit = false;
				} else {
					eraseDirectory(getExternalFilesDir("small_photo"));
					eraseDirectory(getExternalFilesDir("photo"));
					exit = true;
				}
			} while (exit == false);
			logi("stop send");
			return null;
		}

		/**
		 * Deletes the files directly inside the folder but keeps .nomedia, which stops the media
		 * scanner from indexing the folder. A null, missing or non-directory argument is ignored.
		 */
		protected void eraseDirectory(File blobDirectory) {
			if (blobDirectory != null && blobDirectory.exists() && blobDirectory.isDirectory()) {
				File[] files = blobDirectory.listFiles();
				if (files != null) {
					for (File file : files) {
						if (!file.getName().equals(".nomedia")) {
							file.delete();
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog closes first. A login prompt follows an UnauthorizedException even while
			// the activity is finishing, whereas error dialogs are skipped in that case.
			sendingEntryDialog.dismiss();
			if (exception != null) {
				if(exception instanceof NetworkException && !isFinishing()){
					showError(getResources().getString(R.string.exception_Problems_sending_entry),
							getResources().getString(R.string.exception_Application_could_not_send_journal_entry_to_NotaryAct_servers));
				}
				if (exception instanceof UnauthorizedException) {
					needLogin();
				}
				if(exception instanceof ErrorApiException && !isFinishing()){
					showError(getResources().getString(R.string.exception_Problems_sending_entry),
							getResources().getString(R.string.exception_Application_could_not_send_journal_entry_to_NotaryAct_servers));
				}
			}
			// The screen refreshes whether or not sending succeeded, as long as the user is still
			// authorized.
			if (isAuthorized()) {
				updateUI();
			}
		}
	}

	/**
	 * Fetches the two ID scan SDK keys. On a network or API error it prints the trace and returns
	 * null, which leaves any keys already stored untouched.
	 */
	private class GetIDScanKeysAsyncTask extends AsyncTask<Void, Integer, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(Void... params) {
			NotaryActApi api = getNotaryActApplication().getApi();
			try {
				return api.doGetIDScanKeys();
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (ErrorApiException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			if (result != null) {
				SharedPreferences settings = getSharedPreferences("preferencies",
															android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IDSCAN_PARSING_KEY", result.get("idscan_parsing_sdk_key"));
				editor.putString("IDSCAN_SCANNING_KEY", result.get("idscan_scanning_sdk_key"));
				// commit writes the preferences synchronously on the UI thread.
				editor.commit();
			}
		}

	}

	/**
	 * Support "first start" operation
	 */
	class FirstStartDownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds whatever either download step threw. If the first step throws, doStatesDownload is
		 * skipped.
		 */
		private Exception e = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(Constance.DIALOG_PROGRESS);
			// The add-entry button stays disabled until both downloads succeed. After a failure it
			// remains disabled and the app switches to offline.
			buttonAddEntry.setEnabled(false);
		}
		protected Void doInBackground(Void... args) {
			try {
				NotaryActApi api = getNotaryActApplication().getApi();
				DbAdapter db = getDbAdapter();
				// download
				api.doFirstStartDownload(getApplicationContext(), db);
				api.doStatesDownload(db);
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override 
		protected void onPostExecute(Void args) {
			if (e != null) {
				try {
					// Any exception type is rethrown into the same catch and handled alike: it is
					// logged, an offline message is shown and the online status is cleared.
					throw e;
				} catch (Exception ue) {
					Log.e(tag, "" + ue);
					// show message and continue
					showError(getResources().getString(R.string.exception_Offline_mode),
							getResources().getString(R.string.exception_Application_is_now_in_offline));
					//go offline
					getNotaryActApplication().setOnlineStatus(false);
				}
			} else {
				buttonAddEntry.setEnabled(true);
			}
			removeDialog(Constance.DIALOG_PROGRESS);
			// Once the download finishes, pending entries lead to a prompt to send them now, but
			// only while the app is still online.
			if (getDbAdapter().getAllEntries().size() > 0 && isOnlineStatus()) {
				showDialog(Constance.DIALOG_FOR_RESEND_AFTERLOGIN);
			}
			super.onPostExecute(args);
		}
	}

	/**
	 * Returns true when at least one of storage write, storage read or camera is not granted.
	 */
	private boolean checkPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED;
	}

	// Shows the avatar dialog or asks for the missing permissions
	private void requestPermissionAndContinue() {
		// With all three permissions granted the picker opens at once. Otherwise all three are
		// requested together under PERMISSION_REQUEST_CODE.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			selectAvatarDialog.show();
		} else {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, //for storage
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					|| ActivityCompat.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.READ_EXTERNAL_STORAGE)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, //for camera
							Manifest.permission.CAMERA)) {
				// Show an explanation to the user and wait for response

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The rationale dialog appears when the system reports that the user denied one of
				// the permissions earlier. Cancelling it requests nothing, and "yes" sends the
				// same request as the else branch.
				builder.setCancelable(true);
				builder.setTitle(getString(R.string.permission_necessary));
				builder.setMessage(R.string.permissions_are_necessary_to_select_avatar);
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(
										WelcomeActivity.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
												Manifest.permission.READ_EXTERNAL_STORAGE,
												Manifest.permission.CAMERA }, Constance.PERMISSION_REQUEST_CODE);
							}
						});
				builder.create().show();

			} else {
				// Request the permissions
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
						Constance.PERMISSION_REQUEST_CODE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// The picker opens only if every result is granted. For example, storage granted but
		// camera denied gives a toast instead. Empty arrays, as from an interrupted request, do
		// nothing.
		if (requestCode == Constance.PERMISSION_REQUEST_CODE) {
			if (permissions.length > 0 && grantResults.length > 0) {

				boolean allPermissionsGranted = true;
				for (int i = 0; i < grantResults.length; ++i) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
					}
				}

				if (allPermissionsGranted) {
					selectAvatarDialog.show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.permissions_are_necessary_to_select_avatar), Toast.LENGTH_LONG)
							.show();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Uploads the chosen bitmap and receives its server path. It then writes the bitmap into the
	 * avatar directory under that path's file name, which is the name DownloadProfileImageTask
	 * looks for, and empties the external Pictures folder.
	 */
	private class AddProfileImageAsyncTask extends AsyncTask<Void, Integer, String> {
		private Exception exception;
		private Uri imageUri = null;
		private Bitmap bitmap = null;
		private File userAvatarsDir;

		public AddProfileImageAsyncTask(Bitmap bitmap, File userAvatarsDir) {
			this.bitmap = bitmap;
			this.userAvatarsDir = userAvatarsDir;
		}

		@Override
		protected String doInBackground(Void... params) {
			String profilePicturePath = null;
			NotaryActApi api = getNotaryActApplication().getApi();
			try {
				profilePicturePath = api.doAddProfileImage(bitmap);
				String fileName = Utils.getFileNameFromPathString(profilePicturePath);
				File file = new File(userAvatarsDir, fileName);
				// The directory is cleared before the copy, so only the newest avatar is cached
				// for this login.
				Utils.createOrClearDirectory(userAvatarsDir);
				Utils.copyBitmapToFile(bitmap, file);
				//clear files from Pictures directory in external storage
				Utils.eraseDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			} catch (NetworkException | ErrorApiException | UnauthorizedException e) {
				exception = e;
				Log.e(tag, "" + e);
				return null;
			}
			return profilePicturePath;
		}

		@Override
		protected void onPostExecute(String profilePicturePath) {
			super.onPostExecute(profilePicturePath);
			// The flag is reset before any result check, so downloads are allowed again even when
			// the upload failed.
			isAvatarUpdateNeeded = true;
			if (exception != null) {
				if (exception instanceof NetworkException) {
					showError(getResources().getString(R.string.exception_Problems_updating_profile_image),
							getResources().getString(R.string.exception_Application_could_not_update_profile_image));
				}
				if (exception instanceof UnauthorizedException) {
					needLogin();
				}
				if (exception instanceof ErrorApiException) {
					showError(getResources().getString(R.string.exception_Problems_updating_profile_image),
							getResources().getString(R.string.exception_Application_could_not_update_profile_image));
				}
				return;
			}
			// The account keeps the new server path, so the next updateUI builds a URL for it and
			// finds the file just cached instead of downloading it.
			if (profilePicturePath != null) {
				try {
					//Update account information
					Account account = getDbAdapter().getAccount(getApplicationContext());
					account.setProfilePicture(profilePicturePath);
					getDbAdapter().save(account, getApplicationContext());
				} catch (ErrorApiException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns a subfolder of the private "avatars" directory named after the preference stored
	 * under FIRSTSTART_BUTTON, or "unmatched" when that preference is missing. Nothing is created
	 * here.
	 */
	private File getUserAvatarsDir() {
		File filesDir = getDir("avatars", Context.MODE_PRIVATE);
		SharedPreferences settings = getSharedPreferences("preferencies", Context.MODE_PRIVATE);
		String login = settings.getString("FIRSTSTART_BUTTON", "unmatched");
		File avatarsDir = new File(filesDir, login);
		return avatarsDir;
	}


	/**
	 * Loads an avatar from the local cache first, falls back to the URL, and caches any bitmap it
	 * downloads.
	 */
	private class DownloadProfileImageTask extends AsyncTask<String, Void, Bitmap> {

		private String imagePath;
		private File usersAvatarsDir;

		public DownloadProfileImageTask(String imagePath, File usersAvatarsDir) {
			this.imagePath = imagePath;
			this.usersAvatarsDir = usersAvatarsDir;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap avatar = null;
			String fileName = Utils.getFileNameFromPathString(imagePath);
			File file = new File(usersAvatarsDir, fileName);
			// A cached file that fails to decode falls through to a fresh download.
			if(file.exists()){
				avatar = BitmapFactory.decodeFile(file.getPath());
				if(avatar != null){
					return avatar;
				}
			}
			String url = params[0];
			Bitmap mIcon = null;
			try {
				InputStream in = new URL(url).openStream();
				mIcon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			// Only a decoded download is cached, after the directory is cleared, so a failed
			// download leaves any cached copy in place.
			if(mIcon != null) {
				Utils.createOrClearDirectory(usersAvatarsDir);
				Utils.copyBitmapToFile(mIcon, file);
			}
			return mIcon;
		}


		@Override
		protected void onPostExecute(Bitmap result) {
			// While an upload is in progress the result is dropped, so the server's old picture
			// does not replace the one just chosen.
			if (!isAvatarUpdateNeeded) {
				return;
			}
			if(result != null) {
				profileImage.setImageBitmap(result);
			} else {
				profileImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_picture));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the camera target URI so that onCreate can restore it after recreation and the
		// camera result can find its file.
		outState.putParcelable("PROFILE_IMAGE_CAMERA_FILE_URI_KEY", profileImageCameraFileUri);
		super.onSaveInstanceState(outState);
	}
}
