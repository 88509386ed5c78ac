/*
 * Lets the user edit nickname, gender, birthday and avatar. initView fills the form from stored
 * preferences, and initData wires the photo dialog to start either a camera capture or an album
 * pick. onActivityResult passes either image to a system crop activity, then shows, stores and
 * uploads the cropped file. The sex dialog and the date picker update gender and the birthday
 * text. The confirm button posts all three fields, and only a success reply writes them back to
 * preferences and the shared user bean.
 */
package com.lanbedex.zww360.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.base.GlobalApplication;
import com.lanbedex.zww360.bean.UserBean;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.view.FilePathUtils;
import com.lanbedex.zww360.view.RoundedCornersTransformation;
import com.lanbedex.zww360.view.SelectImgDialog;
import com.lanbedex.zww360.view.TitleBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改用户信息界面
 *
 */
public class ModifiyUserInfor extends BaseActivity {

	/**
	 * Set first in initView and used as the Context for FileProvider, Glide and dialogs from
	 * inside anonymous callbacks.
	 */
	private ModifiyUserInfor activity;
	
	@ViewInject(R.id.title_bar_modify_user_info)
	private TitleBar titleBar;
	@ViewInject(R.id.modify_user_photo)
	private ImageView userPhoto;
	@ViewInject(R.id.user_nicheng)
	private EditText nicknameEdit;
	@ViewInject(R.id.modify_user_sex)
	private TextView sexText;
	@ViewInject(R.id.user_birthday)
	private TextView birthdayText;

	private SelectImgDialog photoDialog;

	/**
	 * All five are read from prefs in initView. gender later changes to "f" or "m" through the sex
	 * dialog, and it is the value submitUpdate sends.
	 */
	private String nickname;//昵称
	private String gender;//性别
	private String birthday;//生日
	private String userId;//用户id
	private String token;//登录秘钥

	/**
	 * Set only by loadAvatar once the cropped file exists; the same value goes to prefs and the
	 * user bean before the upload.
	 */
	private String iconRealPath = "";// 真实头像路径

	/**
	 * File the camera is asked to write; the REQUEST_CAMERA branch reads it to build the crop
	 * input.
	 */
	private String cameraImagePath;
	/**
	 * File the crop activity writes to, chosen in cropImage before the crop starts and loaded by
	 * the REQUEST_CROP branch.
	 */
	private String cropImagePath;

	private final String imageMimeType = "image/*";
	/**
	 * Stays null when external storage was not mounted during initView; onCameraSelected then only
	 * shows a toast.
	 */
	private File tempDir;
	private final String tempDirPath = "zww360/temp/";
	
	/**
	 * Request codes matched in onActivityResult; each must differ from the others and from the 0
	 * case there.
	 */
	private final int REQUEST_CAMERA = 10;
	private final int REQUEST_ALBUM = 11;
	private final int REQUEST_CROP = 13;

