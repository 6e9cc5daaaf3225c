/*
 * Runs the whole app as one WebView that loads the portal site and connects page JavaScript to
 * native features. Startup passes through a permission check into init, which gets or refreshes
 * the Firebase push token and then sets up the WebView, placing the device id, token and app
 * version in the user agent. The page calls the "Android" interface to upload images, refresh the
 * token and start card payments. Payments and registrations open an external card app through a
 * custom-scheme URL with request code 100; onActivityResult posts its reply to the server and
 * reports the outcome to the page through fnPayResult. Two preference files and several static
 * fields carry state between these steps.
 */
package pi.makeedu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pi.makeedu.kis.CipherUtils;
import pi.makeedu.kis.Util;
import pi.makeedu.util.AESEncrypt;
import pi.makeedu.util.Utility;
import pi.makeedu.util.WebViewImageUploadHelper;

@SuppressLint({ "SetJavaScriptEnabled" }) public class MainActivity extends Activity {
	// Package looked up by isInstalledApplication before every payment launch; when it is absent,
	// its store page is offered instead.
	private static final String APPCARD_PKG    = "com.nice.appcard";
	
	private static final String PAY_DOMAIN = "https://billing.example";
	
	// Host that the WebView loads first and that shouldOverrideUrlLoading keeps in-app. It is
	// compared with Uri.getHost, so it must stay a bare host without scheme or path.
	private static final String DOMAIN = "portal.example";
	
    // Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
    public final int MY_PERMISSIONS_REQUEST_CAMERA_STORAGE = 1;
    
	private static final int DEVICE_VER = Build.VERSION.SDK_INT;
	// Request code for the image chooser. onActivityResult lets this code through even when the
	// result is not RESULT_OK, so the page's upload callback is answered on cancel too.
	private static final int FILECHOOSER_RESULTCODE = 10001;
	
    // Preference key under which storeRegistrationId keeps the token, in the file returned by
    // getGCMPreferences.
    private static final String PROPERTY_REG_ID = "makeedu_fcm_id";
    // Used as a preference key, not as a version. storeRegistrationId saves the app version code
    // under it, and getRegistrationId compares that code with the current one.
    private static final String PROPERTY_APP_VERSION = "1.0";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private boolean isInitialized = false;
    
    private WebView mWebView;
    private String mCurrentUrl;
    
    // Static, so it outlives one activity instance. Non-null means the update dialog was already
    // built, which stops versionCheck from showing it again until onDestroy clears it.
    private static AlertDialog.Builder abd = null;
    // Static flag that turns true once camera and storage are granted, or at once below Android M;
    // it stays true for the rest of the process.
    private static boolean PER_CHECK = false;
    
    private WebViewInterface mWebViewInterface;
    
    // Chooses the branch for request code 100 in onActivityResult: "P" after a payment launch,
    // "PR" after a card registration launch, and "I" once the file chooser opens.
    private String EVENT_TYPE = "I";
    
    // Payment context saved by callPaymentReal or callPaymentReg before the card app starts, and
    // read by SendPayCall after the app returns.
    private String niceCompNo = "";
    private String niceStudNo = "";
    private String niceTotAmt = "0";
    private String niceVatAmt = "0";
    private String nicePartnerId = "";
    private String niceCatId = "";
    private String niceCallType = "";
    
    // Callback that the page's file input waits on. openFileChooser sets it, and onActivityResult
    // answers it and then clears it.
    private ValueCallback<Uri> mUploadMessage;

    // Created while the activity is built on the main thread, so runnables posted to it from
    // bridge calls run where WebView.loadUrl may be called.
    public final Handler handler = new Handler();
    
    // Push token. It is "" when nothing valid is stored, and registerInBackground writes it from a
    // worker thread.
    String REG_ID;
    // Static application context assigned in fcm and getNewFcm. initializeWebView,
    // registerInBackground and versionCheck read it, so fcm must run before them.
    public static Context context;

