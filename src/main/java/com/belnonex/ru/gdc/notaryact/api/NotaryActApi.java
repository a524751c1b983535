/*
 * Client for the notary-act backend. Each public do* call builds a JSON body or a multipart entity
 * and posts it through the downloadString overloads to one endpoint, baseUrl, naming the server
 * operation in a "method" parameter. It then parses the JSON reply and turns the "status" member
 * into UnauthorizedException or ErrorApiException, while transport and parse failures become
 * NetworkException. The session field is state shared by every call: doLogin, doOfflineLogin or
 * setSession fill it, and most calls quietly return null or an empty result while it is null. The
 * sync methods copy server lists into the local database through DbAdapter, and the generate*
 * helpers turn a filled Entry into the payload that doAddRow sends.
 */
package com.belnonex.ru.gdc.notaryact.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.fields.FieldTypes;
import com.belnonex.ru.gdc.notaryact.model.Account;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.DraftImageSql;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.model.Rate;
import com.belnonex.ru.gdc.notaryact.model.RatePair;
import com.belnonex.ru.gdc.notaryact.model.Session;
import com.belnonex.ru.gdc.notaryact.model.State;
import com.belnonex.ru.gdc.notaryact.model.UserOption;
import com.belnonex.ru.gdc.notaryact.model.Zip;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;
import com.belnonex.ru.gdc.notaryact.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance keeps its own session, so later calls only work on the instance that logged in or
 * was given a session through setSession.
 */
public class NotaryActApi {

	/**
	 * Log tag used only by the debug log in parseField; other log lines use "DEBUG".
	 */
	private String tag = "notaryAct";

	/**
	 * Compared with the "status" member of replies. These are instance fields, not static
	 * constants.
	 */
	public final String STATUS_OK = "OK";
	public final String STATUS_INDIVIDUAL = "INDIVIDUAL";
	public final String STATUS_FAILED = "FAILED";
	public final String STATUS_SESSIONFAILED = "SESSIONFAILED";

	/**
	 * Every request goes to this single address. A "notaryact.server" system property replaces the
	 * default server root, and "ws/index.php" is always appended.
	 */
	private String baseUrl = System.getProperty("notaryact.server", "https://admin.backend.example/") + "ws/index.php";

	/**
	 * Built from the same system property as baseUrl but with a different default root. It ends
	 * with an empty sessionID query parameter, so a usable address needs the session id appended.
	 */
	public String carUrl = System.getProperty("notaryact.server", "https://login.backend.example/") + "android/cardupdate?sessionID=";

	/**
	 * Null means no login. Most calls check it first and return without any network traffic, while
	 * doGetEula and doAcceptEula throw UnauthorizedException instead.
	 */
	private Session session = null;

	/**
	 * Read for the "login" value that tags crash reports. doFirstStartDownload also clears the
	 * force-update flag in it.
	 */
	private SharedPreferences sharedPreferences;


	/**
	 * Opens the same private "preferencies" store that doFirstStartDownload reads, so the
	 * force-update flag and the login value come from one file.
	 */
	public NotaryActApi(Context context){
		sharedPreferences = context.getSharedPreferences("preferencies", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the already serialized entry text from generateResultJSON and posts it as AddRow.
	 * Without a session it returns silently. With one, a reply that is empty or has no status
	 * counts as success, and any present status goes through checkStatus.
	 */
	public void doAddRow(String entryJson) throws UnauthorizedException, NetworkException, ErrorApiException{
		try {
			if(session == null) return;

			// the placeholder is replaced by the real session id only in the request body
			String body = entryJson.replaceAll("sessionguidsessionguidsessionguid", session.getData());

			// The String overload is used because the entry is already JSON text. The swapped body
			// is sent as-is and is not parsed again.
			String result = downloadString("AddRow", body);
			// Only a non-empty reply with a non-null "status" can raise an API error. Anything
			// else leaves the method normally.
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
				}
			}
		}catch (JSONException | IOException e) {
			// JSON and IO failures are reported with the stored login (or "unmatched" when none is
			// stored) and the full entry text. They are then rethrown as a NetworkException that
			// carries no cause.
			Crashlytics.setUserEmail(sharedPreferences.getString("login", "unmatched"));
			Crashlytics.setString("method", "doAddRow");
			Crashlytics.setString("description", "");
			// The whole entry JSON goes into the crash log, so its size grows with the entry.
			Crashlytics.log("entry_json: " + entryJson);
			Crashlytics.logException(e);
			throw new NetworkException();
		}
	}

	/**
	 * Only "OK" passes. "SESSIONFAILED" becomes UnauthorizedException, and every other value,
	 * including "FAILED", "INDIVIDUAL" or null, becomes ErrorApiException. Callers that accept
	 * "INDIVIDUAL" must test for it before calling here.
	 */
	protected void checkStatus(String status) throws UnauthorizedException, ErrorApiException {
		if(STATUS_SESSIONFAILED.equals(status)){
			throw new UnauthorizedException();
		}else
		if(STATUS_OK.equals(status)){
			//ok
		}else{
			throw new ErrorApiException();
		}
	}

