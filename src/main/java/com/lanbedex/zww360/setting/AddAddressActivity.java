/*
 * Collects a delivery address and sends it to the server, as a new entry or as an edit of an
 * existing one (intent extra "isedit"). Province, city and district names come from an XML asset.
 * That asset is parsed once into lookup maps, which feed a bottom dialog of three linked wheels:
 * turning the province wheel refreshes the cities, and turning the city wheel refreshes the
 * districts. Confirm validates the fields, then calls updateAddress or insertAddress, and either
 * one closes the screen on a success reply. When editing, the area passed in the intent is sent
 * unless the user confirmed a new one in the dialog.
 */
package com.lanbedex.zww360.setting;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbedex.zww360.R;
import com.lanbedex.zww360.base.BaseActivity;
import com.lanbedex.zww360.bean.CityModel;
import com.lanbedex.zww360.bean.DistrictModel;
import com.lanbedex.zww360.bean.ProvinceModel;
import com.lanbedex.zww360.utils.AppUtils;
import com.lanbedex.zww360.utils.ProvinceXmlHandler;
import com.lanbedex.zww360.view.TitleBar;
import com.lanbedex.zww360.wheel.ArrayWheelAdapter;
import com.lanbedex.zww360.wheel.OnWheelChangedListener;
import com.lanbedex.zww360.wheel.WheelView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class AddAddressActivity extends BaseActivity {

	@ViewInject(R.id.add_address_title_bar)
	private TitleBar titleBar;

	@ViewInject(R.id.ed_recipients)
	private EditText nameEdit;

	@ViewInject(R.id.ed_phone)
	private EditText phoneEdit;

	@ViewInject(R.id.ed_area)
	private TextView areaText;

	@ViewInject(R.id.ed_detail_address)
	private EditText detailEdit;

	private Dialog areaDialog;

	private String name;
	private String phone;
	private String province;
	private String city;
	private String county;
	private String street;
	/**
	 * Server id of the address being edited, or -1 when the intent carries none.
	 */
	private int addressId;
	private boolean isEdit;

	private String userId;
	private String token;

	/**
	 * A single Toast is reused so each new message replaces the text of the previous one.
	 */
	private Toast toast = null;

	/**
	 * Province names in XML order; an index on the province wheel is an index into this array.
	 */
	protected String[] provinceNames;
	/**
	 * Maps a province name to its city names, in the same order the city wheel shows them.
	 */
	protected Map<String, String[]> provinceCityMap = new HashMap<String, String[]>();
	/**
	 * Keyed by city name alone, so a later city with the same name overwrites an earlier entry.
	 */
	protected Map<String, String[]> cityDistrictMap = new HashMap<String, String[]>();
	/**
	 * District name to zipcode, also keyed by name alone.
	 */
	protected Map<String, String> districtZipcodeMap = new HashMap<String, String>();

	/**
	 * These four follow the wheels as they turn, not only when the dialog is confirmed.
	 */
	protected String selectedProvince;
	protected String selectedCity;
	protected String selectedDistrict = "";
	protected String selectedZipcode = "";

	/**
	 * Set only by the dialog's OK button; updateAddress uses it to choose between the wheel
	 * selection and the area passed in the intent.
	 */
	private boolean areaSelected = false;

	private WheelView provinceWheel;
	private WheelView cityWheel;
	private WheelView districtWheel;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_address;
	}

	@Override
	protected void initView() {
		titleBar.setTitleRes(R.string.add_address).hideRightViews().setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The maps and provinceNames must be filled before showAreaDialog runs, since the wheels
		// read them directly.
		loadProvinceData();
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListener() {
		isEdit = getIntent().getBooleanExtra("isedit", false);
		addressId = getIntent().getIntExtra("id", -1);
		name = getIntent().getStringExtra("name");
		phone = getIntent().getStringExtra("phone");
		province = getIntent().getStringExtra("province");
		city = getIntent().getStringExtra("city");
		county = getIntent().getStringExtra("county");
		street = getIntent().getStringExtra("street");

		if (isEdit) {
			nameEdit.setText(name);
			phoneEdit.setText(phone);
			// Parts are joined without separators, e.g. "A", "B", "C" shows as "ABC"; this
			// prefilled text also lets the area check in click pass without opening the dialog.
			areaText.setText(province + city + county);
			detailEdit.setText(street);
		}

		// Both values are attached to every insert and update request.
		userId = prefs.getString("userId");
		token = prefs.getString("token");
	}

	@Override
	public void click(View view) {
		switch (view.getId()) {
		case R.id.confirm_add_address:
			// 判断网络网络是否存在
			if (!AppUtils.isNetworkAvailable(this)) {
				showToast(getResources().getString(R.string.network_isnot_available));
				return;
			}
			if (nameEdit.getText().toString().equals("")) {
				showToast("请填写收件人");
				break;
			}
			if (phoneEdit.getText().toString().equals("")) {
				showToast("请填写电话号码");
				break;
			}
			// The format check comes after the emptiness check, so an empty field gets the more
			// specific message.
			if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString())) {
				showToast("请输入正确的手机号");
				break;
			}
			if (areaText.getText().toString().equals("")) {
				showToast("请选择所在区域");
				break;
			}
			if (detailEdit.getText().toString().equals("")) {
				showToast("请填写详细地址");
				break;
			}
			// Values are trimmed only here, after validation, just before sending.
			String inputName = nameEdit.getText().toString().trim();
			String inputPhone = phoneEdit.getText().toString().trim();
			String inputStreet = detailEdit.getText().toString().trim();
			if (isEdit) {
				updateAddress(inputName, inputPhone, inputStreet);
			} else {
				insertAddress(inputName, inputPhone, inputStreet);
			}
			break;
		case R.id.iv_select_area:
		case R.id.rl_area:
			showAreaDialog();
			break;
		}
	}

	private void updateAddress(String inputName, String inputPhone, String inputStreet) {
		RequestParams params = new RequestParams("https://www.claw-app.example:8080/icrane/api/addr/updateAddr");
		// The address id travels as a string body parameter alongside the other fields.
		params.addBodyParameter("id", addressId + "");
		params.addParameter("memberId", userId);// 用户id
		params.addParameter("receiverName", inputName);// 姓名
		params.addParameter("receiverPhone", inputPhone);// 电话
		// Example: editing an address in province P and confirming a new pick Q in the dialog
		// sends Q; closing the dialog with cancel leaves the flag false, so P is sent.
		if (areaSelected) {
			params.addParameter("province", selectedProvince);
		} else {
			params.addParameter("province", province);// 省市县
		}
		if (areaSelected) {
			params.addParameter("city", selectedCity);
		} else {
			params.addParameter("city", city);
		}
		if (areaSelected) {
			params.addParameter("county", selectedDistrict);
		} else {
			params.addParameter("county", county);
		}
		params.addParameter("street", inputStreet);// 详细地址
		params.addParameter("token", token);// token 用户凭证
		params.addHeader("head", "android");
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("", "更新地址--" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						showToast("更新地址成功");
						finish();
					} else {
						showToast("更新地址失败");
					}
				} catch (JSONException e) {
					showToast("更新地址异常");
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException httpException) {
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				// Transport errors reuse the add-address wording even though this is an update.
				showToast("添加地址错误");
			}

			@Override
			public void onFinished() {
			}
		});
	}

	private void insertAddress(String inputName, String inputPhone, String inputStreet) {
		RequestParams params = new RequestParams("https://www.claw-app.example:8080/icrane/api/addr/insertAddr");
		params.addBodyParameter("memberId", userId);
		params.addParameter("receiverName", inputName);
		params.addParameter("receiverPhone", inputPhone);
		// A new address always takes the wheel selection, since no intent area applies here.
		params.addParameter("province", selectedProvince);
		params.addParameter("city", selectedCity);
		params.addParameter("county", selectedDistrict);
		params.addParameter("street", inputStreet);
		params.addParameter("token", token);
		params.addHeader("head", "android");
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				Log.e("", "添加地址--" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						showToast("添加地址成功");
						finish();
					} else {
						showToast("添加地址失败");
					}
				} catch (JSONException e) {
					showToast("添加地址失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException httpException) {
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				showToast("添加地址失败");
			}

			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * 选择地址
	 */
	private void showAreaDialog() {
		// A fresh dialog and fresh wheels are built on each call, so no wheel state is carried
		// over from an earlier opening.
		areaDialog = new Dialog(this, R.style.dialog_share);
		areaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = LayoutInflater.from(this).inflate(R.layout.select_address_layout, null);
		areaDialog.setContentView(layout);
		Window dialogWindow = areaDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		// Clearing the decor padding plus MATCH_PARENT width lets the panel span the screen bottom
		// edge to edge.
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);

		provinceWheel = layout.findViewById(R.id.id_province);
		cityWheel = layout.findViewById(R.id.id_city);
		districtWheel = layout.findViewById(R.id.id_district);
		TextView okBtn = layout.findViewById(R.id.select_address_ok);
		TextView cancelBtn = layout.findViewById(R.id.select_address_cancel);

		// 添加change事件
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Province changes cascade through updateCities, which itself calls
				// updateDistricts; a district change only needs an index lookup in the current
				// city's list.
				if (wheel == provinceWheel) {
					updateCities();
				} else if (wheel == cityWheel) {
					updateDistricts();
				} else if (wheel == districtWheel) {
					// Relies on selectedCity already matching the city wheel, which
					// updateDistricts keeps true.
					selectedDistrict = cityDistrictMap.get(selectedCity)[newValue];
					selectedZipcode = districtZipcodeMap.get(selectedDistrict);
				}
			}
		};
		provinceWheel.addChangingListener(listener);
		cityWheel.addChangingListener(listener);
		districtWheel.addChangingListener(listener);

		// 设置adpater
		provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddAddressActivity.this, provinceNames));
		// 设置可见条目数量
		provinceWheel.setVisibleItems(7);
		// 设置可见条目数量
		cityWheel.setVisibleItems(7);
		// 设置可见条目数量
		districtWheel.setVisibleItems(7);
		// Fills the city and district wheels for the province wheel's current item before the
		// dialog is shown.
		updateCities();
		updateDistricts();

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The area text is built from the current selection fields, the same ones
				// insertAddress sends.
				areaSelected = true;
				areaText.setText(selectedProvince + selectedCity + selectedDistrict);
				areaDialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				areaDialog.dismiss();
			}
		});

		areaDialog.show();
	}

	private void updateDistricts() {
		// Needs selectedProvince to be current, so updateCities must run before this whenever the
		// province changes.
		int pCurrent = cityWheel.getCurrentItem();
		selectedCity = provinceCityMap.get(selectedProvince)[pCurrent];
		String[] areas = cityDistrictMap.get(selectedCity);

		// A city with no districts gets one blank row so the wheel still has an item.
		if (areas == null) {
			areas = new String[] { "" };
		}
		districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddAddressActivity.this, areas));
		districtWheel.setCurrentItem(0);

		String[] districtArr = cityDistrictMap.get(selectedCity);
		// The fields are set from the real list, not the placeholder, so a city without districts
		// leaves them empty strings.
		if (districtArr != null && districtArr.length > 0) {
			selectedDistrict = cityDistrictMap.get(selectedCity)[0];
			selectedZipcode = districtZipcodeMap.get(selectedDistrict);
		} else {
			selectedDistrict = "";
			selectedZipcode = "";
		}
	}

	private void updateCities() {
		int pCurrent = provinceWheel.getCurrentItem();
		// The province wheel index is used directly as an index into provinceNames.
		selectedProvince = provinceNames[pCurrent];
		String[] cities = provinceCityMap.get(selectedProvince);
		if (cities == null) {
			cities = new String[] { "" };
		}

		cityWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// Resetting to the first city keeps the city index valid for the new province's possibly
		// shorter list.
		cityWheel.setCurrentItem(0);
		updateDistricts();
	}

	/**
	 * ProvinceXmlHandler turns the asset into ProvinceModel objects through SAX callbacks. The
	 * first province, city and district become the default selection. The nested loops then
	 * flatten the tree into name arrays and maps.
	 */
	protected void loadProvinceData() {
		InputStream inputStream = null;
		AssetManager assetManager = getAssets();
		List<ProvinceModel> provinces = null;
		try {
			inputStream = assetManager.open("province_data.xml");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			ProvinceXmlHandler handler = new ProvinceXmlHandler();
			parser.parse(inputStream, handler);
			inputStream.close();
			provinces = handler.getProvinceList();
			if (null != provinces && !provinces.isEmpty()) {
				selectedProvince = provinces.get(0).getName();
				List<CityModel> cities = provinces.get(0).getCityList();
				if (null != cities && !cities.isEmpty()) {
					selectedCity = cities.get(0).getName();
					List<DistrictModel> districts = cities.get(0).getDistrictList();
					// Assumes the first city has at least one district.
					selectedDistrict = districts.get(0).getName();
					selectedZipcode = districts.get(0).getZipcode();
				}
			}
			// Every province and city gets a map entry, even with an empty list, so later lookups
			// by a parsed name find an array.
			provinceNames = new String[provinces.size()];
			for (int i = 0; i < provinces.size(); i++) {
				provinceNames[i] = provinces.get(i).getName();
				List<CityModel> cityList = provinces.get(i).getCityList();
				String[] cityNames = new String[cityList.size()];
				for (int j = 0; j < cityList.size(); j++) {
					cityNames[j] = cityList.get(j).getName();
					List<DistrictModel> districtList = cityList.get(j).getDistrictList();
					String[] distrinctNameArray = new String[districtList.size()];
					DistrictModel[] distrinctArray = new DistrictModel[districtList.size()];
					for (int k = 0; k < districtList.size(); k++) {
						DistrictModel districtModel = new DistrictModel(districtList.get(k).getName(),
								districtList.get(k).getZipcode());
						districtZipcodeMap.put(districtList.get(k).getName(), districtList.get(k).getZipcode());
						distrinctArray[k] = districtModel;
						distrinctNameArray[k] = districtModel.getName();
					}
					cityDistrictMap.put(cityNames[j], distrinctNameArray);
				}
				provinceCityMap.put(provinces.get(i).getName(), cityNames);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void showToast(CharSequence obj) {
		if (toast == null) {
			toast = Toast.makeText(this, obj, Toast.LENGTH_SHORT);
		}
		toast.setText(obj);
		toast.show();
	}
}