    // Phone number placed in the user agent and in the device payload; it stays "" until the page
    // calls getNewFcmKey.
    String MY_PHONE_NUM = "";
    String ANDROID_ID;
    
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Below Android M permissions are granted at install time, so the runtime request is
        // skipped and init runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			PER_CHECK = true;
		}

		// When permissions are missing, checkPermission requests them and init runs later from
		// onRequestPermissionsResult.
		if(!PER_CHECK){
			checkPermission();
		} else {
			init();
		}

		Uri uri = this.getIntent().getData();
		if(uri != null){
			try {
				if(uri.isHierarchical()){
					String appLinkData = getIntent().getDataString();
					// Only links that contain the payment marker after position 0 are rewritten;
					// other links are ignored and the home page loaded by init stays.
					if(appLinkData.indexOf("nicepay") > 0){
						Log.i("MyApp", "Deep link clicked " + appLinkData);

						String PLACE_PAY_PARAM = appLinkData.substring(appLinkData.indexOf("p="), appLinkData.length());
						Log.i("MyApp", "Deep link clicked " + PLACE_PAY_PARAM);
						
						appLinkData = "https://"+ DOMAIN +"/achild/payInfoDe_detail.do?lk=ap&" + PLACE_PAY_PARAM ;
						Log.i("MyApp", "Deep link clicked " + appLinkData);
						
						mWebView.loadUrl(appLinkData);
					}
				}
			} catch (Exception e) { 

			}
		}
    }
	
	private void init() {
		mWebView = findViewById(R.id.webview);
        // fcm must run before initializeWebView, because it sets the static context and REG_ID
        // that the WebView setup and the user agent read.
        fcm();
        initializeWebView(mWebView);
        isInitialized = true;
        mCurrentUrl = null;
	}
    
    private void fcm(){
  	  context = getApplicationContext();
        // Without usable Play Services no token is read, so REG_ID stays null and the user agent
        // carries "gcm_null".
        if (checkPlayServices()) {
            // getRegistrationId returns "" when no token is stored or the app version changed; a
            // new token is then fetched in the background. Otherwise the stored token is copied
            // into the "pref" file as fcmId for versionCheck.
            REG_ID = getRegistrationId(context);
            Log.i("REG_ID",REG_ID);
            if (REG_ID.isEmpty()) {
                registerInBackground();
            }else {
            	savePreferences("fcmId", REG_ID);
            }
            Log.i("REG_ID",REG_ID);
        } else {
            Log.i("_info", "No valid Google Play Services APK found.");
        }
    }
    
    // Drops the current Firebase instance id and fetches a new token. The page calls this through
    // getNewFcmKey right after setting MY_PHONE_NUM, so the new token is reported together with
    // the number.
    private void getNewFcm(){
    	 try {
			// deleteInstanceId blocks on network I/O. Here it runs on the WebView bridge thread,
			// not the main thread.
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	 Log.i("ANDROID_ID BEF",ANDROID_ID);
    	 ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);	
    	 Log.i("ANDROID_ID AFT",ANDROID_ID);
    	 context = getApplicationContext();
         
         if (checkPlayServices()) {
         	Log.i("REG_ID BEF",REG_ID);
                 registerInBackground();
             // registerInBackground is asynchronous, so this line logs REG_ID before the new token
             // has replaced it.
             Log.i("REG_ID AFT",REG_ID);
         }else {
           Log.i("_info", "No valid Google Play Services APK found.");
         }
    }

    private void initializeWebView(WebView object){
        final WebSettings settings = mWebView.getSettings();		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images,
		    // that Lollipop and later block by default.
		    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
        
		// The device id is also saved to "pref", so the user agent and sendFcmId report the same
		// value.
		ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);			
		savePreferences("ANDROID_ID", ANDROID_ID);
		
		if(MY_PHONE_NUM == null) MY_PHONE_NUM="";
		
        // CustomWebChromeClient handles file inputs, console output and JavaScript dialogs;
        // AxaWebViewClient decides which links stay in this WebView.
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.setWebViewClient(new AxaWebViewClient());
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(false);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        
        settings.setDatabasePath(getFilesDir() + "/databases/");

        // A fixed 100% text zoom keeps the page layout independent of the system font size.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)settings.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // file: pages may still load, but their scripts cannot read other file: URLs or reach
            // other origins.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setDefaultTextEncodingName("utf-8");

        // Device details are passed to the web app through the user agent
        StringBuffer userAgent = new StringBuffer();
        userAgent.append(settings.getUserAgentString());
        userAgent.append(";makeedu_android");
        // For an empty phone number and device id "abc", the result is "<default
        // agent>;makeedu_android;mphn_===;devid_abc__=;gcm_<token>__^;ver_<code>__+". The user
        // agent is built only here, so a token that arrives later is not added to it.
        userAgent.append(";mphn_"+ MY_PHONE_NUM + "===");
        userAgent.append(";devid_"+ ANDROID_ID + "__=");
        userAgent.append(";gcm_"+ REG_ID + "__^");
        userAgent.append(";ver_"+ Utility.getAppVersion(context) + "__+");
        
        settings.setUserAgentString(userAgent.toString());


        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setNetworkAvailable(true);

        // Registered under the name "Android", so page scripts call methods such as
        // Android.callPayReal(...).
        mWebViewInterface = new WebViewInterface(this, mWebView, getIntent());

        mWebView.addJavascriptInterface(mWebViewInterface, "Android");

        // When offline, checkNetwokState also shows its error dialog, and the bundled index.html
        // is loaded in place of the site.
        if(!checkNetwokState()){
            Log.i("_info", "Network disconneted");
            mWebView.loadUrl("file:///android_asset/index.html");
        }else{
            mWebView.loadUrl("https://" + DOMAIN);
        }

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Requesting focus on press and release lets page inputs get the keyboard. Returning false
        // lets the WebView still handle the touch itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history; only when there is no history does the
        // default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Payment, registration and callRegist launches all share request code 100; the EVENT_TYPE
		// set before each launch picks the branch.
		if (requestCode == 100 && EVENT_TYPE.equals("P")) {
			if (resultCode == RESULT_OK && requestCode == 100) {							    	
				if (resultCode == RESULT_OK) {		
					// Values returned by the card app. An absent extra becomes the text "null"
					// once the fields are joined below.
					String otc = data.getStringExtra("OTC");
					String member_id = data.getStringExtra("MEMBER_ID");
					String card_comp_code = data.getStringExtra("CARD_COMP_CODE");
					String id_cd = data.getStringExtra("ID_CD");
					String sign_img = data.getStringExtra("SIGN_IMG");
						
					Log.i("kis", "=========================================");
					// The one-time code is masked in the log; the other fields are logged in plain
					// text.
					Log.i("kis", "otc : " + (otc != null ? "****" : null));
					Log.i("kis", "member_id : " + member_id);
					Log.i("kis", "card_comp_code : " + card_comp_code);
					Log.i("kis", "id_cd : " + id_cd);
					Log.i("kis", "sign_img : " + sign_img);
					Log.i("kis", "=========================================");
					
					// Fields are joined with "````" and split again in SendPayCall
					String payBody = otc + "````" + member_id + "````" + card_comp_code + "````" + id_cd + "````" + sign_img;
					// The server post runs off the main thread; its JSON reply is later turned
					// into an fnPayResult call on the page.
					new SendPayCall().execute(payBody);
							
				} else {
					alertMsg("결제에 실패하였습니다.");
				}
			} else {
				alertMsg("결제에 실패하였습니다.");
			}
		} else if (requestCode == 100 && EVENT_TYPE.equals("PR")) {
			// For a registration the returned extras are read but not kept. The only feedback here
			// is the failure alert on a non-OK result.
			if (data != null) data.getExtras();
	    	
			if (resultCode == RESULT_OK && requestCode == 100) {							    	
				if (resultCode == RESULT_OK) {		
					data.getStringExtra("OTC");
					data.getStringExtra("MEMBER_ID");
					data.getStringExtra("CARD_COMP_CODE");
				} else {
					alertMsg("결제에 실패하였습니다.");
				}
			} else {
				alertMsg("결제에 실패하였습니다.");
			}
		} else {
			// Any failed or cancelled result stops here except the file chooser, whose callback
			// must still receive null so the page's input can be used again.
			if (resultCode != RESULT_OK && requestCode != FILECHOOSER_RESULTCODE) return;
			
			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (null == mUploadMessage)  return;
		        
				Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
		        
				// A camera app writes into mTempFile, so an existing file means a photo was taken;
				// its content URI then replaces the gallery result.
				if(mTempFile.exists()) {
		        	result =  FileProvider.getUriForFile(this, "pi.makeedu.fileprovider", mTempFile);
		        	mUploadMessage.onReceiveValue(result);
		        	mUploadMessage = null;
		        }
		        else {
		        	mUploadMessage.onReceiveValue(result);
		        	mUploadMessage = null;
		        }
	        } else if (requestCode == WebViewImageUploadHelper.REQUEST_PICK_IMAGE) {
	        	// Image requests started by WebViewImageUploadHelper.open return here. The picked
	        	// URI, or null on cancel, goes back to the helper.
	        	Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
	        	
	        	WebViewImageUploadHelper.getInstance(this, mWebView ).updateContent(result);
	        }
			else if (requestCode == WebViewImageUploadHelper.REQUEST_TAKE_PHOTO) {
				// A camera capture returns no URI, so the helper is called with no argument.
				WebViewImageUploadHelper.getInstance(this, mWebView ).updateContent();
			}
			
		}
    }
	
	// Posts the card app's reply together with the saved payment context to the server off the
	// main thread, then hands the parsed reply to result on the main thread.
	private class SendPayCall extends AsyncTask<String, Integer, String> {		
		
		@Override
		protected String doInBackground(String... params) {
			Utility.getHttpClientTest();
			try {	
				// The -1 limit keeps trailing empty fields, so an empty sign image still gives
				// five entries. For example, "a````b````c````d````" splits into a, b, c, d and "".
				String[] payArray = params[0].split("````", -1);
				
				List<NameValuePair> pairList = new ArrayList<NameValuePair>();
				// Only the one-time code and the partner id are encrypted; the other fields are
				// sent as plain text.
				pairList.add(new BasicNameValuePair("otc", AESEncrypt.encrypt(payArray[0])));
				pairList.add(new BasicNameValuePair("memberId", payArray[1]));
				pairList.add(new BasicNameValuePair("cardCompCode", payArray[2]));
				pairList.add(new BasicNameValuePair("idCd", payArray[3]));
				pairList.add(new BasicNameValuePair("signImg", payArray[4]));
				pairList.add(new BasicNameValuePair("partnerId", AESEncrypt.encrypt(nicePartnerId)));
				// niceTotAmt already holds the total plus VAT, as set by callPaymentReal.
				pairList.add(new BasicNameValuePair("totAmt", niceTotAmt));
				pairList.add(new BasicNameValuePair("vatAmt", niceVatAmt));
				pairList.add(new BasicNameValuePair("catId", niceCatId));
				pairList.add(new BasicNameValuePair("callType", niceCallType));
				pairList.add(new BasicNameValuePair("compNo", niceCompNo));
				pairList.add(new BasicNameValuePair("studNo", niceStudNo));
				
				String url = "";
				// The company number "TEST99" sends the post to the other host; every other value
				// uses PAY_DOMAIN.
				if(niceCompNo != null && niceCompNo.equals("TEST99")){
					url = "https://staging.example/nice/callPayProc.do";
				} else url = PAY_DOMAIN + "/nice/callPayProc.do";
				
				return Utility.sendServerSSL(url, pairList);
				
			} catch (Exception e) {				
				e.printStackTrace();
				// Any failure returns "". jsonParserList then cannot parse it, shows the failure
				// alert and returns null, so the page gets no fnPayResult call.
				return "" ;
			}
	    }
		
		@Override
		protected void onPostExecute(String payData) {
			super.onPostExecute(payData);
			
			HashMap<String, Object> param = jsonParserList(payData);

			if (param != null) {
				result(param);
			}
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The sync manager must exist before onPageFinished calls CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		// The version check runs on every start, including returns from the card app and the image
		// chooser.
		versionCheck();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static builder lets the next activity instance show the update dialog
		// again.
		abd = null;
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// Each resume checks Play Services again, so the repair dialog or finish() can happen
		// again here.
		checkPlayServices();

		String link = getIntent().getStringExtra("link");
		if(!TextUtils.isEmpty(link)){
			// mWebView is null while the permission request is still pending, so the link waits
			// for a later resume.
			if(!TextUtils.isEmpty(DOMAIN) && mWebView != null){
				mWebView.loadUrl("https://" + DOMAIN + link);
				// Overwriting the extra with "" makes the link load only once.
				getIntent().putExtra("link", "");
			}
		}
	}

	@Override
    protected void onRestart() {
        super.onRestart();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("debug", "onSaveInstanceState");
	}
    
    // Fetches the Firebase token on a worker thread, stores it in both preference files and
    // reports it to the server.
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                	// getToken can return null before Firebase has a token; sendFcmId then returns
                	// without posting.
                	REG_ID = FirebaseInstanceId.getInstance().getToken();
                	savePreferences("fcmId", REG_ID);
                
                    msg = "Device registered, registration ID=" + REG_ID;
                    // Storing the token with the current version code makes getRegistrationId drop
                    // it after an app update.
                    storeRegistrationId(context, REG_ID);
                    
    	            sendFcmId(REG_ID);

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

        }.execute(null, null, null);
    }
    
    // Sends the device id, token and phone number to the server as one encrypted field. An empty
    // token or a failed encryption sends nothing.
    private void sendFcmId(String pid){
    	if(pid == null || pid.equals("")) return;
    	// For example, id "abc", token "t1" and phone "" give "abc^.^t1^.^" before encryption.
    	String dInfo = ANDROID_ID + "^.^" + pid + "^.^"+ MY_PHONE_NUM;
    	
    	String deviceCode = "";
		try {
			deviceCode = AESEncrypt.encrypt(dInfo);
		} catch (Exception e 	) {
			return;
		}
    	
		List<NameValuePair> pairList =  new ArrayList<NameValuePair>();
		pairList.add(new BasicNameValuePair("deviceCode", deviceCode));
    	// Runs inside registerInBackground's worker thread, so this blocking network call stays
    	// off the main thread.
    	Utility.sendServerSSL("https://" + DOMAIN + "/getDeviceInfo.do", pairList);
	}    
    
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("_info", "Registration not found.");
            return "";
        }
        // The MIN_VALUE default cannot match a valid, positive version code, so a token stored
        // without a version counts as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utility.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("_info", "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    private SharedPreferences getGCMPreferences(Context context) {
        // The token and its version live in a file named after this class, separate from the
        // "pref" file used by savePreferences.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utility.getAppVersion(context);
        Log.i("_info", "Saving REG_ID on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    // Returns true only when Play Services is usable. Otherwise it shows the repair dialog for
    // recoverable errors, or finishes the activity when the device is unsupported.
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        if (ConnectionResult.SUCCESS == resultCode) {
        	return true;
        }
        	else {
        	if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        		GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("_info", "This device is not supported.");
                finish();
            }
            return false;
      }
    }
    
    // Reports whether mobile, Wi-Fi or WiMAX is connected. When none is, it shows a non-cancelable
    // error dialog before returning false.
    public boolean checkNetwokState(){
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for a network type the device lacks, which is why mobile and
        // WiMAX are null-checked.
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimax = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        
        boolean isMobileAvailable = false;
        boolean isWiMaxAvailable = false;
        
        if(mobile != null){
            isMobileAvailable = mobile.isConnected();
        }else{
            isMobileAvailable = false;
        }
        
        if(wimax != null){
            isWiMaxAvailable = wimax .isConnected();
        }else{
            isWiMaxAvailable = false;
        }
        
        if(isMobileAvailable || wifi.isConnected() || isWiMaxAvailable){
            return true;
        }else{
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
             
            alertDlg.setTitle("네트워크 오류");
            alertDlg.setMessage("인터넷 연결상태를 확인해 주세요.");
             
            alertDlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                }
            });
             
            alertDlg.setCancelable(false);
            alertDlg.show();

            return false;
        }
    }

    public void savePreferences(String key, String value){
        SharedPreferences preferences = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so a value saved here is visible at once to getPreferences,
        // including from background tasks.
        editor.putString(key, value);
        editor.commit();
    }

    public String getPreferences(String string){
        SharedPreferences preferences = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // A missing key gives "". versionCheck relies on this to treat the first run as a new day.
        String item = preferences.getString(string, "");
        return item;
    }
    
    private void removePreferences(String key){
		SharedPreferences preferences = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Removes one key from the "pref" file only; the token file is not touched.
		editor.remove(key);
		editor.commit();
	}
	
	private void removeAllPreferences(){
		SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Clears every key in "pref", including fcmId, ANDROID_ID and VER_CHK.
		editor.clear();
		editor.commit();
	}
	
	private boolean isInstalledApplication() {
        PackageManager pm = getPackageManager();
        
        try {
        	// The lookup throws NameNotFoundException when the package is absent; that is the only
        	// case that returns false.
        	pm.getApplicationInfo(APPCARD_PKG, PackageManager.GET_META_DATA);
       		return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
    }
	
	private void imgPop(String url){
		// Opens ImgPopActivity with the image address in the "url" extra.
		Intent intent = new Intent(MainActivity.this, ImgPopActivity.class);	
		intent.putExtra("url",url);
		startActivity(intent);
	}
	
    // Asks the server for the latest version code and compares it with the installed one, giving
    // "NEW" or "". At most once a day it also reports the token and version numbers.
    private void versionCheck(){
    	Log.i("_check", "version checking");
    	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
    		@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
    		
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				List<NameValuePair> pairList =  new ArrayList<NameValuePair>();

				try {
					String url = "https://" + DOMAIN + "/page/advcheckapp.jsp";
					String msg = Utility.sendServerSSL(url, pairList);
					
					int clientVersion = Utility.getAppVersion(context);
					// The reply must be a bare integer; other text or a network failure throws and
					// ends with "". For example, reply "42" with installed code 41 gives "NEW".
					int serverVersion = Integer.parseInt(msg.trim());
					
					Log.i("_serverVersion", String.valueOf(serverVersion));
					Log.i("_clientVersion", String.valueOf(clientVersion));
					
					if (serverVersion > clientVersion) {
						result = "NEW";
					}
					
					// Device version info is reported at most once a day
					String verChk = getPreferences("VER_CHK");
					String toDay = Utility.getCurrentDate("yyyyMMdd");

					// VER_CHK holds the day of the last report as yyyyMMdd; its "" default on
					// first run never matches.
					if(!verChk.equals(toDay)){
						String fcmId = getPreferences("fcmId");
						// The day is saved before the post, so a failed post is not retried until
						// the next day.
						savePreferences("VER_CHK", toDay);	
						
						String vcode1 = Utility.getVersionName(context);
						pairList = new ArrayList<NameValuePair>();
						pairList.add(new BasicNameValuePair("pid", fcmId));
						pairList.add(new BasicNameValuePair("vcode", clientVersion + ""));
						pairList.add(new BasicNameValuePair("vcode1", vcode1));
		
						Utility.sendServerSSL("https://" + DOMAIN + "/getDeviceInfo_ver.do", pairList);
					}
					
				} catch (Exception e) {
					result = "";
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				
		        // If a dialog was already built during this activity's lifetime, no second one is
		        // shown.
		        if (abd == null) {
		        	
		        	if (!msg.equals("")) {
	        			if(msg.equals("NEW"))	DialogUpdate();
	        		}
		        }
			}
			
    	};    	
    	task.execute(null, null, null);
	}
	
	// Builds the update prompt once. The positive button opens this app's store page, and the
	// non-cancelable builder means back or an outside tap cannot dismiss it.
	private void DialogUpdate() {
		if (abd == null) {
			abd = new AlertDialog.Builder(this);            
            abd.setMessage("신규 업데이트가 있습니다. 마켓으로 이동 하시겠습니까?")
             .setCancelable(false)
             .setPositiveButton("이동", new DialogInterface.OnClickListener() {
                 @Override
                public void onClick(DialogInterface dialog, int which) {
                	Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=pi.makeedu"));
                    startActivity(marketIntent);
                 }
             })
             .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                  @Override
                 public void onClick(DialogInterface dialog, int which) {
                	  dialog.cancel();
                 }
             });
            
            AlertDialog alertD = abd.create();
            alertD.setTitle("업데이트 안내");
            alertD.show();
        }
	}
	

	// Launches card registration with fixed partner values. It leaves EVENT_TYPE unchanged, so its
	// result is routed by whichever type was set last.
	private void callRegist() {
		
    	String registUrl = "";
    	registUrl  = "niceappcard://payadd";
    	registUrl += "?partner_cd="   + "BAA123";
    	registUrl += "&partner_id="   + commonEnc("1234567890");
    	registUrl += "&merchant_cd="  + commonEnc("2222222829");
        
    	registUrl += "&partner_rgb="  + "9eca36";
    	

        // The hash covers the plain partner code and id, while the partner_id parameter carries
        // the commonEnc ciphertext.
        String pHash = Util.getParamHash256("BAA123" + "1234567890");
    	registUrl += "&h="            + pHash;
    	
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registUrl));
		startActivityForResult(intent, 100);
	}
	
	// Launches a payment with fixed values and a price of 51004. The reply is posted with whatever
	// nice* fields were saved last.
	private void callPayment(){
		EVENT_TYPE = "P";
        
		String registUrl = "";
        registUrl  = "niceappcard://payment";
        registUrl += "?partner_cd="   + "BAA123";
        registUrl += "&partner_id="   + commonEnc("1234567890");
        registUrl += "&merchant_cd="  + commonEnc("2222222829");
        registUrl += "&pay_order="    + "A";
        
        registUrl += "&payPrice="     + "51004";
        registUrl += "&partner_rgb="  + "9eca36";
        
        String pHash = Util.getParamHash256("BAA123" + "1234567890");
        registUrl += "&h="            + pHash;
        
        registUrl += "&id_cd="        + "a0001";
        registUrl += "&van_id="       + "NICE";
        
        registUrl += "&pass_sign="    + "false";
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registUrl));
        startActivityForResult(intent, 100);
	}
	
	// Saves the payment context, then opens the card app's payment screen; its result arrives in
	// onActivityResult under request code 100 with EVENT_TYPE "P".
	private void callPaymentReal(String compNo, String studNo, String totAmt, String vatAmt, String idCd, String partnerCd, String partnerId, String merchantCd, String catId, String callType) {
		EVENT_TYPE = "P";
        
        // Both amounts must be decimal integers, or parseInt throws back to the page's call. For
        // example, "10000" and "1000" give payPrice "11000", which is also stored as niceTotAmt.
        String payPrice = String.valueOf(Integer.parseInt(totAmt)+Integer.parseInt(vatAmt));
        String pPartnerId = commonEnc(partnerId);
        String pMerchantCd = commonEnc(merchantCd);
        String pVanId = commonEnc("NICE");
        String pHash = Util.getParamHash256(partnerCd + partnerId);
        
        // Saved before the launch because SendPayCall reads these fields after the card app
        // returns.
        niceCompNo = compNo;
        niceStudNo = studNo;
        niceTotAmt = payPrice;
        niceVatAmt = vatAmt;
        nicePartnerId = partnerId;
        niceCatId = catId;
        niceCallType = callType;
        
		String registUrl = "";
        registUrl  = "niceappcard://payment";
        registUrl += "?partner_cd="   + partnerCd;
        registUrl += "&partner_id="   + pPartnerId;
        registUrl += "&merchant_cd="  + pMerchantCd;
        registUrl += "&pay_order="    + "A";
        
        registUrl += "&payPrice="     +  payPrice;
        registUrl += "&partner_rgb="  + "9eca36";
        
        // The hash uses the plain partnerCd and partnerId, unlike the encrypted partner_id
        // parameter.
        registUrl += "&h="            + pHash;
        
        registUrl += "&id_cd="        + idCd;
        registUrl += "&van_id="       + pVanId;
        
        registUrl += "&pass_sign="    + "false";
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registUrl));
        startActivityForResult(intent, 100);
	}
	
	// Registers a card without paying. It sets EVENT_TYPE "PR" and leaves the amounts from any
	// earlier payment unchanged.
	private void callPaymentReg(String compNo, String studNo, String partnerCd, String partnerId, String merchantCd, String catId) {
		EVENT_TYPE = "PR";
		
        String pPartnerId = commonEnc(partnerId);
        String pMerchantCd = commonEnc(merchantCd);
        String pHash = Util.getParamHash256(partnerCd + partnerId);
        
        niceCompNo = compNo;
        niceStudNo = studNo;
        nicePartnerId = partnerId;
        niceCatId = catId;
        
		String registUrl = "";
        registUrl  = "niceappcard://payadd";
        registUrl += "?partner_cd="   + partnerCd;
        registUrl += "&partner_id="   + pPartnerId;
        registUrl += "&merchant_cd="  + pMerchantCd;
        registUrl += "&partner_rgb="  + "9eca36";
        
        registUrl += "&h="            + pHash;
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registUrl));
        startActivityForResult(intent, 100);
	}

	private static String commonEnc(String str){
    	// The current date text from Util is appended before encryption, so the same id encrypts
    	// differently from day to day; an encryption failure returns "".
    	str += Util.getSystemDate();
        String encrypted = "";
        try {
            encrypted = encrypt(str, "CIPHER_KEY_HERE!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }
	
    private static String encrypt(String str, String key) throws Exception {
        // A new CipherUtils is built for each call.
        CipherUtils cu = new CipherUtils(key);
        return cu.encrypt(str);
    }
	
	public boolean checkPermission() {
        // Runs init at once when camera and storage are both granted. Otherwise it requests both
        // and returns false, leaving init to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            PER_CHECK = true;

            init();

            return true;

        } else {

            // Both branches send the same request, so the rationale check changes nothing the user
            // sees.
            if ((!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) && (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA))) {


                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA },
                                MY_PERMISSIONS_REQUEST_CAMERA_STORAGE);
            } else {

                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA },
                                MY_PERMISSIONS_REQUEST_CAMERA_STORAGE);

            }

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA_STORAGE: {
                // Result indices follow the request order, storage then camera. An empty array
                // from an interrupted request fails the length test, so the activity closes.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    PER_CHECK = true;

                    init();

                } else {

                    Toast.makeText(this, "모든 권한을 허용하여야 사용이 가능합니다.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }

        }
    }
    
    // Returns the first non-loopback IPv4 address in interface enumeration order, or null when
    // none exists or listing fails.
    public static String getLocalIpAddress(){
        try{
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
                NetworkInterface networkInterface = en.nextElement();
                for(Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements();){
                    InetAddress address = enAddress.nextElement();
                    if(!address.isLoopbackAddress() && address instanceof Inet4Address){
                        return address.getHostAddress();
                    }
                }   
            }   
        }catch(SocketException e){
            e.printStackTrace();
        }   

        return null;
    }
	
	// Expects {"result":bool} and, when result is false, "resultMsg" and "resultMsgYn". A missing
	// key or unparsable text shows the failure alert and returns null.
	private HashMap<String, Object> jsonParserList(String pRecvServerPage) {
		try {
			JSONObject json = new JSONObject(pRecvServerPage);
			HashMap<String, Object> result = new HashMap<String, Object>();

			result.put("result", json.getBoolean("result"));

			if(!json.getBoolean("result")) {
				result.put("resultMsg", json.getString("resultMsg"));
				result.put("resultMsgYn", json.getString("resultMsgYn"));								
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			alertMsg("결제에 실패하였습니다.");
			return null;
		}
	}	
	
	private void result(HashMap<String, Object> param) {
		if(param != null && (Boolean)param.get("result")) {

			callWebPayResult("OK", "");
			
		} else {

			// The server message reaches the page only when resultMsgYn is "Y". Otherwise null is
			// passed, and escapeJs(null) turns into the text 'null', e.g.
			// fnPayResult('FAIL','null').
			callWebPayResult("FAIL", ((param.get("resultMsgYn") != null && param.get("resultMsgYn").equals("Y")) ? (String)param.get("resultMsg") : null) );
		}
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string
	public static String escapeJs(String value) {
		if (value == null) return null;
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example, a\b'c becomes a\\b\'c.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@JavascriptInterface
	public void callWebPayResult( final String status, final String message ) {		 	  	
		// Posting to handler runs the page's fnPayResult on the main thread, as loadUrl requires.
		handler.post(new Runnable() {
			public void run() {
				Log.i("LAST", status);
				mWebView.loadUrl("javascript:fnPayResult('"+escapeJs(status)+"','"+escapeJs(message)+"');");
			}
		});
	}
	
	public void alertMsg(String msg) {
		// A non-cancelable alert whose single button only closes it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg).setCancelable(false).setNegativeButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertD = alert.create();
		alertD.setTitle("알림");
		alertD.show();
	}
	
	@JavascriptInterface
	public void gotoPage( final String url) {		 	  	
		// Asks the page's fnGotoUrl to navigate, with the URL escaped for the quoted argument.
		handler.post(new Runnable() {
			public void run() {
				mWebView.loadUrl("javascript:fnGotoUrl('"+escapeJs(url)+"');");
				Log.i("TAGGG", "==================================");
			}
		});
	}
	
	// Target file for a camera capture. It is replaced on each openFileChooser call and checked
	// for existence in onActivityResult.
	public File mTempFile;

	public class CustomWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			// Returning true marks the console message as handled.
			Log.e("raon", cmsg.message() + " -- From Line " + cmsg.lineNumber() + "of" + cmsg.sourceId());
			return true;
		}
		/**
		 * These openFileChooser signatures are the hidden callbacks older WebView versions call
		 * for a file input; all of them end in the one-argument version.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg);
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
			openFileChooser(uploadMsg);
		}
		
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			EVENT_TYPE = "I";
			// The callback is held until onActivityResult answers it with a URI or null.
			mUploadMessage = uploadMsg;
			
			
			// Captures go to a "test" folder in external storage, created when absent. The
			// photo_<millis>.jpg name gives each request its own file.
			File root = new File(Environment.getExternalStorageDirectory() + File.separator + "test");

			 if (!root.exists()) root.mkdirs();

			 mTempFile = new File(root, "photo_" + new Date().getTime() + ".jpg");
			
			// Camera apps are offered next to the gallery picker, writing into mTempFile
			List<Intent> allIntents = new ArrayList<Intent>();
			Intent iCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			for (ResolveInfo res : getPackageManager(). queryIntentActivities(iCaptureIntent, 0)) {
				 String packageName = res.activityInfo.packageName;
				 Intent intent = new Intent(iCaptureIntent);
				 intent.setComponent( new ComponentName( res .activityInfo.packageName, res.activityInfo.name ) );
				 intent.setPackage(packageName);

				 // Each camera app gets its own explicit intent with EXTRA_OUTPUT set to a
				 // FileProvider URI for mTempFile, so the photo is written there and not returned
				 // in the result data.
				 intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context,"pi.makeedu.fileprovider", mTempFile));
				 
				 allIntents.add(intent);
			}
			
			Intent iGallery = new Intent(Intent.ACTION_GET_CONTENT);
			iGallery.addCategory(Intent.CATEGORY_OPENABLE);
			iGallery.setType("image/*");
			
			Intent chooserIntent = Intent.createChooser(iGallery, "사진 선택");
			// The gallery picker is the chooser's main target, and the camera intents appear as
			// extra choices.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[]{}));	
			
			startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
		}
		
		
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			// Returning true replaces WebView's own dialog; confirm on OK releases the page script
			// waiting in alert().
			new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setCancelable(true).create().show();

			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK makes the page's confirm() return true, and cancel makes it return false.
			new AlertDialog.Builder(view.getContext()).setTitle("확인").setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).create().show();

			return true;
		}
	}

    public class AxaWebViewClient extends WebViewClient {
        
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Every navigation checks connectivity first; when offline, the bundled page loads and
    		// checkNetwokState shows its dialog.
    		if(!checkNetwokState()){
    			Log.i("_info", "Network disconneted");
                mWebView.loadUrl("file:///android_asset/index.html");
                return true;
            }

            if (mCurrentUrl != null && url != null && url.equals(mCurrentUrl)) {
                // A request for the URL held in mCurrentUrl goes back in history instead of
                // loading again.
                mWebView.goBack();
            }else{
          	   if(url.startsWith("tel:")){
          		  // tel: links open the dialer with the number filled in; no call is placed.
          		  Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                  startActivity(intent);
          	   }else{
          		   // Links outside the app domain open in an external app
          		   if(!DOMAIN.equals(Uri.parse(url).getHost())){
          			     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
         		         startActivity(intent);
         		         return true;
          		   }else{
       	   				view.loadUrl(url);
       	   		   }
         	   }
            }
            // Because this always returns true, the WebView never navigates by itself; every
            // in-app load goes through view.loadUrl above.
            return true;
        }
        
    	@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		    // The load is cancelled before the dialog appears, so the page with the certificate
		    // error never shows; the dialog only informs the user.
		    handler.cancel();

		    final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		    builder.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.");
		    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });
		    final android.app.AlertDialog dialog = builder.create();
		    dialog.show();
		 }
    	
    	@Override
    	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Writes cookies to persistent storage after each page so they survive an app restart.
            CookieSyncManager.getInstance().sync();
        }
        
    }
    
    // Object exposed to page scripts as "Android". Only @JavascriptInterface methods are callable
    // from the page, and they run on a WebView background thread.
    public class WebViewInterface{
        public static final int GOOGLE_STT = 1001;
        public static final int REQUEST_SETTING = 2001;

        private String mSttTargetId;
        private WebView mAppView;
        private Activity mContext;
        private int mSelectedIndex;

        private Intent mIntent;
        private TelephonyManager mTelephonyManager;

        public WebViewInterface(Activity context, WebView appView){
            this.mAppView = appView;
            this.mContext = context;
            mTelephonyManager = (TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        public WebViewInterface(Activity context, WebView appView, Intent intent){
            this.mAppView = appView;
            this.mContext = context;
            mTelephonyManager = (TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
            this.mIntent = intent;
        }

        @JavascriptInterface
        public void reloadPage() {
        	// Posting to the WebView moves loadUrl onto the main thread, which the bridge thread
        	// may not call directly.
        	mWebView.post(new Runnable() {
    	        @Override
    	        public void run() {
    	        	mWebView.loadUrl("https://" + DOMAIN);
    	        }
    	    });
        }
        
        @JavascriptInterface
        public void back() {
        	mContext.onBackPressed();
        }
        
        @JavascriptInterface
        public void finish() {
        	mContext.finish();
        }
        
        @JavascriptInterface
        public void toastLong(final String text) {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void toastShort(final String text) {
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
        
        @JavascriptInterface
        public void toast(int type, final String text) {
        	// Type 0 shows a long toast; any other value shows a short one.
        	if ( type == 0 )
        		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        	else
        		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getSttTargetId(){
            return mSttTargetId;
        }

        @JavascriptInterface
        public Uri open (final String source, final String uploadPath, final String fileField, final String previewFunction, final String resultFunction, final String valueField){
        	// Image upload is handed to the helper together with DOMAIN. The return value is
        	// always null, and the picked image reaches the helper through onActivityResult.
        	WebViewImageUploadHelper.getInstance(mContext, mAppView ).open(source,uploadPath,fileField,previewFunction,resultFunction,valueField,DOMAIN);
        	
            return null;
        }
        
        @JavascriptInterface
        public File send (final String value){
        	WebViewImageUploadHelper.getInstance(mContext, mAppView ).send(value);
        	
            return null;
        }
        
        @JavascriptInterface
        public Uri img_zoom (final String url){
        	// Opens the image in ImgPopActivity; null is always returned.
        	imgPop(url);		
            return null;
        }
        
        @JavascriptInterface
        public void getNewFcmKey (final String MP) {
        	// The number must be set before getNewFcm so that sendFcmId includes it; the user
        	// agent built in init does not change.
        	MY_PHONE_NUM = MP;
        	
        	getNewFcm();
        }
        
        @JavascriptInterface
		public String callPay() {
			
			// Without the card app, a dialog offers its store page; with it, callPayment launches
			// with its fixed values. Either way null is returned to the page.
			boolean result = isInstalledApplication();
			
			if(result == false) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setMessage("앱카드가 설치되어 있지 않습니다. 설치 페이지로 이동합니다.").setCancelable(false).setPositiveButton("설치",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("market://details?id=com.nice.appcard"));
								startActivity(marketIntent);
							}
						}).setNegativeButton("취소",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertD = alert.create();
				alertD.setTitle("설치알림");
				alertD.show();
			} else {
				callPayment();
			}
			
			Log.i("LOG", "" + result);
			return null;
		}
        
        @JavascriptInterface
        public String callPayReal(String compNo, String studNo, String totAmt, String vatAmt, String idCd, String partnerCd, String partnerId, String merchantCd, String catId, String callType) {
			// Same installation check as callPay, then callPaymentReal with the page's values. The
			// amounts arrive as strings and must parse as integers.
			boolean result = isInstalledApplication();
			Log.i("LOG", "=========================");
			
			if(result == false) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setMessage("앱카드가 설치되어 있지 않습니다. 설치 페이지로 이동합니다.").setCancelable(false).setPositiveButton("설치",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("market://details?id=com.nice.appcard"));
								startActivity(marketIntent);
							}
						}).setNegativeButton("취소",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertD = alert.create();
				alertD.setTitle("설치알림");
				alertD.show();
			} else {
				callPaymentReal(compNo, studNo, totAmt, vatAmt, idCd, partnerCd, partnerId, merchantCd, catId, callType);
			}
			
			Log.i("LOG", "" + result);
			return null;
        }
        
        @JavascriptInterface
        public String callPayRegist(String compNo, String studNo, String partnerCd, String partnerId, String merchantCd, String catId) {
			// Same installation check, then callPaymentReg; the outcome returns through
			// onActivityResult under EVENT_TYPE "PR".
			boolean result = isInstalledApplication();
			Log.i("LOG", "=========================");
			
			if(result == false) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setMessage("앱카드가 설치되어 있지 않습니다. 설치 페이지로 이동합니다.").setCancelable(false).setPositiveButton("설치",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("market://details?id=com.nice.appcard"));
								startActivity(marketIntent);
							}
						}).setNegativeButton("취소",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertD = alert.create();
				alertD.setTitle("설치알림");
				alertD.show();
			} else {
				callPaymentReg(compNo, studNo, partnerCd, partnerId, merchantCd, catId);
			}
			
			Log.i("LOG", "" + result);
			return null;
        }
    }

	// This method is empty and does not call setIntent, so getIntent() keeps returning the launch
	// intent; the data or "link" extras of later intents are not read.
	@Override
	public void onNewIntent(Intent intent) {
		
	}
}
