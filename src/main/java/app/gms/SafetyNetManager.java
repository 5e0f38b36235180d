/*
 * Wraps the SafetyNet client so that script callbacks receive attestation, Verify Apps and
 * harmful-app results asynchronously. Each public operation stores its success and failure
 * callbacks in fields, checks Play services availability, then starts a SafetyNet task whose
 * listeners send the outcome through sendResult or handleException. Both result paths build a
 * Message with what set to 1, the stored callback as obj and the arguments in a Bundle under key0
 * and key1, then pass it to KonyMain.X(). Listeners read the callback fields only when the task
 * completes, so they use whichever callbacks were stored last on that instance.
 */
package app.gms;

import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.List;

public final class SafetyNetManager {

	/**
	 * callback to be used if the API call is successful
	 */
	private Function successCallback;
	/**
	 * callback to be used if the API call is not successful (if there was an
	 * error)
	 */
	private Function failureCallback;

	/**
	 * Created once in the constructor from the application context and reused by every operation
	 * on this instance.
	 */
	private SafetyNetClient safetyNetClient;

	public SafetyNetManager() {
		safetyNetClient = SafetyNet.getClient(KonyMain.getAppContext());
	}

	/**
	 * The API key and nonce go straight to the SafetyNet attest call; a successful response sends
	 * its JWS string to the success callback, and any failure is turned into a status code and
	 * message.
	 */
	public final void attest(String apiKey, String nonce, final Function successCallback, final Function failureCallback) {
		this.successCallback = successCallback;
		this.failureCallback = failureCallback;
		// The callbacks are stored before this check so that sendError can reach failureCallback
		// when Play services is unavailable; in that case no task is started.
		if(!checkPlayServices()) return;

		// getBytes uses the platform default charset, so the nonce bytes sent depend on that
		// encoding.
		final Task<SafetyNetApi.AttestationResponse> t = safetyNetClient.attest(nonce.getBytes(), apiKey);
		t.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
			@Override
			public void onSuccess(SafetyNetApi.AttestationResponse response) {
				sendResult(response.getJwsResult());
			}
		});
		t.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				handleException(e);
			}
		});
	}

	public final void isVerifyAppsEnabled(final Function successCallback, final Function failureCallback) {
		this.successCallback = successCallback;
		this.failureCallback = failureCallback;
		if (!checkPlayServices()) return;

		final Task<SafetyNetApi.VerifyAppsUserResponse> t = safetyNetClient.isVerifyAppsEnabled();
		t.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
			@Override
			public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
				// On success the single boolean from the response is the callback argument; on
				// failure the task's exception goes through the same status-code mapping as
				// attest.
				if (task.isSuccessful())
					sendResult(task.getResult().isVerifyAppsEnabled());
				else
					handleException(t.getException());
			}
		});
	}

	public final void enableVerifyApps(final Function successCallback, final Function failureCallback) {
		this.successCallback = successCallback;
		this.failureCallback = failureCallback;
		if (!checkPlayServices()) return;

		final Task<SafetyNetApi.VerifyAppsUserResponse> t = safetyNetClient.enableVerifyApps();
		t.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
			@Override
			public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
				// enableVerifyApps reports the resulting enabled state, not whether anything
				// changed.
				if (task.isSuccessful())
					sendResult(task.getResult().isVerifyAppsEnabled());
				else
					handleException(t.getException());
			}
		});
	}

	public final void listHarmfulApps(final Function successCallback, final Function failureCallback) {
		this.successCallback = successCallback;
		this.failureCallback = failureCallback;
		if (!checkPlayServices()) return;

		final LuaTable outputTable = new LuaTable();
		final Task<SafetyNetApi.HarmfulAppsResponse> t = safetyNetClient.listHarmfulApps();
		t.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
			@Override
			public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> task) {
				if (task.isSuccessful()) {
					SafetyNetApi.HarmfulAppsResponse result = task.getResult();
					// A null response or a null list is treated the same as an empty list.
					List<HarmfulAppsData> harmfulAppsDataList = result != null ? result.getHarmfulAppsList() : null;
					// When there are no harmful apps, the loop is skipped and the empty
					// outputTable is still sent as a successful result.
					if (harmfulAppsDataList != null && !harmfulAppsDataList.isEmpty()) {
						for (HarmfulAppsData harmfulAppData : harmfulAppsDataList) {
							LuaTable harmfulApp = new LuaTable();
							String apkCategory = CommonUtil.f("com.google.android.gms.safetynet.VerifyAppsConstants", harmfulAppData.apkCategory, false);
							String apkPackageName = harmfulAppData.apkPackageName;
							// NO_WRAP keeps the encoded digest on one line; a 32-byte SHA-256
							// digest becomes a 44-character string with one padding character.
							String apkSha256 = Base64.encodeToString(harmfulAppData.apkSha256, Base64.NO_WRAP);
							// A category code that yields no name is reported with a fixed label,
							// so every entry has all three keys.
							if(apkCategory == null)
								apkCategory = "Unknown APK Category";
							harmfulApp.setTable("apkCategory", apkCategory);
							harmfulApp.setTable("apkPackageName", apkPackageName);
							harmfulApp.setTable("apkSha256", apkSha256);
							outputTable.add(harmfulApp);

						}
					}
					sendResult(outputTable);
				} else {
					handleException(t.getException());
				}
			}
		});
	}

	private boolean checkPlayServices() {
		final AbstractMap.SimpleEntry<Integer, String> playServicesStatus = SafetyNetManager.getPlayServicesStatus();
		final int baseClientLibMissing = 1007;
		// Both branches send the same error; the 1007 code comes from getPlayServicesStatus when
		// the GMS base library is absent, and any other code except SUCCESS also aborts the call.
		if(playServicesStatus.getKey() == baseClientLibMissing){
			sendError(playServicesStatus.getKey(), playServicesStatus.getValue());
			return false;
		} else if(playServicesStatus.getKey() != ConnectionResult.SUCCESS){
			sendError(playServicesStatus.getKey(), playServicesStatus.getValue());
			return false;
		}
		return true;
	}

	private void sendResult(Serializable result) {
		// The result is the only callback argument, stored under key0; what is 1 on both the
		// success and the error path, so the callback in obj is what tells them apart.
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("key0", result);
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = successCallback;
		msg.setData(bundle);
		KonyMain.X().sendMessage(msg);
	}

	private void handleException(Exception ex) {
		// Non-API exceptions are reported as INTERNAL_ERROR; an ApiException keeps its own status
		// code.
		int statusCode = CommonStatusCodes.INTERNAL_ERROR;
		if(ex instanceof ApiException) {
			statusCode = ((ApiException) ex).getStatusCode();
		}
		String errorMessageCode = CommonUtil.f("com.google.android.gms.safetynet.SafetyNetStatusCodes",statusCode, true);
		// Message precedence: the name looked up for the status code, then the exception message,
		// then a fixed fallback text.
		if(errorMessageCode == null) errorMessageCode = ex.getMessage() != null ? ex.getMessage() : "Unknown Error";
		sendError(statusCode, errorMessageCode);
	}

	private void sendError(int errorCode, String errorMessage) {
		// With no failure callback, the error is not delivered anywhere.
		if(failureCallback != null){
			Bundle bundle = new Bundle(2);
			bundle.putSerializable("key0", errorCode);
			bundle.putSerializable("key1", errorMessage);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = failureCallback;
			msg.setData(bundle);
			KonyMain.X().sendMessage(msg);
		}
	}


	/**
	 * Returns the Play services status code paired with its message, catching a missing GMS
	 * library and any other exception instead of throwing.
	 */
	private static AbstractMap.SimpleEntry<Integer, String> getPlayServicesStatus() {
		// -1 stays only if isGooglePlayServicesAvailable itself throws a regular exception;
		// checkPlayServices then treats it as a failure like any non-SUCCESS code.
		int statusCode = -1;
		String message;
		try {
			statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(KonyMain.getAppContext());
			message = GoogleApiAvailability.getInstance().getErrorString(statusCode);
		} catch (NoClassDefFoundError err) {
			// 1007 marks a missing GMS base library, for example (1007, "GMS base client library
			// is not linked with application").
			statusCode = 1007;
			message = "GMS base client library is not linked with application";
			KonyApplication.getKonyLoggerInstance().c(0, "KonySafetyNetApiManager", message);
		} catch (Exception e) {
			// The exception message may be null, and it becomes the error message unchanged.
			message = e.getMessage();
			KonyApplication.getKonyLoggerInstance().c(0, "KonySafetyNetApiManager", message);
		}
		return new AbstractMap.SimpleEntry<>(statusCode, message);
	}
}