    /**
     * sex mirrors gender after a dialog choice; sexLabels index 0 is female and 1 is male,
     * matching the two radio cases.
     */
    private String sex;
    private String[] sexLabels = new String[] { "女", "男" };
	/**
	 * Date picker state; month is zero-based as Calendar and DatePicker give it, so
	 * updateBirthdayText adds 1.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Passed to showDialog and matched in onCreateDialog.
	 */
	private final int dateDialogId = 1;


	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	  
    /**
     * Stores the picked date and rewrites the label, e.g. year 2000, month 0, day 5 shows as
     * 2000-1-5.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            ModifiyUserInfor.this.year = year;
            ModifiyUserInfor.this.month = month;
            ModifiyUserInfor.this.day = day;
            
            updateBirthdayText();
        }
        
    };



	@Override
	protected int getLayoutId() {
		return R.layout.modify_userinfor;
	}

	/**
	 * 初始化控件
	 */
	@Override
	protected void initView() {

		activity = this;

		titleBar.setTitle("用户信息").setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}).hideRightViews();

		// Must exist before initData attaches its listener.
		photoDialog = new SelectImgDialog(this);
		photoDialog.getWindow().setGravity(Gravity.BOTTOM);

		// 头像临时目录初始化
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Temp folder for camera and crop files; when storage is not mounted tempDir stays
			// null.
			tempDir = new File(Environment.getExternalStorageDirectory(), tempDirPath);
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
		}

		sexText.setTypeface(GlobalApplication.sansSerifTypeface);
		birthdayText.setTypeface(GlobalApplication.sansSerifTypeface);
		
		// The isEmpty checks below assume each stored value comes back as a non-null string.
		nickname = prefs.getString("Sname");
		gender = prefs.getString("Sgender");
		birthday = prefs.getString("Sbirthday");
		userId=prefs.getString("userId");
		token=prefs.getString("token");

		
		
		if (!nickname.isEmpty()) {
			nicknameEdit.setText(nickname);
		}
		if (!gender.isEmpty()) {
			Log.i("TAG", "性别"+gender );
			// Only the codes "f" and "m" map to labels; any other stored value leaves the sex text
			// as the layout sets it.
			if (gender.equals("f")) {
				sexText.setText("女");
			}
			if (gender.equals("m")) {
				sexText.setText("男");
			}
		}
		if (!birthday.isEmpty()) {
			birthdayText.setText(birthday);
		}

	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void initData() {
		photoDialog.setListener(new SelectImgDialog.SelectImgListener() {
			@Override
			@SuppressLint({"SimpleDateFormat", "ShowToast"})
			public void onCameraSelected() {
				// Without a temp folder there is nowhere for the camera to write its file.
				if (tempDir == null) {
					showToast("外部存储不存在");
				} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						String fileName;
						// The file is named by a timestamp to the second, so two captures within
						// the same second reuse one name.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						fileName = sdf.format(new Date());
						File file = new File(tempDir, "temp_" + fileName + ".jpg");
						cameraImagePath = file.getPath();

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						Uri uri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
						} else {
							uri = Uri.fromFile(file);
						}

						intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
						// EXTRA_OUTPUT makes the camera write the full image to the file instead
						// of returning a thumbnail.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, REQUEST_CAMERA);
					} catch (ActivityNotFoundException e) {
					}
				}
			}

			@Override
			public void onAlbumSelected() {
				// Any image type may be picked; the returned content URI is resolved to a file
				// path in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(imageMimeType);
				startActivityForResult(intent, REQUEST_ALBUM);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera and album branches each turn their image into a URI for cropImage, which
		// starts REQUEST_CROP; that result then loads the cropped file.
		switch (requestCode) {
		case 0: {
			if (data != null) {
				data.getStringExtra("paths");
			}
		}
			break;

		case REQUEST_CAMERA: {
			// RESULT_OK means the camera wrote to cameraImagePath, which was set just before it
			// started.
			if (resultCode == RESULT_OK && cameraImagePath != null) {
				File file = new File(cameraImagePath);
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(this, "com.lanbedex.zww360.fileprovider", file);
				} else {
					uri = Uri.fromFile(file);
				}
				cropImage(uri);
			}
		}
			break;
		case REQUEST_ALBUM: {
			if (data != null) {
				// The picked content URI is resolved to a file path, then wrapped again as a URI
				// the crop activity can open.
				String path = FilePathUtils.getPath(this,data.getData());
				File file = new File(path);
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
				} else {
					uri = Uri.fromFile(file);
				}

				cropImage(uri);	
				}
		}
			break;
		case REQUEST_CROP: {
			// loadAvatar does nothing if the file at cropImagePath does not exist.
			loadAvatar(cropImagePath, userPhoto);
		}
			break;

		}
	}

	/**
	 * Starts the system crop action on the given image, asking for a 512x512 JPEG written to a new
	 * tailor_ file in tempDir.
	 */
	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, imageMimeType);
		intent.putExtra("crop", "true");
		if (Build.MANUFACTURER.contains("HUAWEI")) {
			intent.putExtra("aspectX", 9998);
			intent.putExtra("aspectY", 9999);
		} else {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		intent.putExtra("scale", true);

		String fileName;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		fileName = sdf.format(new Date());
		File file = new File(tempDir, "tailor_" + fileName + ".jpg");
		// Stored before the crop starts so the REQUEST_CROP branch knows which file to load.
		cropImagePath = file.getPath();

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // With return-data false the bitmap stays out of the result intent; the image is read from
        // the EXTRA_OUTPUT file instead.
        intent.putExtra( "return-data", false );  
        intent.putExtra( "outputFormat", Bitmap.CompressFormat.JPEG.toString() );  
        intent.putExtra("noFaceDetection", true);
		// Lets the crop app read the content URI passed in from the camera or album branch.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * 加载图片到头像栏
	 * 
	 * @param path
	 * @param imageView
	 */
	private void loadAvatar(String path, ImageView imageView) {
		// An empty path or a missing file does nothing. Otherwise the file is shown, stored and
		// uploaded, in that order.
		if (!path.isEmpty()) {
			File file = new File(path);
			if (file.exists()) {

				iconRealPath = path;
				Glide.with(activity).load(file).error(R.drawable.mine_bgimage_avatar)
						.transform(new RoundedCornersTransformation(activity, 15)).into(imageView);
				// The local path is saved first; a successful upload later replaces the prefs
				// value with the server's fileUrl.
				GlobalApplication.getInstance().getUserBean().setIconRealPath(iconRealPath);
				prefs.putString("iconRealPath", iconRealPath);
				uploadAvatar(iconRealPath);
			}
		}
	}

	/**
	 * 初始化生日选择的默认日期
	 */
	@Override
	protected void initListener() {
		// Seeds the date picker with today, so the first dialog opens on the current date.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are reported to the analytics agent in pairs.
		com.umeng.analytics.MobclickAgent.onResume(this);
		
		  // Reloads the avatar on every resume. The prefs value may be a local path or, after a
		  // successful upload, the server URL; a failed load falls back to the default image.
		  Glide.with(this).load(prefs.getString("iconRealPath"))
		  .error(R.drawable.square_defaut_player_img).transform(new
				  RoundedCornersTransformation(this, 15)).into(userPhoto);
		 
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(this);

	}

	@Override
	public void click(View v) {
		// Taps are dispatched by view id: avatar opens the photo dialog, sex the choice dialog,
		// birthday the date picker, and confirm submits.
		switch (v.getId()) {
		case R.id.modify_user_photo:
			photoDialog.show();
			break;
		case R.id.modify_user_sex:
			Log.i("TAG", "ber-->"+GlobalApplication.getInstance().getUserBean().getBirthday());
			
			showSexDialog();
			break;
		case R.id.modify_userinfor_conform:
			System.out.println("昵称："+nicknameEdit.getText());
			System.out.println("性别："+sex);
			System.out.println("性别："+birthdayText.getText());
		
			
			submitUpdate();
			break;
		case R.id.user_birthday:
			  // showDialog builds the dialog through onCreateDialog on first use and reuses it
			  // afterwards, so year, month and day are read only that first time.
			  showDialog(dateDialogId);
		
			break;
		}
	}

	
	/**
	 * Posts the file with the member id and token taken from the global application, plus the same
	 * head=android header as submitUpdate.
	 */
	private void uploadAvatar(String iconRealPath) {
		RequestParams params = new RequestParams("https://api.example:8080/icrane/api/member/info/uploadPortrait");
		params.addBodyParameter("memberId","" + GlobalApplication.getInstance().getUserBean().getId());
		params.addParameter("file",new File(iconRealPath));
		params.addParameter("token", GlobalApplication.getInstance().getToken());
		params.addHeader("head", "android");
		x.http().post(params,new Callback.CommonCallback<String>(){
			@Override
			public void onFinished() {
				
			}
			
			@Override
			public void onError(Throwable e, boolean isOnCallback) {
				Log.e("", "头像设置异常");
			}
			
			@Override
			public void onCancelled(Callback.CancelledException cancelled) {
				
			}
			
			@Override
			public void onSuccess(String result) {
				Log.e("", "上传头像--->"+result);
				try {
					JSONObject json=new JSONObject(result);
					// On success the server's fileUrl replaces the local path in prefs; a false
					// flag or an unparsable body only shows a toast.
					boolean success=json.getBoolean("success");
					if(success){
						//头像路径
						String fileUrl=json.getString("fileUrl");
						prefs.putString("iconRealPath", fileUrl);
						showToast("头像设置成功");
					}else{
						showToast("头像设置失败");
						return;
					}
				} catch (JSONException e) {
					showToast("头像设置异常");
				}
			}
		});
	}


	/**
	 * 提交修改个人信息
	 */
	private void submitUpdate() {

		//判断文本框是否为空提示用户输入
		if(nicknameEdit.length()==0){
			// Checks run in the order nickname, sex, birthday and stop at the first empty one with
			// its own toast.
			showToast("输入内容不能为空");
			return;
		}else if(sexText.length()==0){
			showToast("请选择性别");
			return;
		}else if(birthdayText.length()==0){
			showToast("请选择生日");
			return;
		}else{
		// The loading indicator is stopped in onFinished, which xUtils calls after success, error
		// or cancel.
		showLoading("正在提交...");
		RequestParams params =new  RequestParams("https://api.example:8080/icrane/api/member/info/updateMember");
		params.addBodyParameter("memberId",String.valueOf(userId));
		params.addParameter("name",nicknameEdit.getText());
		// gender holds the stored code or the latest dialog choice.
		params.addParameter("gender", gender);
		params.addParameter("birthday", birthdayText.getText());
		params.addParameter("token", token);
		params.addHeader("head", "android");
		x.http().post(params,new Callback.CommonCallback<String>(){

			@Override
			public void onFinished() {
				stopLoading();
			}
			@Override
			public void onError(Throwable e, boolean isOnCallback) {
				
			}

			@Override
			public void onSuccess(String result) {
				Log.e("", "邀请数据成功"+result);
				try {
					JSONObject json = new JSONObject(result);
					boolean success = json.getBoolean("success");
					// Prefs and the in-memory user bean are updated, and the screen closed, only
					// when success is true; a false flag leaves everything unchanged.
					if(success){
						prefs.putString("Sname", nicknameEdit.getText().toString());
						prefs.putString("Sgender", gender);
						prefs.putString("Sbirthday", birthdayText.getText().toString());
						//判断用户的bean对象是否为空,不为空说明用户已经登录了,进行更新数据
						if (GlobalApplication.getInstance().getUserBean() != null) {
							//获取单例模式
							UserBean userBean = GlobalApplication.getInstance().getUserBean();
							userBean.setName(nicknameEdit.getText().toString());
							userBean.setGender(gender);
							userBean.setBirthday(birthdayText.getText().toString());
						}
						AppUtils.showToast("修改成功", activity);
						finish();
					
					}
				} catch (JSONException e) {
					
					AppUtils.showToast("修改个人信息失败", activity);
				
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cancelled) {
				
			}
		});
		
	}
	}

	/**
	 * The first call creates the toast; later calls change its text and show it again.
	 */
	private void showToast(CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		toast.setText(text);
		toast.show();
	}

	/**
	 * Only dateDialogId builds a dialog; any other id returns null.
	 */
	@Override
	 protected Dialog onCreateDialog(int id)
	    {
	        Dialog dialog = null;
	        switch (id)
	        {
	            case dateDialogId:
	                dialog = new DatePickerDialog(this, this.dateSetListener, year, month, day);
	                break;
	        }
	        return dialog;
	    }
	public void updateBirthdayText() {
       // No zero padding is added, e.g. year 2001, month 11, day 3 gives 2001-12-3.
       birthdayText.setText(new StringBuffer().append(this.year).append("-").append(this.month + 1).append("-").append(this.day));
    }
	 /**
	  * Builds a centred two-option dialog and prechecks the current gender. A new choice updates
	  * sex, gender and the label, then dismisses.
	  */
	 private void showSexDialog() {
         // 显示自定义对话框
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         View view = View.inflate(activity, R.layout.dialog_sex_choose, null);
         
         final AlertDialog dialog = builder.create();
         Window window = dialog.getWindow();
         dialog.setView(view);// 将自定义的布局文件设置给dialog
         dialog.setCancelable(true);//允许取消对话框
         window.setGravity(Gravity.CENTER);//居中显示
         
         RadioGroup radioGroup=view.findViewById(R.id.radio_group_sex);
         RadioButton radioButtonFemale=view.findViewById(R.id.radio_button_female);
         RadioButton radioButtonMale=view.findViewById(R.id.radio_button_male);
         
         radioButtonFemale.setTypeface(GlobalApplication.sansSerifTypeface);
 		 radioButtonMale.setTypeface(GlobalApplication.sansSerifTypeface);
 		 // Prechecking happens before the listener is attached, so it does not fire
 		 // onCheckedChanged.
 		 if("f".equals(gender)){
 			radioButtonFemale.setChecked(true);
 		 }else if("m".equals(gender)){
 			radioButtonMale.setChecked(true);
 		 }
         
		 radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tapping the already checked button fires no change, so the dialog then stays
				// open until cancelled.
				switch (checkedId) {
				case R.id.radio_button_female:
					sex = "f";
					sexText.setText(sexLabels[0]);
					gender = sex;
					dialog.dismiss();
					break;
				case R.id.radio_button_male:
					sex = "m";
					sexText.setText(sexLabels[1]);
					gender = sex;
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		 
         dialog.show();
	}
}
