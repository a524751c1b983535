/*
 * Replacement of the app's server for local runs and tests: the API methods NotaryActApi calls,
 * working on accounts, sessions, images and entries kept in memory and on the data files under
 * stubserver/ on the class path.
 */
package com.belnonex.ru.gdc.notaryact.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance is one server's state: the seed accounts are read anew for each instance, so every
 * instance starts from the same data.
 */
class ApiMethods {

	/**
	 * The keys GetAccount answers with; missing ones are sent as "".
	 */
	private static final String[] ACCOUNT_KEYS = {"first_name", "last_name", "zip", "state", "city",
			"Address", "address2", "phone", "use_ocr", "profile_image", "cc_first_name", "cc_last_name",
			"billing_address", "billing_city", "contact_phone", "card_number", "card_expire",
			"billing_zip", "billing_state", "billing_type"};

	/**
	 * The account a guest session stands for; it may only read states and the EULA, register and
	 * reset a password.
	 */
	private static final JSONObject GUEST = new JSONObject();

	private final JSONArray accounts;
	private final JSONObject forms;
	private final JSONObject settings;
	private final JSONObject states;
	private final JSONObject zips;

	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, JSONObject> answers = new HashMap<String, JSONObject>();

	ApiMethods() throws IOException {
		try {
			accounts = load("accounts.json").getJSONArray("accounts");
			forms = load("forms.json");
			settings = load("settings.json");
			states = load("states.json");
			zips = load("zips.json");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject load(String name) throws IOException, JSONException {
		InputStream in = ApiMethods.class.getResourceAsStream("/stubserver/" + name);
		if (in == null) throw new IOException("stubserver/" + name + " is not on the class path");
		return new JSONObject(new String(NotaryActServer.readAll(in), "UTF-8"));
	}

	/**
	 * Answers one request. The session comes from the multipart "sessionID" part or from the
	 * "sessionID" key of the JSON body.
	 */
	synchronized JSONObject call(Map<String, String> fields, Map<String, byte[]> files) throws JSONException {
		String method = fields.get("method");
		JSONObject body = fields.containsKey("body") ? new JSONObject(fields.get("body")) : new JSONObject();
		String sessionId = fields.containsKey("sessionID") ? fields.get("sessionID") : body.optString("sessionID");

		if ("Login".equals(method)) return login(body);
		if ("ReactivateAccount".equals(method)) return reactivateAccount(body);

		JSONObject account = sessions.get(sessionId);
		if (account == null) return status("SESSIONFAILED");
		if ("GetStates".equals(method)) return states;
		if ("GetEula".equals(method)) return status("OK").put("data", settings.getString("eula"));
		if ("CreateAccount".equals(method)) return createAccount(body);
		if ("ResetPassword".equals(method)) return resetPassword(body);

		if (account == GUEST) return status("SESSIONFAILED");
		if (answers.get(method) != null) return answers.get(method);
		if ("GetAccount".equals(method)) {
			JSONObject answer = status("OK");
			for (String key : ACCOUNT_KEYS) {
				answer.put(key, account.optString(key));
			}
			return answer;
		}
		if ("AcceptEula".equals(method)) {
			account.put("eula", 1);
			return status("OK");
		}
		if ("GetNotaryEnterprise".equals(method)) return getNotaryEnterprise();
		if ("GetUserOptions".equals(method)) {
			JSONObject answer = new JSONObject();
			JSONArray options = forms.getJSONArray("options");
			for (int i = 0; i < options.length(); i++) {
				answer.put(options.getJSONObject(i).getString("option_id"), options.getJSONObject(i));
			}
			return answer;
		}
		if ("GetFieldsEx".equals(method)) return getFields(body.optString("department_id"));
		if ("GetIDScanKeys".equals(method)) return status("OK").put("data", settings.getJSONObject("idscan_keys"));
		if ("CheckZip".equals(method)) {
			JSONObject zip = zips.optJSONObject(body.optString("zip"));
			// An answer without status is what the client takes for an unknown zip.
			if (zip == null) return new JSONObject();
			return status("OK").put("state", zip.getString("state")).put("city", zip.getString("city"));
		}
		if ("AddImage".equals(method) || "AddProfileImage".equals(method)) {
			byte[] image = files.get("image");
			if (image == null || image.length == 0) return failed("No image was received.");
			String name = "img_" + newId() + (isPng(image) ? ".png" : ".jpg");
			images.put(name, image);
			if ("AddProfileImage".equals(method)) {
				account.put("profile_image", "uploads/" + name);
				return status("OK").put("image", "uploads/" + name);
			}
			JSONObject answer = status("OK").put("image", name);
			if (fields.containsKey("id_type")) {
				Map<String, String> data = LicenceBarcode.read(image);
				if (!data.isEmpty()) answer.put("data", new JSONObject(data));
			}
			return answer;
		}
		if ("AddRow".equals(method)) {
			String entryUid = body.optString("entry_uid");
			if (entryUid.length() == 0) return failed("The entry has no entry_uid.");
			// A resent entry keeps the copy stored first.
			if (!rows.containsKey(entryUid)) {
				rows.put(entryUid, body);
				System.out.println("NotaryAct server: entry " + entryUid + " stored for " + account.getString("Email"));
			}
			return status("OK");
		}
		return failed("Unknown method " + method + ".");
	}

	private JSONObject login(JSONObject body) throws JSONException {
		String email = body.optString("Email");
		String password = body.optString("Password");
		JSONObject account;
		if ("_guest".equals(email) && password.length() == 0) {
			account = GUEST;
		} else {
			account = findAccount(email);
			if (account == null || !account.getString("Password").equals(password)) {
				return status("FAILED").put("data", "Wrong e-mail or password.");
			}
			if (account.optBoolean("disabled")) {
				return status("FAILED").put("data", "This account is disabled.");
			}
		}
		String sessionId = newId();
		sessions.put(sessionId, account);
		return status("OK")
				.put("data", sessionId)
				.put("ustatus", account.optInt("ustatus"))
				.put("eula", account.optInt("eula", 1))
				.put("recognize", "1".equals(account.optString("use_ocr")) ? 1 : 0);
	}

	/**
	 * A new account starts on trial with the EULA accepted, since the client registers only with
	 * the terms accepted.
	 */
	private JSONObject createAccount(JSONObject body) throws JSONException {
		String[] keys = {"first_name", "last_name", "phone", "Email", "Password"};
		String[] names = {"First name", "Last name", "Phone", "E-mail", "Password"};
		JSONArray errors = new JSONArray();
		for (int i = 0; i < keys.length; i++) {
			if (body.optString(keys[i]).length() == 0) errors.put(names[i] + " is required.");
		}
		if (!states.has(body.optString("state"))) errors.put("State is required.");
		if (!"1".equals(body.optString("eula"))) errors.put("The terms of use must be accepted.");
		if (errors.length() > 0) return status("FAILED").put("errors", errors);

		JSONObject existing = findAccount(body.getString("Email"));
		if (existing != null) {
			return failed(settings.getString(existing.optBoolean("disabled")
					? "disabled_account_exists" : "active_account_exists"));
		}
		JSONObject account = new JSONObject();
		for (String key : new String[]{"first_name", "last_name", "phone", "state", "Email", "Password"}) {
			account.put(key, body.getString(key));
		}
		account.put("ustatus", -1).put("eula", 1).put("use_ocr", "1");
		accounts.put(account);
		System.out.println("NotaryAct server: account " + body.getString("Email") + " created");
		return status("OK");
	}

	/**
	 * Gives the account matched by e-mail, last name and phone digits a new password, and mails
	 * it: the local server prints the mail.
	 */
	private JSONObject resetPassword(JSONObject body) throws JSONException {
		JSONObject account = findAccount(body.optString("email"));
		if (account == null || account.optBoolean("disabled")
				|| !account.optString("last_name").equalsIgnoreCase(body.optString("last_name").trim())
				|| !digits(account.optString("phone")).equals(digits(body.optString("phone")))) {
			return failed("No active account has this e-mail, phone and last name.");
		}
		String password = newId().substring(0, 8);
		account.put("Password", password);
		System.out.println("NotaryAct server: mail to " + account.getString("Email")
				+ ": your new password is " + password);
		return status("OK");
	}

	private JSONObject reactivateAccount(JSONObject body) throws JSONException {
		JSONObject account = findAccount(body.optString("email"));
		if (account == null || !account.optBoolean("disabled")) {
			return failed("No disabled account has this e-mail.");
		}
		account.put("disabled", false);
		System.out.println("NotaryAct server: account " + account.getString("Email") + " reactivated");
		return status("OK");
	}

	private JSONObject getNotaryEnterprise() throws JSONException {
		JSONObject departments = forms.getJSONObject("departments");
		JSONObject data = new JSONObject();
		JSONObject lastModified = new JSONObject();
		for (Iterator<String> it = departments.keys(); it.hasNext(); ) {
			String id = it.next();
			data.put(id, departments.getJSONObject(id).getString("name"));
			lastModified.put(id, departments.getJSONObject(id).getString("lastModified"));
		}
		return status("OK").put("data", data).put("lastModified", lastModified);
	}

	/**
	 * One record per field, keyed by field id, carrying its category's attributes too.
	 */
	private JSONObject getFields(String departmentId) throws JSONException {
		JSONObject answer = new JSONObject();
		JSONObject department = forms.getJSONObject("departments").optJSONObject(departmentId);
		if (department == null) return answer;
		JSONArray categories = department.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			JSONArray fields = category.getJSONArray("fields");
			for (int j = 0; j < fields.length(); j++) {
				JSONObject record = new JSONObject(fields.getJSONObject(j).toString());
				record.put("category_id", category.getInt("category_id"));
				record.put("category_id_name", category.getString("name"));
				record.put("category_is_required", category.getInt("is_required"));
				record.put("category_code", category.getString("code"));
				record.put("category_sort_order", category.getInt("sort_order"));
				record.put("is_multiply", category.getString("is_multiply"));
				record.put("optional", category.getInt("optional"));
				answer.put(record.getString("field_id"), record);
			}
		}
		return answer;
	}

	synchronized void answer(String method, JSONObject answer) {
		answers.put(method, answer);
	}

	synchronized List<JSONObject> getRows() {
		return new ArrayList<JSONObject>(rows.values());
	}

	synchronized byte[] getImage(String name) {
		return images.get(name);
	}

	private JSONObject findAccount(String email) throws JSONException {
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("Email").equalsIgnoreCase(email)) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject status(String status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private static JSONObject failed(String error) throws JSONException {
		return status("FAILED").put("errors", new JSONArray().put(error));
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String digits(String text) {
		return text.replaceAll("[^0-9]", "");
	}

	private static boolean isPng(byte[] image) {
		return image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
	}
}
