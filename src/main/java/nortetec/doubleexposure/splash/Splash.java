/*
 * Serves as the editor's home screen. On creation it writes start keys to preferences, queues the
 * one-time asset copy and the frame load on a background thread, and fetches a remote app list
 * whose entries 6 to 8 fill three promotional slots. The start (mirror), blend and sticker buttons
 * each open the system image picker with their own request code, and onActivityResult sends the
 * picked image to the matching editor. The static lists outlive this activity and can be reached
 * from other classes. Parsed app lists are also saved as JSON in the default preferences under
 * topPrefKey and bottomPrefKey.
 */
package nortetec.doubleexposure.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetec.doubleexposure.R;
import nortetec.doubleexposure.activity.CropActivity;
import nortetec.doubleexposure.activity.MirrorActivity;
import nortetec.doubleexposure.activity.StickerActivity;

import unnamed.AppData;
import unnamed.AppItem;
import unnamed.AssetUtils;
import unnamed.CommonUtils;
import unnamed.FrameItem;
import unnamed.FrameRepository;
import unnamed.ImageUtils;
import unnamed.JsonFetcher;

public class Splash extends AppCompatActivity {
	/**
	 * Set to true in populateList as soon as the fetch returns a JSON object, even if parsing that
	 * object then fails.
	 */
	boolean internetLoaded = false;

	/**
	 * topApps takes entries 0 to 8 of the fetched array and bottomApps takes the rest; being
	 * static, both are emptied again whenever a new loader starts.
	 */
	public static ArrayList<AppItem> topApps = new ArrayList<AppItem>();
	public static ArrayList<AppItem> bottomApps = new ArrayList<AppItem>();
	/**
	 * Keys of the fetched JSON: a top-level array under "data" whose objects must each carry the
	 * four fields below.
	 */
	static String jsonDataKey = "data";
	static String appNameKey = "app_name";
	static String appLinkKey = "app_link";
	static String appIconKey = "app_icon";
	static String accountLinkKey = "account_link";
	/**
	 * WelcomeActivity declares the same two values, so both screens overwrite the same saved
	 * lists.
	 */
	public static String topPrefKey = "applistmain";
	public static String bottomPrefKey = "appgridback";
	private ImageView startImage;
	private ImageView creationImage;
	private ImageView stickerImage;
	private ImageView serviceImage1;
	private ImageView serviceImage2;
	private ImageView serviceImage3;
	public static Bitmap sharedBitmap;
	public static ArrayList<String> stringItems = new ArrayList<String>();
	/**
	 * FrameLoader replaces this reference from a background thread, so right after onCreate a
	 * reader may still see the previous list.
	 */
	public static ArrayList<FrameItem> frameItems = new ArrayList<FrameItem>();
	/**
	 * Because the list is static, the contains check in onCreate stops "emoji" from being added
	 * again each time the activity is created.
	 */
	public static ArrayList<String> categoryNames = new ArrayList<String>();

	public static int counter=0;


	public TextView serviceText1,serviceText2,serviceText3;

	SharedPreferences prefs;
	SharedPreferences.Editor prefEditor;
	Animation slideInAnim;
	Animation slideOutAnim;
	/**
	 * The outer instance, used as the Context by the Runnable inner classes.
	 */
	Activity activity  = this;