	/**
	 * Syncs departments, user options, categories and fields into the local database. Server
	 * departments are matched to local rows by server department id and saved. A department that
	 * is new, has a different last-modified value, or is covered by the force flag has its
	 * category and field tree refreshed. Local departments the server no longer lists are then
	 * removed and the flag is cleared. An exception stops the run part way; departments already
	 * processed keep what was saved.
	 */
	public void doFirstStartDownload(Context context, DbAdapter dbAdapter) throws UnauthorizedException, NetworkException, ErrorApiException{
		// Without a session nothing is read or written, and the force flag stays set.
		if(session == null) return;
		/**
		 * Departments
		 */
		List<Department> apiDepartments = doGetNotaryEnterprise();
		// Used as a worklist: each matched row is removed, so the rows left after the loop are the
		// local departments the server no longer returns.
		List<Department> sqlDepartments = dbAdapter.getAllDepartments();
		for (Department apiDepartment : apiDepartments) {
			// Starts as true so that a department not yet stored locally is treated as changed and
			// gets its categories and fields downloaded.
			boolean departmentLastModifiedChanged = true;
			for (int i = 0; i < sqlDepartments.size(); i++) {
				if(sqlDepartments.get(i).getDepartmentId() == apiDepartment.getDepartmentId()){
					Department sqlDeparment = sqlDepartments.get(i);
					apiDepartment.setId(sqlDeparment.getId());
					// "Changed" means the server and local last-modified strings differ. Equal
					// strings skip the category refresh unless the force flag is set.
					departmentLastModifiedChanged = !apiDepartment.getLastModified().equals(sqlDeparment.getLastModified());
					// Removing inside the loop is fine because the break leaves it at once.
					sqlDepartments.remove(i); // remove proccess entity
					break;
				}
			}
			// A changed department is stored without its new last-modified value until its downloads
			// below succeed, so a download that fails is tried again on the next sync.
			String lastModified = apiDepartment.getLastModified();
			if(departmentLastModifiedChanged) apiDepartment.setLastModified(null);
			// save returns the row id. It is only adopted for a department that had no local match
			// (id 0); matched ones keep the id copied from the local row.
			long idDep = dbAdapter.save(apiDepartment);
			if(apiDepartment.getId() == 0){
				apiDepartment.setId(idDep);
			}

			// This local variable hides the field but opens the same store name, so it reads the
			// same flag the field later clears.
			SharedPreferences sharedPreferences = context.getSharedPreferences("preferencies", Context.MODE_PRIVATE);
			// The flag is read for each department and cleared only after the loop, so while it is
			// set every department goes through the full category refresh.
			boolean forceCategoryUpdate = sharedPreferences.getBoolean("PREF_FORCE_CATEGORIES_UPDATE", false);
			/**
			 * Categories && Filds
			 */
			if (departmentLastModifiedChanged || forceCategoryUpdate) {

				// User options are not tied to a department. They are wiped and reloaded in full
				// each time any department qualifies, so three changed departments reload them
				// three times.
				List<UserOption> apiUserOptions = doGetUserOptions();
				dbAdapter.removeUserOptionsAll();
				for (UserOption userOption : apiUserOptions) {
					dbAdapter.save(userOption);
				}

				// Left empty here and filled by doGetFields as a side effect, with one Category
				// per distinct server category id built from the first field that names it.
				HashMap<Integer, Category> hashCategories = new HashMap<Integer, Category>(); // keep here apiCategories without DAO id
				List<Field> apiFields = doGetFields(apiDepartment.getDepartmentId(), hashCategories);
				// Local categories are looked up by the local department row id, not the server
				// department id.
				List<Category> sqlCategories = dbAdapter.getCategoriesByDepartmentId(apiDepartment.getId());
				for (Integer categoryId : hashCategories.keySet()) { // go through api categories
					Category apiCategory = hashCategories.get(categoryId);
					// Replaces the server department id that doGetFields stored with the local row
					// id, so saved categories point at the local department row.
					apiCategory.setDepartmentId(apiDepartment.getId()); // here we set our internal department id
					for (int i = 0; i < sqlCategories.size(); i++) { // go trough records in base
						// Matching uses the server category id, and matched rows are removed so
						// that the leftovers can be deleted afterwards.
						if(sqlCategories.get(i).getCategoryId().equals(apiCategory.getCategoryId())){
							apiCategory.setId(sqlCategories.get(i).getId()); // here we set it in nice way our internal category id
							sqlCategories.remove(i);
							break;
						}
					}

					// Same id rule as for departments: the returned row id is taken only when no
					// local row matched.
					long idCat = dbAdapter.save(apiCategory);
					if(apiCategory.getId() == 0){
						apiCategory.setId(idCat);
					}
					long idFld = 0;
					// Existing fields are loaded by the local category id that the save above made
					// sure of.
					List<Field> sqlFields = dbAdapter.getFieldsByCategoryId(apiCategory.getId());
					for (Field apiField : apiFields) {
						// apiField.getCategoryId() still holds the server category id until the
						// next line replaces it with the local id, and id 0 means the field is not
						// yet saved. For example, a field with category_id 5 under a category with
						// server id 5 and local id 12 gets categoryId 12 and a nonzero id, so no
						// later category can claim it.
						if(apiField.getId() == 0 && apiField.getCategoryId() == apiCategory.getCategoryId()){
							apiField.setCategoryId(apiCategory.getId()); // here we set it in nice way our internal category id
							for (int i = 0; i < sqlFields.size(); i++) {
								// Fields are matched by server field id. A matched local row lends
								// its id, so save updates that row instead of inserting a new one.
								if(sqlFields.get(i).getFieldId().equals(apiField.getFieldId())){
									apiField.setId(sqlFields.get(i).getId()); // here we set our internal field id
									sqlFields.remove(i);
									break;
								}
							}
							idFld = dbAdapter.save(apiField);
							if(apiField.getId() == 0){
								apiField.setId(idFld);
							}
						}
					}
					//Fields delete
					for (Field field : sqlFields) {
						// Local fields of this category that the server did not return are
						// deleted.
						dbAdapter.remove(field);
					}
				}
				//Categories delete
				for (Category sqlCategory : sqlCategories) {
					// Local categories of this department that the server no longer sends are
					// deleted once every server category has been processed.
					dbAdapter.remove(sqlCategory);
				}
				// The real last-modified value is written back only after every download for this
				// department succeeded. An exception earlier leaves null stored, so the next sync
				// sees a mismatch and tries again.
				apiDepartment.setLastModified(lastModified);
				dbAdapter.save(apiDepartment);
			}
		}
		//Department delete
		for (Department department : sqlDepartments) {
			// Local departments missing from the server list are deleted. An "INDIVIDUAL" reply
			// gives an empty list, so every stored department is removed.
			dbAdapter.remove(department);
		}
		// The force flag is cleared only once every department was refreshed.
		sharedPreferences.edit().putBoolean("PREF_FORCE_CATEGORIES_UPDATE" , false ).commit();
	}

	/**
	 * Syncs states by state code. Codes the server returns but the database lacks are inserted,
	 * stored codes the server no longer returns are removed, and matched states keep their stored
	 * row as it is.
	 */
	public void doStatesDownload(DbAdapter dbAdapter) throws NetworkException, ErrorApiException{
		if(session == null) return;
		Map<String, String> hash = doGetStates();
		// Sized to the map so the copy into State objects does not resize the list.
		List<State> apiStates = new ArrayList<State>(hash.size());

		for (Map.Entry<String, String> entry : hash.entrySet()) {
			State state = new State(entry.getKey(), entry.getValue());
			apiStates.add(state);
		}

		List<State> sqlStates = dbAdapter.getAllStates();
		for (State apiState : apiStates) {
			for (int i = 0; i < sqlStates.size(); i++) {
				// Matched local rows are removed so the leftovers are exactly the codes the server
				// dropped.
				if(apiState.getStateCode().equals(sqlStates.get(i).getStateCode())){
					apiState.setId(sqlStates.get(i).getId());
					sqlStates.remove(i); // remove proccess entity
					break;
				}
			}
			// Only unmatched states are saved. A matched state keeps its stored name even when the
			// server sends a different one.
			if(apiState.getId() == 0) dbAdapter.save(apiState);
		}
		// Whatever the server did not return is deleted here.
		for (State state : sqlStates) {
			dbAdapter.remove(state);
		}
	}