	/**
	 * Request codes match the pickers set up in onCreate: 1 is blend (crop), 2 is mirror and 3 is
	 * sticker. A cancelled pick, or one with no Uri, opens nothing; a mirror or sticker pick whose
	 * file path can't be read shows the sdcard error instead.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && null != data
				&& data.getData() != null) {
			// The blend route resolves no file path; it stores the Uri in AppData for CropActivity
			// instead of passing it as an extra.
			AppData.selectedImageUri = data.getData();

			Intent i = new Intent(this, CropActivity.class);
			startActivity(i);
		} else if (requestCode == 2 && resultCode == RESULT_OK && null != data
				&& data.getData() != null) {
			// Get the Image from data

			Uri selectedImage = data.getData();
			// The mirror and sticker routes turn the Uri into a file path and pass it to the
			// editor as the "imgList" extra.
			String imgDecodableString = ImageUtils.pickedPath(this, selectedImage);
			if (imgDecodableString == null) {
				Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_SHORT).show();
				return;
			}

			CommonUtils.onMirrorImagePicked(Splash.this);

			Intent i = new Intent(this, MirrorActivity.class);
			i.putExtra("imgList", imgDecodableString);
			startActivity(i);

		}
		else if (requestCode == 3 && resultCode == RESULT_OK && null != data
				&& data.getData() != null) {
			// Get the Image from data

			Uri selectedImage = data.getData();
			String imgDecodableString = ImageUtils.pickedPath(this, selectedImage);
			if (imgDecodableString == null) {
				Toast.makeText(this, R.string.sdcard_error, Toast.LENGTH_SHORT).show();
				return;
			}

			CommonUtils.onStickerImagePicked(Splash.this);

			Intent i = new Intent(this, StickerActivity.class);
			i.putExtra("imgList", imgDecodableString);
			startActivity(i);

		}
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Splash.this,
				Exit_Activity.class);
		// Back opens Exit_Activity instead of finishing. CLEAR_TOP finishes any activities above
		// an existing Exit_Activity in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// adView is a static field in CommonUtils, and this check covers the case where it was
		// never set.
		if (CommonUtils.adView != null) {
			CommonUtils.adView.destroy();

		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		setContentView(R.layout.splash);


		prefs = getSharedPreferences(AppData.prefsName, Context.MODE_PRIVATE);
		prefEditor = prefs.edit();
		// Each start key is stored with itself as its value. commit writes synchronously before
		// onCreate goes on.
		prefEditor.putString(AppData.startKeyPrimary, AppData.startKeyPrimary);
		prefEditor.putString(AppData.startKeySecondary, AppData.startKeySecondary);
		prefEditor.putString(AppData.startKeyTertiary, AppData.startKeyTertiary);
		prefEditor.commit();

		 slideInAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.anim_slide_in_right);
		 slideOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.anim_slide_out_left);

		// The first-run flag lives in a separate "app_pic" file and defaults to true, so the first
		// launch after install takes the copy branch.
		SharedPreferences prefCopyCheck = getSharedPreferences("app_pic", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorCopyCheck = prefCopyCheck.edit();
		boolean check = prefCopyCheck.getBoolean(AppData.firstRunKey, true);

		// copy the bundled assets only on the first launch
		if(check){
			AssetCopier copier = new AssetCopier();
			AsyncTask.execute(copier);
			// The flag is written as soon as the copy is queued, not when the copy finishes.
			editorCopyCheck.putBoolean(AppData.firstRunKey, false);
			editorCopyCheck.commit();
		}

		// AsyncTask.execute(Runnable) uses AsyncTask's serial default executor, so the frame load
		// starts only after any asset copy has ended.
		AsyncTask.execute(new FrameLoader());

		if (!categoryNames.contains("emoji")) {
			categoryNames.add("emoji");
		}

		startImage = (ImageView) findViewById(R.id.img_start);
		creationImage = (ImageView) findViewById(R.id.img_creation);
		stickerImage = (ImageView) findViewById(R.id.img_sticker);
		serviceImage1 = (ImageView)findViewById(R.id.serivce_1);
		serviceImage2 = (ImageView)findViewById(R.id.serivce_2);
		serviceImage3 = (ImageView)findViewById(R.id.serivce_3);
		serviceText1 = (TextView)findViewById(R.id.txtS_1);
		serviceText2 = (TextView)findViewById(R.id.txtS_2);
		serviceText3 = (TextView)findViewById(R.id.txtS_3);

		// The loader goes on the same serial executor, so the fetch waits for the copy and frame
		// tasks. Its onPostExecute writes to the service views, which is why they are looked up
		// first.
		new SplashAppLoader(CommonUtils.appListUrl, this).execute();

		serviceImage1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonUtils.isOnline(Splash.this)) {
					try {
						// Slot 1 opens topApps entry 6. With seven or fewer entries loaded, get
						// throws, and the empty catch makes the tap do nothing.
						Uri uri = Uri.parse(topApps.get(6).getAppLink()
								.toString());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
					}

				} else {
					Toast.makeText(Splash.this, "Start Internet Connection",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		serviceImage2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonUtils.isOnline(Splash.this)) {
					try {
						// Slot 2 uses entry 7 and behaves the same way when the list is too short.
						Uri uri = Uri.parse(topApps.get(7).getAppLink()
								.toString());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
					}

				} else {
					Toast.makeText(Splash.this, "Start Internet Connection",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		serviceImage3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CommonUtils.isOnline(Splash.this)) {
					try {
						// Slot 3 uses entry 8.
						Uri uri = Uri.parse(topApps.get(8).getAppLink()
								.toString());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e) {
					}

				} else {
					Toast.makeText(Splash.this, "Start Internet Connection",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		startImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_PICK);
				// Request code 2 sends the pick to the mirror branch of onActivityResult, not to
				// the blend branch.
				startActivityForResult(i, 2);
				overridePendingTransition(R.anim.anim_slide_in_left,
						R.anim.anim_slide_out_left);
			}
		});

		findViewById(R.id.img_blend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_PICK);
				// Request code 1 leads to CropActivity.
				startActivityForResult(i, 1);
				overridePendingTransition(R.anim.anim_slide_in_left,
						R.anim.anim_slide_out_left);

			}
		});

		creationImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), MyCreationActivity.class);
				startActivity(i);

			}
		});

		stickerImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_PICK);
				// Request code 3 leads to StickerActivity.
				startActivityForResult(i, 3);
				overridePendingTransition(R.anim.anim_slide_in_left,
						R.anim.anim_slide_out_left);

			}
		});

	}

	/**
	 * Returns null when nothing has been saved under listName, because Gson maps a null JSON
	 * string to null.
	 */
	public static ArrayList<AppItem> loadList(Context context, String listName){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return new Gson().fromJson(prefs.getString(listName, null), new TypeToken<ArrayList<AppItem>>() {
		}.getType());
	}

	/**
	 * Serialises the whole list and commits synchronously, replacing whatever was stored under
	 * listName before.
	 */
	void saveList(Context mContext, ArrayList<AppItem> mList, String listName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(mList);
		editor.putString(listName, json);
		editor.commit();
	}
	class AssetCopier implements Runnable {


		@Override
		public void run() {

			// Each asset folder is copied to a destination of the same name, and setupAssets runs
			// after the three copies.
			AssetUtils.copyAssetFolder(activity, "MirrorFrame", "MirrorFrame");
			AssetUtils.copyAssetFolder(activity, "blend", "blend");
			AssetUtils.copyAssetFolder(activity, "overlay", "overlay");
			AssetUtils.setupAssets(activity);
		}

	}

	class FrameLoader implements Runnable{

		@Override
		public void run() {
			frameItems = FrameRepository.loadFrames(activity);
		}

	}

	class SplashAppLoader extends AsyncTask<String, String, JSONObject> {

		String url;
		Context context;
		JSONArray jsonArray = new JSONArray();

		SplashAppLoader(String url, Context context){
			this.url = url;
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing happens on the UI thread before the fetch, so the lists stay empty while
			// the fetch runs and after it fails.
			topApps.clear();
			bottomApps.clear();
		}

		@Override
		protected JSONObject doInBackground(String... strings) {
			// Runs off the UI thread. A null result is treated as a failed fetch by populateList.
			return new JsonFetcher().fetchJson(url);
		}
		protected void onPostExecute(JSONObject js) {
			populateList(js);
		}
		protected void populateList(JSONObject js) {
			if (js != null) {
				internetLoaded = true;
				try {
					// A missing "data" array, or a missing key in any entry, throws JSONException.
					// That ends the loop, but entries already added are kept and fill the slots.
					jsonArray = js.getJSONArray(jsonDataKey);
					for(int i=0; i<jsonArray.length(); i++) {
						AppItem app = new AppItem();
						JSONObject obj = jsonArray.getJSONObject(i);
						String appName = obj.getString(appNameKey);
						String appLink = obj.getString(appLinkKey);
						String accountLink = obj.getString(accountLinkKey);
						String appIcon = obj.getString(appIconKey);
						app.setAppName(appName);
						app.setAppLink(appLink);
						app.setAccountLink(accountLink);
						app.setAppIcon(appIcon);
						// Example: with 12 entries, indices 0 to 8 go to topApps (9 items) and 9
						// to 11 go to bottomApps (3 items).
						if(i<9) {
							topApps.add(app);
							// The list is saved after every add, so the stored JSON grows entry by
							// entry. If parsing stops part way, the prefix parsed so far stays
							// saved.
							saveList(context, topApps, topPrefKey);
						}
						else if(i>8) {
							bottomApps.add(app);
							saveList(context, bottomApps, bottomPrefKey);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

					// A slot is filled only if topApps reached its index. For example, with 8
					// entries only slots 1 and 2 get an icon and name, and slot 3 keeps its layout
					// state. Glide loads the icon URL asynchronously.
					if(topApps.size()>6){
						Glide.with(Splash.this).load(topApps.get(6).getAppIcon()).into(serviceImage1);
						serviceText1.setText(topApps.get(6).getAppName());
						serviceImage1.setVisibility(View.VISIBLE);

					}
					if(topApps.size()>7){
						Glide.with(Splash.this).load(topApps.get(7).getAppIcon()).into(serviceImage2);
						serviceText2.setText(topApps.get(7).getAppName());
						serviceImage2.setVisibility(View.VISIBLE);

					}
					if(topApps.size()>8){
						Glide.with(Splash.this).load(topApps.get(8).getAppIcon()).into(serviceImage3);
						serviceText3.setText(topApps.get(8).getAppName());
						serviceImage3.setVisibility(View.VISIBLE);

					}
			}
		}
	}



	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