	/**
	 * Posts Email and Password as Login. An "OK" reply creates the session from "data", saves the
	 * id for doOfflineLogin and copies the optional ustatus, eula and recognize flags. "FAILED"
	 * throws UnauthorizedException with the server's message, another status throws
	 * NetworkException, and an empty reply throws NetworkException. A reply without a status
	 * returns null.
	 */
	public Session doLogin(Context context, String email, String pass) throws UnauthorizedException, NetworkException{
		try {
			// Cleared first, so a failed or thrown login leaves the client with no session.
			session = null;

			JSONObject data = new JSONObject();
			data.put("Email", email);
			data.put("Password", pass);

			String result = downloadString("Login", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					if(STATUS_OK.equals(status)){

						Log.i("DEBUG", "login status: "+status);

						// On success the "data" member is the session id string that later calls
						// send as "sessionID".
						String sessionID = jsonObject.getString("data");
						session = new Session();
						session.setData(sessionID);
						// Saved so that doOfflineLogin can rebuild a session without the network.
						Utils.saveSessionId(context, sessionID);

						if (!jsonObject.isNull("ustatus")) {
							session.setUstatus(jsonObject.getInt("ustatus"));
						}
						if (!jsonObject.isNull("eula")) {
							// A eula value that is not an integer is ignored, and the session
							// keeps whatever Session holds by default.
							try {
								session.setEula(jsonObject.getInt("eula"));
							} catch (JSONException ignored) {
							}
						}
						if (!jsonObject.isNull("recognize")) {
							session.setRecognize(jsonObject.getInt("recognize"));
						}

						return session;
					}else if(STATUS_FAILED.equals(status)){
						// Stays empty when the server gives no message, so the exception still
						// carries a non-null string.
						String message = "";
						if(!jsonObject.isNull("data")){
							message = jsonObject.getString("data");
						}
						throw new UnauthorizedException(message);
					}else if(STATUS_OK.equals(status)||STATUS_FAILED.equals(status)){
						return null;
					}else{
						throw new NetworkException();
					}
				}
			}else{
				throw new NetworkException();
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (JSONException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetworkException(e);
		} catch (UnauthorizedException e) {
			// Passed on unchanged, so a rejected login reaches the caller as UnauthorizedException
			// rather than being wrapped as a network failure.
			throw e;
		}
		// Reached only when the reply has no "status" member.
		return null;
	}

	/**
	 * Rebuilds a session from the saved id without any request. The flags are fixed (ustatus 0,
	 * eula 1, recognize 0), and because the session is non-null, later calls will send requests
	 * with that id.
	 */
	public Session doOfflineLogin(Context context){
		String sessionId = Utils.getSavedSessionId(context);
		session = new Session();
		session.setData(sessionId);
		session.setUstatus(0);
		session.setEula(1);
		session.setRecognize(0);
		return session;
	}

	/**
	 * Sends Logout with the session id and clears the session only on an "OK" reply. On any other
	 * reply the session stays in place and later calls keep using it.
	 */
	public void doLogout() throws NetworkException{
		JSONObject data = new JSONObject();
		try{
			if(session == null) return;
			data.put("sessionID", session.getData());
			// Passes the serialized text explicitly; the JSONObject overload would produce the
			// same body.
			String result = downloadString("Logout", data.toString());
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					if(STATUS_OK.equals(status)){
						session = null;
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

	}

	/* API*/

	public void doCreateAccount(Account account, String email, String password) throws NetworkException, ErrorApiException{
		// Sends the account fields with the session id and a fixed eula value of "1", and returns
		// silently without a session. "FAILED" with an "errors" array throws ErrorApiException
		// carrying those strings. Every other non-OK case throws a bare ErrorApiException, while
		// an empty reply or one with no status returns as success.
		JSONObject data = new JSONObject();
		try{
			if(session == null) return;
			data.put("sessionID", session.getData());
			data.put("first_name", account.getFirstName());
			data.put("last_name", account.getLastName());
			data.put("phone", account.getPhone());
			data.put("Email", email);
			data.put("Password", password);
			data.put("state", account.getState());
			data.put("eula", "1");

			String result = downloadString("CreateAccount", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					if(STATUS_OK.equals(status)){
						return;
					}else if(STATUS_FAILED.equals(status)){
						if(!jsonObject.isNull("errors")){
							JSONArray errors = jsonObject.getJSONArray("errors");
							List<String> errorsList = new ArrayList<String>();
							for (int i = 0; i < errors.length(); i++) {
								// Each array element is read as a string, so non-string error
								// entries are converted by getString or throw JSONException, which
								// becomes NetworkException.
								errorsList.add(errors.getString(i));
							}
							throw new ErrorApiException(errorsList);
						}
					}
					throw new ErrorApiException();
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * Same status handling as doCreateAccount, with one more case: "FAILED" with a single "error"
	 * string instead of an "errors" array gives an ErrorApiException holding that one message. For
	 * example {"status":"FAILED","error":"x"} yields the list ["x"].
	 */
	public void doResetPassword(String email, String phone, String lastName) throws NetworkException, ErrorApiException{
		JSONObject data = new JSONObject();
		try{
			if(session == null) return;
			data.put("sessionID", session.getData());
			data.put("email", email);
			data.put("phone", phone);
			data.put("last_name", lastName);

			String result = downloadString("ResetPassword", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					if(STATUS_OK.equals(status)){
						return;
					}else if(STATUS_FAILED.equals(status)){
						if(!jsonObject.isNull("errors")){
							JSONArray errors = jsonObject.getJSONArray("errors");
							List<String> errorsList = new ArrayList<String>();
							for (int i = 0; i < errors.length(); i++) {
								errorsList.add(errors.getString(i));
							}
							throw new ErrorApiException(errorsList);
						}else
						if(!jsonObject.isNull("error")){
							String error = jsonObject.getString("error");
							List<String> errorsList = new ArrayList<String>();
								errorsList.add(error);
							throw new ErrorApiException(errorsList);
						}
					}
					throw new ErrorApiException();
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * Sends the editable account fields, including the profile image name, with the same error
	 * handling as doCreateAccount. An empty reply or one with no status returns as success.
	 */
	public void doUpdateAccount(Account account) throws NetworkException, ErrorApiException{
		JSONObject data = new JSONObject();
		try{
			if(session == null) return;
			data.put("sessionID", session.getData());
			data.put("first_name", account.getFirstName());
			data.put("middle_initial", account.getMiddleInitial());
			data.put("last_name", account.getLastName());
			data.put("zip", account.getZip());
			data.put("state", account.getState());
			data.put("city", account.getCity());
			data.put("Address", account.getAddress());
			data.put("address2", account.getAddress2());
			data.put("phone", account.getPhone());
			data.put("profile_image", account.getProfilePicture());

			String result = downloadString("UpdateAccount", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					if(STATUS_OK.equals(status)){
						return;
					}else if(STATUS_FAILED.equals(status)){
						if(!jsonObject.isNull("errors")){
							JSONArray errors = jsonObject.getJSONArray("errors");
							List<String> errorsList = new ArrayList<String>();
							for (int i = 0; i < errors.length(); i++) {
								errorsList.add(errors.getString(i));
							}
							throw new ErrorApiException(errorsList);
						}
					}
					throw new ErrorApiException();
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * Returns the account from GetAccount, or null without a session, on an empty reply, or when
	 * the reply has no status. checkStatus throws for anything but "OK", so a returned account
	 * always comes from an "OK" reply. Every listed key must be present, otherwise getString
	 * throws and the call ends in NetworkException.
	 */
	public Account doGetAccount() throws NetworkException, ErrorApiException, UnauthorizedException{
		JSONObject data = new JSONObject();
		Account account = null;
		try{
			if(session == null) return null;
			data.put("sessionID", session.getData());
			String result = downloadString("GetAccount", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)){
						account = new Account();
						account.setLastName(jsonObject.getString("last_name"));
						account.setFirstName(jsonObject.getString("first_name"));
						account.setZip(jsonObject.getString("zip"));
						account.setState(jsonObject.getString("state"));
						account.setCity(jsonObject.getString("city"));
						account.setAddress(jsonObject.getString("Address"));
						account.setAddress2(jsonObject.getString("address2"));
						account.setPhone(jsonObject.getString("phone"));
						account.setUseOcr(jsonObject.getString("use_ocr"));
						account.setProfilePicture(jsonObject.getString("profile_image"));
						account.setCcFirstName(jsonObject.getString("cc_first_name"));
						account.setCcLastName(jsonObject.getString("cc_last_name"));
						account.setBillingAddress(jsonObject.getString("billing_address"));
						account.setBillingCity(jsonObject.getString("billing_city"));
						account.setContactPhone(jsonObject.getString("contact_phone"));
						account.setCardNumber(jsonObject.getString("card_number"));
						account.setCardExpire(jsonObject.getString("card_expire"));
						account.setBillingZip(jsonObject.getString("billing_zip"));
						account.setBillingState(jsonObject.getString("billing_state"));
						account.setBillingType(jsonObject.getString("billing_type"));
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		return account;
	}

	/**
	 * The reply is an object keyed by server category id. Each key must parse as an int and each
	 * value must carry sort_order and is_multiply, while deleted is optional. No status is
	 * checked, so an error reply such as {"status":"FAILED"} fails at getJSONObject and surfaces
	 * as NetworkException.
	 */
	public List<Category> doGetCategories(int departmentId) throws NetworkException, ErrorApiException{
		List<Category> categories = new ArrayList<Category>();
		JSONObject data = new JSONObject();
		try{
			if(session == null) return categories;
			data.put("sessionID", session.getData());
			data.put("department_id", departmentId);
			String result = downloadString("GetCategories", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				// names() gives null for an empty object, so an empty reply object yields an empty
				// list.
				JSONArray jsonNames = jsonObject.names();
				if(jsonNames != null && jsonNames.length() > 0){
					for (int i = 0; i < jsonNames.length(); i++) {
						String categoryId = jsonNames.getString(i);
						JSONObject json = jsonObject.getJSONObject(categoryId);
						Category category = new Category();
						category.setCategoryId(Integer.parseInt(categoryId));
						category.setSortOrder(json.getInt("sort_order"));
						category.setIsMultiply(json.getInt("is_multiply"));
						if(!json.isNull("deleted")){
							category.setDeleted(json.getInt("deleted"));
						}
						categories.add(category);
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return categories;
	}

	/**
	 * Same shape as doGetCategories but across all departments. Name and code are required, and
	 * the deleted flag is not read.
	 */
	public List<Category> doGetAllCategories() throws NetworkException, ErrorApiException{
		List<Category> categories = new ArrayList<Category>();
		JSONObject data = new JSONObject();
		try{
			if(session == null) return categories;
			data.put("sessionID", session.getData());
			String result = downloadString("GetAllCategories", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				JSONArray jsonNames = jsonObject.names();
				if(jsonNames != null && jsonNames.length() > 0){
					for (int i = 0; i < jsonNames.length(); i++) {
						String categoryId = jsonNames.getString(i);
						JSONObject json = jsonObject.getJSONObject(categoryId);
						Category category = new Category();
						category.setCategoryId(Integer.parseInt(categoryId));
						category.setSortOrder(json.getInt("sort_order"));
						category.setName(json.getString("name"));
						category.setCode(json.getString("code"));
						category.setIsMultiply(json.getInt("is_multiply"));

						categories.add(category);
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return categories;
	}

/**
 * The reply keys only locate each option; the ids come from option_id and field_id inside the
 * value. Any nonzero enable counts as true, for example 2 becomes true and 0 becomes false.
 */
public List<UserOption> doGetUserOptions() throws NetworkException{
		List<UserOption> userOptions = new ArrayList<UserOption>();
		JSONObject data = new JSONObject();
		try{
			if(session == null) return userOptions;
			data.put("sessionID", session.getData());
			String result = downloadString("GetUserOptions", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				JSONArray jsonNames = jsonObject.names();
				if(jsonNames != null && jsonNames.length() > 0){
					for (int i = 0; i < jsonNames.length(); i++) {
						String fieldId = jsonNames.getString(i);
						JSONObject json = jsonObject.getJSONObject(fieldId);
						UserOption userOption = new UserOption();
						userOption.setOptionId(json.getLong("option_id"));
						userOption.setFieldId(json.getLong("field_id"));
						userOption.setEnable(json.getInt("enable") != 0 ? true : false);
						userOption.setValue(json.getString("value"));

						userOptions.add(userOption);
					}
				}
			}
		} catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return userOptions;
	}

	/**
	 * Each reply entry is both a field and a carrier of its category's attributes. Every entry
	 * becomes a Field, and the first entry seen for a category id also builds that Category into
	 * hashCategories; later entries for the same category never update it. The category gets the
	 * server department id here, which doFirstStartDownload then overwrites.
	 */
	public List<Field> doGetFields(int departmentId, HashMap<Integer, Category> hashCategories) throws NetworkException, ErrorApiException{
		List<Field> fields = new ArrayList<Field>();
		JSONObject data = new JSONObject();
		try{
			if(session == null) return fields;
			data.put("sessionID", session.getData());
			data.put("department_id", departmentId);
			String result = downloadString("GetFieldsEx", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				JSONArray jsonNames = jsonObject.names();
				if(jsonNames != null && jsonNames.length() > 0){
					for (int i = 0; i < jsonNames.length(); i++) {
						String fieldId = jsonNames.getString(i);
						JSONObject json = jsonObject.getJSONObject(fieldId);
						Field field = parseField(json);
						fields.add(field);

						// Категория
						int id = json.getInt("category_id");
						// Only the first field of a category creates it, so category attributes on
						// later fields of that category are ignored.
						if(hashCategories.get(id) == null){
							Category category = new Category();
							category.setDepartmentId(departmentId);
							category.setIsRequred(json.getInt("category_is_required"));
							category.setCategoryId(id);
							category.setName(json.getString("category_id_name"));
							// Read as a string so numeric and string values both work. "1" gives
							// 1, a non-numeric value gives 0, and an empty string leaves the
							// Category default untouched.
							if(json.has("is_multiply")){
								String isMultiply =  json.getString("is_multiply");
								if(isMultiply != null && isMultiply.length() > 0){
									try{
										category.setIsMultiply(Integer.parseInt(isMultiply));
									}catch(NumberFormatException e){
										category.setIsMultiply(0);
									}
								}
							}
							// Only set when the key exists. A present but non-numeric value throws
							// JSONException and ends the whole call.
							if(json.has("optional")){
								category.setOptional(json.getInt("optional"));
							}
							category.setCode(json.getString("category_code"));
							category.setSortOrder(json.getInt("category_sort_order"));
							hashCategories.put(id, category);
						}
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return fields;
	}

	/**
	 * Parses every field from GetAllFields without building categories; entries missing a required
	 * key make the whole call fail with NetworkException.
	 */
	public List<Field> doGetAllFields() throws NetworkException, ErrorApiException{
		List<Field> fields = new ArrayList<Field>();
		JSONObject data = new JSONObject();
		try{
			if(session == null) return fields;
			data.put("sessionID", session.getData());
			String result = downloadString("GetAllFields", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				JSONArray jsonNames = jsonObject.names();
				if(jsonNames != null && jsonNames.length() > 0){
					for (int i = 0; i < jsonNames.length(); i++) {
						String fieldId = jsonNames.getString(i);
						JSONObject json = jsonObject.getJSONObject(fieldId);
						Field field = parseField(json);
						fields.add(field);
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return fields;
	}

	/**
	 * Keys read with get* are required and throw JSONException when absent. is_required, deleted
	 * and ocr_code are only set when present and not null, so otherwise the Field defaults stay.
	 * Every parsed entry is logged in full at debug level.
	 */
	private Field parseField(JSONObject json) throws JSONException{
		Field field = new Field();
		field.setFieldId(json.getInt("field_id"));
		field.setCategoryId(json.getInt("category_id"));
		field.setFieldName(json.getString("name"));
		field.setCode(json.getString("code"));
		field.setType(json.getInt("type"));
		field.setOptions(json.getString("options"));
		field.setMaxLen(json.getString("max_len"));
		field.setSortOrder(json.getInt("sort_order"));
		field.setCategoryIdName(json.getString("category_id_name"));
		if(!json.isNull("is_required")){
			field.setIsRequired(json.getInt("is_required"));
		}
		if(!json.isNull("deleted")){
			field.setDeleted(json.getInt("deleted"));
		}
		Log.d(tag, "==> parseField JSON"+json);
		if(!json.isNull("ocr_code")){
			field.setOcrCode(json.getString("ocr_code"));
		}
		return field;
	}

	/**
	 * No status is checked. monthly and annual are each parsed only when present, so a non-empty
	 * reply with neither still returns a RatePair with both unset. Null comes back without a
	 * session or on an empty reply.
	 */
	public RatePair doGetRates() throws NetworkException, ErrorApiException{
		JSONObject data = new JSONObject();
		try{
			if(session == null) return null;
			data.put("sessionID", session.getData());
			String result = downloadString("GetRates", data);
			if(result != null && result.length() > 0){
				RatePair ratePair = new RatePair();
				JSONObject json = new JSONObject(new JSONTokener(result));
				if(!json.isNull("monthly")){
					ratePair.setMonthly(parsePair(json.getJSONObject("monthly")));
				}
				if(!json.isNull("annual")){
					ratePair.setAnnual(parsePair(json.getJSONObject("annual")));
				}
				return ratePair;
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return null;
	}


	/**
	 * An "INDIVIDUAL" reply returns an empty list, and "OK" requires a non-empty "data" object and
	 * a "lastModified" object, else NetworkException. Any other status goes through checkStatus.
	 * An empty reply or one with no status also ends in NetworkException, and only a missing
	 * session returns null.
	 */
	public List<Department> doGetNotaryEnterprise() throws NetworkException, ErrorApiException, UnauthorizedException{
		JSONObject data = new JSONObject();
		try{
			if(session == null) return null;
			data.put("sessionID", session.getData());
			String result = downloadString("GetNotaryEnterprise", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					// "INDIVIDUAL" is kept away from checkStatus because it would be turned into
					// ErrorApiException there.
					if(!STATUS_INDIVIDUAL.equals(status)) checkStatus(status);
					if(STATUS_OK.equals(status)){
						if(!jsonObject.isNull("data")){
							List<Department> departmens = new ArrayList<Department>();
							HashMap<String,String> hashMap = new HashMap<String,String>();
							// getJSONObject throws when lastModified is absent, so an "OK" reply
							// without it fails with NetworkException even when data is present.
							JSONObject json = jsonObject.getJSONObject("lastModified");
							if(json!= null && json.length()>0){
								for (int i = 0; i < json.length(); i++) {
									String key = json.names().getString(i);
									hashMap.put( key, json.getString(key));
								}
							}

							json = jsonObject.getJSONObject("data");
							if(json!= null && json.length()>0){
								for (int i = 0; i < json.length(); i++) {
									String key = json.names().getString(i);
									String name = json.getString(key);
									Department department = new Department();
									// Department keys must be numeric strings. They also serve as
									// the lookup keys into the lastModified map.
									department.setDepartmentId(Integer.parseInt(key));
									department.setName(name);
									// check that have last modified
									if(hashMap.get(key) != null){
										department.setLastModified(hashMap.get(key));
									}
									departmens.add(department);
								}
								return departmens;
							}
						}
						// "OK" with a missing or empty data object is treated as a network
						// failure, not as an empty list.
						throw new NetworkException();
					}else
					if(STATUS_INDIVIDUAL.equals(status)){
						List<Department> departmens = new ArrayList<Department>();
						return departmens;
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		throw new NetworkException();
	}

	/**
	 * The reply is a flat object mapping state code to state name, with no status check. An empty
	 * reply or empty object gives an empty map.
	 */
	public HashMap<String, String> doGetStates() throws NetworkException, ErrorApiException{
		JSONObject data = new JSONObject();
		HashMap<String, String> states = new HashMap<String, String>();
		try{
			if(session == null) return states;
			data.put("sessionID", session.getData());
			String result = downloadString("GetStates", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				JSONArray jsonNames = jsonObject.names();
				if(jsonNames != null){
					for (int i = 0; i < jsonNames.length(); i++) {
						String key = jsonNames.getString(i);
						String value = jsonObject.getString(key);
						states.put(key, value);
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return states;
	}

	/**
	 * Returns a Zip holding the requested code plus the state and city from an "OK" reply. Without
	 * a session, on an empty reply, or with no status it returns null, and a non-OK status throws
	 * through checkStatus.
	 */
	public Zip doCheckZip(String zip) throws NetworkException, ErrorApiException, UnauthorizedException{
		JSONObject data = new JSONObject();
		try{
			if(session == null) return null;
			data.put("sessionID", session.getData());
			data.put("zip", zip);

			String result = downloadString("CheckZip", data);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)){
						Zip zipobj = new Zip();
						zipobj.setZip(zip);
						zipobj.setState(jsonObject.getString("state"));
						zipobj.setCity(jsonObject.getString("city"));
						return zipobj;
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return null;
	}

	/**
	 * Key values are read from the "data" member; a non-empty reply without it throws
	 * JSONException and ends in NetworkException. Only the reply length is logged, not the keys.
	 */
	public HashMap<String, String> doGetIDScanKeys () throws NetworkException, ErrorApiException {
		HashMap<String, String> keys = new HashMap<String, String>();
		JSONObject data = new JSONObject();
		try{
			if(session == null) return keys;
			data.put("sessionID", session.getData());

			String result = downloadString("GetIDScanKeys", data);
			Log.i("DEBUG", "doGetIDScanKeys response length: "+(result != null ? result.length() : 0));
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				JSONObject jsonObjectData = jsonObject.getJSONObject("data");
				JSONArray jsonNames = jsonObjectData.names();
				if(jsonNames != null){
					for (int i = 0; i < jsonNames.length(); i++) {
						String key = jsonNames.getString(i);
						String value = jsonObjectData.getString(key);
						keys.put(key, value);
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}

		return keys;
	}
	/**
	 * Encodes the bitmap as PNG, where the quality argument has no effect because PNG is lossless.
	 * It names the file after the local time in yyyyMMdd_HHmmss form and posts it as an
	 * AddProfileImage multipart request. The server's image name is returned when the status is
	 * "OK" and the name is non-empty, otherwise null.
	 */
	public String doAddProfileImage(Bitmap bm) throws NetworkException, ErrorApiException, UnauthorizedException{
		try{
			if(session == null) return null;
			MultipartEntity httpEntity = new MultipartEntity();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] fileContent = baos.toByteArray();

			// Uses the device's default locale and time zone, so two uploads within the same
			// second get the same file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateNTime = sdf.format(new Date());

			ByteArrayBody bab = new ByteArrayBody(fileContent, currentDateNTime+".png");
			httpEntity.addPart("image", bab);

			httpEntity.addPart("method", new StringBody("AddProfileImage"));
			httpEntity.addPart("sessionID", new StringBody(session.getData()));

			// The multipart overload is used directly, so method and sessionID travel as parts,
			// not inside a JSON body.
			String result = downloadString(httpEntity);

			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)){
						if(!jsonObject.isNull("image")){
							String image = jsonObject.getString("image");
							if(image.length() > 0){
								return image;
							}
						}
					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetworkException(e);
		}
		return null;
	}

	/**
	 * Uploads a file from disk as the profile image. The MIME type is image/png when ".png" occurs
	 * anywhere after the first character of the path, in any case, and image/jpeg otherwise. For
	 * example "a.PNG" gives png and "b.jpg" gives jpeg. Failures, including NullPointerException,
	 * are reported with the path and rethrown without a cause.
	 */
	public String doAddProfileImage(String uri) throws NetworkException, ErrorApiException, UnauthorizedException{
		try{
			if(session == null) return null;
			File file = new File(uri);
			MultipartEntity httpEntity = new MultipartEntity();
			if( uri.toLowerCase().indexOf(".png")>0 )
				httpEntity.addPart("image", new FileBody(file, "image/png"));
			else
				httpEntity.addPart("image", new FileBody(file, "image/jpeg"));

			httpEntity.addPart("method", new StringBody("AddProfileImage"));
			httpEntity.addPart("sessionID", new StringBody(session.getData()));

			String result = downloadString(httpEntity);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)){
						if(!jsonObject.isNull("image")){
							String image = jsonObject.getString("image");
							if(image.length() > 0){
								return image;
							}
						}
					}
				}
			}
		}catch (JSONException | IOException | NullPointerException e) {
			Crashlytics.setUserEmail(sharedPreferences.getString("login", "unmatched"));
			Crashlytics.setString("method","doAddProfileImage");
			Crashlytics.setString("description","");
			Crashlytics.setString("image_filename", uri);
			Crashlytics.logException(e);
			throw new NetworkException();
		}
		return null;
	}

	/**
	 * Same upload as the path-based doAddProfileImage but with the AddImage operation. A
	 * FileNotFoundException from building or sending the request is reported and answered with the
	 * name "image_not_found.jpg" instead of an error, so the entry can go ahead without the image.
	 * Other JSON or IO failures become NetworkException.
	 */
	public String doAddImage(String uri, String oldEntryJson) throws NetworkException, ErrorApiException, UnauthorizedException{
		try{
			if(session == null) return null;
			File file = new File(uri);
			MultipartEntity httpEntity = new MultipartEntity();
			if( uri.toLowerCase().indexOf(".png")>0 )
				httpEntity.addPart("image", new FileBody(file, "image/png"));
			else
				httpEntity.addPart("image", new FileBody(file, "image/jpeg"));
			httpEntity.addPart("method", new StringBody("AddImage"));
			httpEntity.addPart("sessionID", new StringBody(session.getData()));

			String result = downloadString(httpEntity);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)){
						if(!jsonObject.isNull("image")){
							String image = jsonObject.getString("image");
							if(image.length() > 0){
								return image;
							}
						}
					}
				}
			}
		}catch (FileNotFoundException e) {
			Crashlytics.setUserEmail(sharedPreferences.getString("login", "unmatched"));
			Crashlytics.setString("method", "doAddImage");
			Crashlytics.setString("description", "File not found, ignoring file and uploading entry without it");
			Crashlytics.setString("image_filename: ", uri);
			Crashlytics.log("entry_json: " + oldEntryJson);
			Crashlytics.logException(e);
			// The fixed name is returned as if the server had given it, so callers cannot tell it
			// from a real upload by type alone.
			return "image_not_found.jpg";
		} catch (JSONException | IOException e) {
			Crashlytics.setUserEmail(sharedPreferences.getString("login", "unmatched"));
			Crashlytics.setString("method", "doAddImage");
			Crashlytics.setString("description", "");
			Crashlytics.setString("image_filename: ", uri);
			Crashlytics.log("entry_json: " + oldEntryJson);
			Crashlytics.logException(e);
			throw new NetworkException();
		}
		return null;
	}

	/**
	 * Posts the file, always labelled image/jpeg, as AddImage with an id_type part. "OK" returns a
	 * map holding the server image name under "image" (null when absent) plus every member of
	 * "data" as a string. A "data" member named "image" replaces the uploaded name. "FAILED", a
	 * missing status, an empty reply or no session all return null.
	 */
	public Map<String, String> doRecognize(String uri, String idType) throws NetworkException, ErrorApiException, UnauthorizedException{
		try{
			if(session == null) return null;
			File file = new File(uri);
			MultipartEntity httpEntity = new MultipartEntity();
			httpEntity.addPart("image", new FileBody(file, "image/jpeg"));
			httpEntity.addPart("method", new StringBody("AddImage"));
			httpEntity.addPart("id_type", new StringBody(idType));
			httpEntity.addPart("sessionID", new StringBody(session.getData()));

			String result = downloadString(httpEntity);
			if(result != null && result.length() > 0){
				JSONObject jsonObject = new JSONObject(new JSONTokener(result));
				if(!jsonObject.isNull("status")){
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)){
						String image = null;
						if(!jsonObject.isNull("image")){
							image = jsonObject.getString("image");
						}
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", image);
						if(!jsonObject.isNull("data")){
							JSONObject json = jsonObject.getJSONObject("data");
							JSONArray jsonNames = json.names();
							if(jsonNames != null){
								for (int i = 0; i < jsonNames.length(); i++) {
									String key = jsonNames.getString(i);
									String value = json.getString(key);
									map.put(key, value);
								}
							}
							return map;

						}
						return map;
					}else if(STATUS_FAILED.equals(status)){

					}
				}
			}
		}catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		return null;
	}

		
	/**
		This method allows to get Eula in HTML format from server.
	 */
	public String doGetEula() throws NetworkException, ErrorApiException, UnauthorizedException{
		// Unlike most calls, a missing session throws UnauthorizedException here. The reply must
		// be "OK" with non-empty "data" to return the HTML; an empty reply, no status or empty
		// data returns "".
		String eulaHTML;
		if(session == null) throw new UnauthorizedException();
		JSONObject data = new JSONObject();
		try {
			data.put("sessionID", session.getData());
			String result = downloadString("GetEula", data);
			if (!StringUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject( new JSONTokener(result));
				if (!jsonObject.isNull("status")) {
					String status = jsonObject.getString("status");
					checkStatus(status);
					if(STATUS_OK.equals(status)) {
						if (!jsonObject.isNull("data")) {
							eulaHTML = jsonObject.getString("data");
							if (!StringUtils.isEmpty(eulaHTML)) {
								return eulaHTML;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
		return "";
	}


	/**
		This method inform server that user accepted Eula.
		Json response should sent 'status' = 'OK'
	 */
	public void doAcceptEula() throws NetworkException, ErrorApiException, UnauthorizedException{
		// A missing session throws UnauthorizedException. Success means no exception was raised,
		// and an empty reply or one without a status also counts as success.
		if(session == null) throw new UnauthorizedException();
		JSONObject data = new JSONObject();
		try {
			data.put("sessionID", session.getData());
			String result = downloadString("AcceptEula", data);
			if (!StringUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject( new JSONTokener(result));
				if (!jsonObject.isNull("status")) {
					String status = jsonObject.getString("status");
					checkStatus(status);
				}
			}
		} catch (JSONException e) {
			throw new NetworkException(e);
		} catch (UnsupportedEncodingException e) {
			throw new NetworkException(e);
		} catch (ClientProtocolException e) {
			throw new NetworkException(e);
		} catch (IOException e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * All six rate keys are required and kept as strings, so numbers such as rate or fee are not
	 * parsed here.
	 */
	private Rate parsePair(JSONObject json) throws JSONException{
		Rate rate = new Rate();
		rate.setRateId(json.getString("rate_id"));
		rate.setRate(json.getString("rate"));
		rate.setStartDate(json.getString("start_date"));
		rate.setFee(json.getString("fee"));
		rate.setIsEnterprise(json.getString("is_enterprise"));
		rate.setType(json.getString("type"));

		return rate;
	}

	private String downloadString(String method, JSONObject bodyData) throws JSONException, UnsupportedEncodingException, IOException, ClientProtocolException{
		// Serializes the JSON body and hands it to the form-encoding overload.
		return downloadString(method, bodyData.toString());
	}

	/**
	 * Every JSON call becomes a UTF-8 form post with exactly two parameters: "method", the server
	 * operation name, and "body", the JSON text.
	 */
	private String downloadString(String method, String body) throws JSONException, UnsupportedEncodingException, IOException, ClientProtocolException{
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("method", method));
		params.add(new BasicNameValuePair("body", body));
		HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		return downloadString(httpEntity);
	}

	private String downloadString(HttpEntity httpEntity) throws JSONException, UnsupportedEncodingException, IOException, ClientProtocolException{
		// A new client is made for each request, and only the connect timeout is set (10000 ms =
		// 10 s), so waiting for the reply uses the client's default.
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpPost httppost = new HttpPost(baseUrl);
		httppost.setEntity(httpEntity);
		HttpResponse response = null;
		response = httpClient.execute(httppost);
		String responseString = null;
		// The whole reply body is read into one string. Without a charset in the reply's content
		// type, EntityUtils decodes it as ISO-8859-1.
		if(response!=null) responseString = EntityUtils.toString(response.getEntity());

		Log.i("DEBUG", "RESPONSE length: "+(responseString != null ? responseString.length() : 0));

		 // All reply headers are logged at info level on each request.
		 Header[] headers = response.getAllHeaders();
		 for (Header header : headers) {
			 Log.i("DEBUG", "header: "+header.getName() + " - "+header.getValue());
		 }

		return responseString;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		// Lets a caller put back a session kept elsewhere. A null argument makes later calls
		// behave as logged out.
		this.session = session;
	}

    /**
     * This method generates result entry JSON based on data from DB
     * @param entry entry from DB
     * @param departmentId departmentId from DB
     * @return The entry in JSON format
     */
    public JSONObject generateResultJSON(Entry entry, long departmentId) throws JSONException {
        // A null entry gives an empty object. Otherwise the result holds three maps ("categories",
        // "fields", "act"), the special-field values copied to the top level, the time-zone
        // offset, the department id, a session placeholder that doAddRow later swaps, a fresh
        // random entry_uid and the device model and OS release. A new UUID is drawn on each call,
        // so building the same entry twice yields two different entry_uid values.
        JSONObject jsonObject = new JSONObject();
        if(entry!=null){

            // В этот массив будут записываться данные для спец полей Constance.SPECIAL_FIELDS
            Map<String, String> fieldSpecial = new HashMap<String, String>();

            //Categories
            JSONObject categoriesJSON = new JSONObject();
            for (Category category : entry.getCategories()) {
                JSONObject categoryJSON = new JSONObject();
                categoryJSON.put("sort_order", category.getSortOrder());
                categoryJSON.put("is_multiply", category.getIsMultiply());
                // Keyed by the category id as a string. A second category with the same id
                // replaces the first.
                categoriesJSON.put(""+category.getCategoryId(), categoryJSON);
            }
            jsonObject.put("categories", categoriesJSON);

            //Fields
            JSONObject fieldsJSON = new JSONObject();
            for (Category category : entry.getCategories()) {
                for (Field field : category.getFields()) {
                    JSONObject fieldJSON = new JSONObject();
                    fieldJSON.put("sort_order", field.getSortOrder());
                    fieldJSON.put("is_required", field.getIsRequired());
                    // Fields are keyed by field id across all categories, so the same field id in
                    // two categories keeps only the last one's values.
                    fieldsJSON.put(""+field.getFieldId(), fieldJSON);
                }
            }
            jsonObject.put("fields", fieldsJSON);

            //Act
            JSONObject actJSON = new JSONObject();
            for (Category category : entry.getCategories()) {
                JSONObject categoryJSON = new JSONObject();
                // A multiply category nests its sub-categories under its code, numbered from 1:
                // two copies give {"1":{...},"2":{...}}. A single category writes its fields flat
                // into "act", so equal field codes in two single categories overwrite each other.
                if(category.isMultiply()){
                    int index = 1;
                    for (Category c : category.getCategories()) {
                        JSONObject cJSON = new JSONObject();
                        generateFieldJSONcode(cJSON, c, fieldSpecial);
                        categoryJSON.put(""+index, cJSON);
                        index++;
                    }
                    actJSON.put(category.getCode(), categoryJSON);
                }else{
                    generateFieldJSONcode(actJSON, category, fieldSpecial);
                }
            }
            jsonObject.put("act", actJSON);

            // Each special code gets whatever value was gathered. With org.json, putting a null
            // value removes the key, so special fields that were never filled do not appear.
            for (String special : Constance.SPECIAL_FIELDS) {
                jsonObject.put(special, fieldSpecial.get(special));
            }

            // The raw offset is in milliseconds and ignores daylight saving. For example 10800000
            // ms / 1000 / 60 gives 180 minutes.
            jsonObject.put("notarial_act_tz", Calendar.getInstance().getTimeZone().getRawOffset()/1000L/60L);
            jsonObject.put("department_id", departmentId);
            // placeholder, replaced by the real session id in doAddRow
            jsonObject.put("sessionID", "sessionguidsessionguidsessionguid");
            jsonObject.put("entry_uid", UUID.randomUUID().toString());

			jsonObject.put("deviceType", Build.MODEL);
			jsonObject.put("deviceVersion", Build.VERSION.RELEASE);
        }

        return jsonObject;
    }

    /**
     * Writes one category's field values into the given object, choosing the encoding by field
     * type. Address and GPS values are parsed from stored JSON, date types are reformatted, and
     * every other type is copied as-is. Only the last, generic branch records special-field values
     * into fieldSpecial.
     */
    public void generateFieldJSONcode(JSONObject jsonObject, Category category, Map<String, String> fieldSpecial) throws JSONException{
        for (Field field : category.getFields()) {
            if(field.getType() == FieldTypes.ADDRESS){ // address
                generateFieldJSONcodeAddress(jsonObject, field);
            }else
            if(field.getType() == FieldTypes.GPS_LOCATION){ // GPS
                // The three key names are built from templates and the field's code, and the same
                // names are looked up in the stored value and written to the output.
                String FIELD_CODE_latitude = StringUtils.generateAddressFieldCode("FIELD_CODE_latitude", field.getCode());
                String FIELD_CODE_longitude = StringUtils.generateAddressFieldCode("FIELD_CODE_longitude", field.getCode());
                String FIELD_CODE_radius = StringUtils.generateAddressFieldCode("FIELD_CODE_radius", field.getCode());
                // A null or empty GPS value writes nothing for this field.
                if(field.getValue() != null &&field.getValue().length()>0){
                    JSONObject valueJSON = new JSONObject(new JSONTokener( field.getValue()));

                    // If the value holds a latitude or a longitude key, all three coordinate keys
                    // are read, so a missing one throws JSONException. Otherwise the value is
                    // treated as an address.
                    if( valueJSON.has( FIELD_CODE_latitude ) || valueJSON.has( FIELD_CODE_longitude ) ){
                        jsonObject.put( FIELD_CODE_latitude ,valueJSON.getString( FIELD_CODE_latitude ));
                        jsonObject.put(FIELD_CODE_longitude, valueJSON.getString(FIELD_CODE_longitude));
                        jsonObject.put(FIELD_CODE_radius, valueJSON.getString(FIELD_CODE_radius));

                    } else {
                        generateFieldJSONcodeAddress(jsonObject, field);
                    }

                }
            }else
                if( field.getType() == FieldTypes.DATETIME ){ // date
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // The stored value must be in the 12-hour date-time format. It is split
                        // into a date under the field code and a 12-hour time under code +
                        // "_time".
                        Date date = Constance.DATETIME_12H_FORMAT.parse(field.getValue());
                        calendar.setTime(date);
                        jsonObject.put(field.getCode(), Constance.DATE_FORMAT.format(calendar.getTime()));
                        jsonObject.put(field.getCode()+"_time", Constance.TIME_12H_FORMAT.format(calendar.getTime()));
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                        // An unparsable or null value writes both keys as empty strings rather
                        // than dropping them.
                        jsonObject.put(field.getCode(), "");
                        jsonObject.put(field.getCode()+"_time", "");
                    }
                }else
                    if( field.getType() == FieldTypes.TIMESTAMP ) { // date and time
                        try {
                            Calendar calendar = Calendar.getInstance();
                            Date date = Constance.DATETIME_12H_FORMAT.parse(field.getValue());
                            calendar.setTime(date);
                            // A timestamp is re-encoded in the 24-hour date-time format under the
                            // field code.
                            jsonObject.put(field.getCode(), Constance.DATETIME_24H_FORMAT.format(calendar.getTime()));
                        } catch (ParseException | NullPointerException e) {
                            e.printStackTrace();
                            // An unparsable or null timestamp falls back to the current time, so
                            // the payload always carries some value.
                            jsonObject.put(field.getCode(), Constance.DATETIME_24H_FORMAT.format(new Date()));
                        }
                    }else{
                        // Other types are copied unchanged. A null value puts nothing under that
                        // code, following org.json's put semantics.
                        jsonObject.put(field.getCode(), field.getValue());
                        if (Constance.SPECIAL_FIELDS.contains(field.getCode())) {
                            fieldSpecial.put(field.getCode(), field.getValue());
                        }
                }
        }
    }

    /**
     * When the stored value is non-empty it must be JSON holding all four address keys. Any
     * missing key throws JSONException, and an empty value writes nothing.
     */
    public void generateFieldJSONcodeAddress(JSONObject jsonObject, Field field) throws JSONException{
        String FIELD_CODE_state = StringUtils.generateAddressFieldCode("FIELD_CODE_state", field.getCode());
        String FIELD_CODE_zip = StringUtils.generateAddressFieldCode("FIELD_CODE_zip", field.getCode());
        String FIELD_CODE_address = StringUtils.generateAddressFieldCode("FIELD_CODE_address", field.getCode());
        String FIELD_CODE_city = StringUtils.generateAddressFieldCode("FIELD_CODE_city", field.getCode());
        if(field.getValue() != null &&field.getValue().length()>0){
            JSONObject valueJSON = new JSONObject(new JSONTokener( field.getValue()));
            jsonObject.put(FIELD_CODE_state, valueJSON.getString(FIELD_CODE_state));
            jsonObject.put(FIELD_CODE_zip, valueJSON.getString(FIELD_CODE_zip));
            jsonObject.put(FIELD_CODE_address, valueJSON.getString(FIELD_CODE_address));
            jsonObject.put(FIELD_CODE_city, valueJSON.getString(FIELD_CODE_city));
        }
    }

    /**
     * Collects the picture and signature fields whose value still starts with "not_uploaded_",
     * tied to the given entry row id. For a multiply category only the fields of its
     * sub-categories are walked, not the category's own fields.
     */
    public List<ImageSql> generateImagesList(Entry entry, long entryId){
        List<ImageSql> imagesList = new ArrayList<ImageSql>();
        for (Category category : entry.getCategories()) {
            if(category.isMultiply()){
                for (Category sub : category.getCategories()) {
                    generateImagesList(sub, entryId, imagesList);
                }
            }else{
                generateImagesList(category, entryId, imagesList);
            }
        }
        return imagesList;
    }


    private void generateImagesList(Category category, long entryId, List<ImageSql> imagesList){

        for (Field field : category.getFields()) {
            // picture (70) or file (60) fields
            if( field.getType() == FieldTypes.PICTURE_FIELD || field.getType() == FieldTypes.SIGNATURE_FIELD ){
                // Only values with the "not_uploaded_" prefix count. "not_uploaded_x.jpg" is
                // picked up, while "x_not_uploaded_" or an empty value is skipped.
                String value =  field.getValue();
                if( value != null && value.length()>0 && value.indexOf("not_uploaded_")==0 ){
                    ImageSql image = new ImageSql();
                    image.setEntrySqlId(entryId);
                    // The stored path is the field value itself, prefix included.
                    image.setPath(field.getValue());
                    imagesList.add(image);
                }
            }

        }

    }

    /**
     * Same walk as generateImagesList, but it produces DraftImageSql rows tied to a draft entry
     * id.
     */
    public List<DraftImageSql> generateDraftImagesList(Entry entry, long entryId){
        List<DraftImageSql> imagesList = new ArrayList<DraftImageSql>();
        for (Category category : entry.getCategories()) {
            if(category.isMultiply()){
                for (Category sub : category.getCategories()) {
                    generateDraftImagesList(sub, entryId, imagesList);
                }
            }else{
                generateDraftImagesList(category, entryId, imagesList);
            }
        }
        return imagesList;
    }

    private void generateDraftImagesList(Category category, long entryId, List<DraftImageSql> imagesList){

        for (Field field : category.getFields()) {
            // picture (70) or file (60) fields
            if( field.getType() == FieldTypes.PICTURE_FIELD || field.getType() == FieldTypes.SIGNATURE_FIELD ){
                String value =  field.getValue();
                // Same prefix rule as for entries: only values starting with "not_uploaded_"
                // become draft image rows.
                if( value != null && value.length()>0 && value.indexOf("not_uploaded_")==0 ){
                    DraftImageSql image = new DraftImageSql();
                    image.setDraftEntrySqlId(entryId);
                    image.setPath(field.getValue());
                    imagesList.add(image);
                }
            }
        }
    }

    /**
     * This method reactivate account.
     * Response returns JSON 'status' field with values 'OK' or 'FAILED'.
     *
     * @param email
     * @throws NetworkException
     * @throws ErrorApiException
     */
    public void doReactivate(Context context, String email) throws UnauthorizedException, NetworkException, ErrorApiException {

        // Works without a session and sends only the email as ReactivateAccount. An empty reply
        // throws NetworkException and a reply without a status returns normally. "FAILED" with
        // "errors" gives ErrorApiException with those messages, and any other non-OK status gives
        // a bare ErrorApiException.
        try{
            JSONObject data = new JSONObject();
            data.put("email", email);

            String result = downloadString("ReactivateAccount", data);
            if(result != null && result.length() > 0){
                JSONObject jsonObject = new JSONObject(new JSONTokener(result));
                if(!jsonObject.isNull("status")){
                    String status = jsonObject.getString("status");
                    if(STATUS_OK.equals(status)){
                        return;
                    }else if(STATUS_FAILED.equals(status)){
                        if(!jsonObject.isNull("errors")){
                            JSONArray errors = jsonObject.getJSONArray("errors");
                            List<String> errorsList = new ArrayList<String>();
                            for (int i = 0; i < errors.length(); i++) {
                                errorsList.add(errors.getString(i));
                            }
                            throw new ErrorApiException(errorsList);
                        }
                    }
                    throw new ErrorApiException();
                }
            }else{
                throw new NetworkException();
            }
        }catch (UnsupportedEncodingException e) {
            throw new NetworkException(e);
        } catch (ClientProtocolException e) {
            throw new NetworkException(e);
        } catch (JSONException e) {
            throw new NetworkException(e);
        } catch (IOException e) {
            // An IO failure prints its stack trace before being wrapped, unlike the other caught
            // types.
            e.printStackTrace();
            throw new NetworkException(e);
        }

    }

}
