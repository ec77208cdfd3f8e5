/*
 * Builds the checkout screen from the order held in the PaySession singleton: order and pay
 * amounts, a grid of pay types, and, when the order names a previously used pay type, a
 * recent/more tab pair with input fields for that type and a pay button. createContentView does
 * all setup in one pass, and the previously used type is removed from the grid list so it appears
 * only under the recent tab. Input fields are CollectView objects kept in paytypeViews in display
 * order. The pay button walks that list to validate, join id=value pairs, Base64-encode them and
 * submit through PayLauncher or PayApiClient. Tab visibility is driven by the recentVisible and
 * moreVisible flags.
 */
package com.talvaren.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.ElementField;
import com.talvaren.lib.model.NameTypeInfo;
import com.talvaren.lib.model.OrderInfo;
import com.talvaren.lib.model.PageLayout;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.model.ShowElement;
import com.talvaren.lib.network.PayApiClient;
import com.talvaren.lib.network.PayFlowHandler;
import com.talvaren.lib.network.request.impl.PayOrderRequest;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.session.PayLauncher;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;
import com.talvaren.lib.utils.WeakHandler;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;
import com.talvaren.lib.widgets.CollectView;
import com.talvaren.lib.widgets.MyGridView;
import com.talvaren.lib.widgets.PickerCollectView;
import com.talvaren.lib.widgets.RadioCollectView;
import com.talvaren.lib.widgets.TextCollectView;
import com.talvaren.lib.widgets.model.CollectModel;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 收银台
 */
public class PayHubActivity extends TalvaRenBaseActivity implements
		Handler.Callback, OnItemClickListener {


	/*
	 * 活动上下文引用
	 */
	private Context activityContext;

	/**
	 * 加载编辑模块
	 */
	private ViewStub payAmountViewStub;
	/**
	 * Inflated only when other pay types exist; it holds the grid title and the pay type grid.
	 */
	private ViewStub multiPaychannelViewStub;

	/**
	 * Shows the flag image whose name is stored under the preference key UserSelectedCountryImg,
	 * joined to the static server URL.
	 */
	private NetworkImageView countryIcon;
	/**
	 * 支付方式（收银台）
	 */
	private ViewStub paytypeViewStub;
	private TextView paychannelTitle;
	private View rootView;
	/**
	 * Starts hidden when a previous pay type exists and is shown only through the more tab.
	 */
	private MyGridView paytypeGrid;
	/**
	 * Null check guards the stub so it is inflated once; a ViewStub cannot be inflated twice.
	 */
	private View paychannelView;
	private View recentPaymentView;

	/*
	 * 支付方式列表
	 */
	private List paytypes = new ArrayList();

	private Map<String, String> collectedValues = new LinkedHashMap<String, String>();

	/**
	 * The selected pay type.
	 * 上次使用的支付方式
	 */
	private PayType selectedPaytype;

	/**
	 * 当前支付方式
	 */
	private PayType currentPaytype;

	/**
	 * 支付界面要求填写的信息
	 */
	private PageLayout payInfo = null;

	/**
	 * 信息填写布局
	 *
	 */
	private LinearLayout payinfoCollectLayout;
	/*
	 * 支付信息填写组件列表
	 */
	private List paytypeViews = new ArrayList();

	/*
	 * 上次支付方式的索引
	 */
	private int selectedIndex = -1;
	/**
	 * Order data from PaySession; when null, paytypes stays empty and no recent section or pay
	 * button is set up.
	 */
	private PayApiClient payHubData;
	/**
	 * Set only when a previous pay type exists. Null sends submission through
	 * PayLauncher.submitOrder and reads fields from currentPaytype; non-null uses
	 * PayApiClient.submitPayInfo and the session's pay method list.
	 */
	private String sessionId;
	private Button payOrderButton;
	/**
	 * Set true by setupPaychannels when a button element of type "10" is present, so the tab
	 * handlers know switchPaytypeText exists.
	 */
	private Boolean hasSwitchText = false;
	private Boolean switchTextHidden = false;
	/** 更多支付方式切换的文字按钮 */
	private TextView switchPaytypeText;
	/**
	 * Exactly one of recentVisible and moreVisible is true after each tab click; the recent tab
	 * starts active.
	 */
	private Boolean recentVisible = true;
	private Boolean moreVisible = false;

	/**
	 * The divider under the active tab is VISIBLE and the other INVISIBLE, marking which tab is
	 * selected.
	 */
	private View recentPaymentDivider = null;
	private View morePaymentDivider = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected final View createContentView(ViewGroup parent) {
		// Kept for the switch text listener, which starts PayInfoCollectActivity from it.
		this.activityContext = this;

		LayoutInflater inflater = LayoutInflater.from(this);
		// Because parent is passed as root, inflate attaches the layout and returns parent itself,
		// so rootView is the container that later findViewById calls search.
		rootView = inflater.inflate(ResourceUtils.getLayout(this,
				"talvaren_layout_payhub"), parent);
		payHubData = PaySession.getInstance().getOrder();
		if (payHubData != null) {
			paytypes.addAll(payHubData.getPayTypes());
			// selectedIndex is the code later passed to findPayType, getFirstChannelName and the
			// PayInfoCollectActivity intent; it stays -1 when there is no order.
			selectedPaytype = payHubData.findActivePayType();
			selectedIndex = payHubData.findActivePayTypeCode();
		}
		// Removing the previous pay type keeps it out of the grid, so grid positions map one to
		// one onto the remaining paytypes entries.
		if (selectedPaytype != null) {
			paytypes.remove(selectedPaytype);
		}


		titleBar.getLeftImage().setVisibility(View.VISIBLE);
		titleBar.setTitle(ResourceUtils.getStringValue(this, "talvaren_pay_title"));

		titleBar.getRightButton().setVisibility(View.VISIBLE);
		// The back arrow cancels payment, the same as the hardware back key in onKeyDown.
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPay();
			}
		});

		paytypeViewStub = (ViewStub) rootView.findViewById(ResourceUtils
				.getId(this, "tab_paytype_viewstub"));// 上次、更多选择布局
		// 渲染支付金额布局
		payAmountViewStub = (ViewStub) rootView.findViewById(ResourceUtils
				.getId(this, "pay_amount_viewstub"));//支付金额布局
		// 渲染支付方式列表布局
		multiPaychannelViewStub = (ViewStub) rootView.findViewById(ResourceUtils
				.getId(this, "multi_paychannel_viewstub"));
		countryIcon = (NetworkImageView) rootView.findViewById(ResourceUtils
				.getId(this, "country_icon"));

		// Tapping the payment options row records an event and opens the country picker.
		rootView.findViewById(ResourceUtils.getId(this, "layout_payment_options")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转到国家选择
				HashMap<String, String> params = null;
				EventTracker.track("10202", params);

				Intent intent = new Intent(PayHubActivity.this, SelectCountryActivity.class);
				startActivity(intent);
			}
		});

		// 渲染支付金额
		View payAmountView = payAmountViewStub.inflate();

		TextView tvOrderAmount = (TextView) payAmountView.findViewById(ResourceUtils.getId(this, "text_order_amount"));
		TextView tvPayAmount = (TextView) payAmountView.findViewById(ResourceUtils.getId(this, "text_pay_amount"));
		View orderAmount = payAmountView.findViewById(ResourceUtils.getId(this, "layout_order_amount"));
		View payAmountDivider = payAmountView.findViewById(ResourceUtils.getId(this, "pay_amount_divider"));

		if (payHubData != null) {
			OrderInfo orderInfo = payHubData.getOrderInfo();
			String orderCurrency = orderInfo.getCurrency();
			String payCurrency = orderInfo.getPayCurrency();
			tvOrderAmount.setText(orderInfo.getShowTips() + "");
			tvPayAmount.setText(orderInfo.getPayShowTips() + "");
			// When both currencies are equal, only the pay amount row stays visible; an empty
			// order currency keeps both rows.
			if (!TextUtils.isEmpty(orderCurrency) && orderCurrency.equals(payCurrency)) {
				orderAmount.setVisibility(View.GONE);
				payAmountDivider.setVisibility(View.GONE);
			}
		}

		// 渲染支付方式列表
		if (!paytypes.isEmpty()) {
			if (paychannelView == null) {
				paychannelView = multiPaychannelViewStub.inflate();
				paychannelTitle = (TextView) paychannelView.findViewById(ResourceUtils.getId(this,
						"select_paychannel_title"));
				paytypeGrid = (MyGridView) paychannelView.findViewById(ResourceUtils.getId(this,
						"paytype_grid"));

				// With a previous pay type the grid begins hidden and the more tab reveals it.
				if (selectedIndex != -1) {
					paytypeGrid.setVisibility(View.GONE);
				}
			}


			// The "select pay type" title is shown only when there is no previous pay type.
			if (selectedPaytype == null) {
				paychannelTitle.setText(ResourceUtils.getString(this,
						"talvaren_str_paytype"));
			} else {
				paychannelTitle.setVisibility(View.GONE);
			}
			// The adapter receives URLs built from paytypes in the same order, which onItemClick
			// relies on to map positions back to pay types.
			paytypeGrid.setAdapter(new GridPayTypeAdapter(this,
					buildPaytypeIconUrls()));
			paytypeGrid.setOnItemClickListener(this);
		}

		// 渲染上次、更多支付组件
		if (selectedPaytype != null) {
			if (payHubData != null) {
				sessionId = PaySession.getInstance().getOrderNo();
				// currentPaytype is looked up by code; its cached page layout, if any, decides
				// between setupPaychannels and showPayinfoItems below.
				currentPaytype = payHubData.findPayType(selectedIndex);

				// 收银台要求（支付信息的自动填写）
				if (currentPaytype != null) {
					payInfo = currentPaytype.getCache();
				}
			}

			payOrderButton = (Button) rootView.findViewById(ResourceUtils.getId(this,
					"pay_order_btn"));//支付确定
			payOrderButton.setVisibility(View.VISIBLE);

			// 支付信息填写组件
			payinfoCollectLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(this,
					"payinfo_collect_layout"));//支付信息展示的布局

			// Enabled here only for a nonzero pay mode; otherwise the layout state stands until
			// the text watcher in addPayinfoItem changes it.
			if ((null != currentPaytype) && (0 != currentPaytype.getPayMode())) {
				payOrderButton.setEnabled(true);
			}
			//按钮点击事件
			payOrderButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					payOrderButton.requestFocusFromTouch();

					String elementItems = "";
					StringBuffer sb = new StringBuffer();
					HashMap<String, String> params = new HashMap<String, String>();
					int pos = 0;
					// Every field must be non-empty; a regex mismatch blocks submission only for
					// required fields. A field whose value equals its original value passes
					// validation but is left out of the payload.
					int elementSize = paytypeViews.size();
					for (; pos < elementSize; pos++) {
						CollectView elementView = (CollectView) paytypeViews
								.get(pos);
						String regex = elementView.getModel().getPattern();
						String value = elementView.getValue();
						if (TextUtils.isEmpty(value)) {
							Toast.makeText(
									PayHubActivity.this,
									ResourceUtils.getStringValue(
											PayHubActivity.this,
											"talvaren_submit_payinfo_not_complete"),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// 处理空的场景
						boolean regularCorrect = true;
						if (!TextUtils.isEmpty(regex)) {
							regularCorrect = Pattern.compile(regex).matcher(value)
									.matches();
						}
						if (!regularCorrect) {
							if (elementView.getModel().isRequired()) {// 必填
								Toast.makeText(
										PayHubActivity.this,
										ResourceUtils.getStringValue(
												PayHubActivity.this,
												"talvaren_str_regular_error"),
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// These keys are overwritten on each pass, so the tracked event carries
						// only the last field's id and value.
						params.put("elementId", elementView.getModel().getId());
						params.put("elementValue",
								elementView.getValue());
						String defaultValue = elementView.getModel()
								.getOriginalValue();
						if (defaultValue != null
								&& defaultValue.equals(elementView.getValue())) {
							continue;
						}
						// Entries are joined with PayOrderRequest.SEPARATOR between them; for
						// fields a=1 and b=2 the text is "a=1", the separator, then "b=2".
						if (pos < (elementSize - 1)) {
							sb.append(elementView.getModel().getId() + "="
									+ elementView.getValue() + PayOrderRequest.SEPARATOR);
						} else {
							sb.append(elementView.getModel().getId() + "="
									+ elementView.getValue());
						}
					}
					elementItems = sb.toString();
					try {
						// getBytes uses the platform default charset before encoding.
						elementItems = Base64Codec.encode(elementItems
								.getBytes());

						int paytype = currentPaytype.getPayType();

						// No order number means the order is created through PayLauncher;
						// otherwise the info is sent for the existing order with a PayFlowHandler
						// carrying the pay type.
						if (sessionId == null) {
							PayLauncher.getInstance().submitOrder(
									PayHubActivity.this, paytype, elementItems);
						} else {
							PayApiClient.submitPayInfo(PayHubActivity.this,
									payHubData.getSessionId(), sessionId,
									elementItems, new PayFlowHandler(
											PayHubActivity.this, paytype));
							EventTracker.track("10304",
									params);
						}
					} catch (Exception ex) {
						// Any failure here is only printed, so the tap has no visible effect.
						ex.printStackTrace();
					}
				}
			});

			// 渲染支付方式（上次、更多）
			LinearLayout recentPayment = null;
			LinearLayout morePayment = null;
			TextView paytypeName = null;
			NetworkImageView paytypeIcon = null;
			// Views are looked up only on the first inflation of the tab stub.
			if (recentPaymentView == null) {
				recentPaymentView = paytypeViewStub.inflate();

				recentPayment = (LinearLayout) recentPaymentView
						.findViewById(ResourceUtils.getId(this,
								"recent_payment_ll"));
				morePayment = (LinearLayout) recentPaymentView
						.findViewById(ResourceUtils.getId(this,
								"more_payment_ll"));

				recentPaymentDivider = recentPaymentView.findViewById(ResourceUtils
						.getId(this, "recent_payment_divider"));
				morePaymentDivider = recentPaymentView.findViewById(ResourceUtils
						.getId(this, "more_payment_divider"));

				paytypeIcon = (NetworkImageView) recentPaymentView
						.findViewById(ResourceUtils.getId(this, "paytype_icon"));
				paytypeName = (TextView) recentPaymentView
						.findViewById(ResourceUtils.getId(this, "paytype_name"));
			}


			paytypeName.setText(selectedPaytype.getPayTypeName());
			try {
				PaySession session = PaySession.getInstance();
				// Icon URL is the localized static server plus the logo name; an empty server
				// skips loading, and an exception falls back to the default icon drawable.
				String staticServer = session.getLocalizedString("staticurl", PayHubActivity.this);
				if (!TextUtils.isEmpty(staticServer)) {
					ImageLoadHelper.loadImage(this, paytypeIcon, staticServer + selectedPaytype.getLogoName());
				}
			} catch (Exception ex) {
				paytypeIcon.setImageResource(ResourceUtils.getDrawable(this,
						"talvaren_icon_paytype_default"));
				ex.printStackTrace();
			}

			// With no other pay types the more tab is made INVISIBLE, keeping its space, and
			// neither tab gets a click listener.
			if (paytypes.isEmpty()) {
				recentPayment.setVisibility(View.VISIBLE);
				recentPaymentDivider.setVisibility(View.VISIBLE);
				morePayment.setVisibility(View.INVISIBLE);
				morePaymentDivider.setVisibility(View.INVISIBLE);
			} else {//更多支付方式
				recentPayment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicking the already active tab does nothing.
						if (recentVisible == true) {
							return;
						}

						// Returning to the recent tab hides the grid and restores the form and pay
						// button.
						paytypeGrid.setVisibility(View.GONE);
						payOrderButton.setVisibility(View.VISIBLE);
						payinfoCollectLayout.setVisibility(View.VISIBLE);

						// The switch text reappears only if setupPaychannels created it and it is
						// not marked hidden.
						if (hasSwitchText == true && switchTextHidden == false) {
							switchPaytypeText.setVisibility(View.VISIBLE);
						}

						recentVisible = true;
						recentPaymentDivider.setVisibility(View.VISIBLE);
						moreVisible = false;
						morePaymentDivider.setVisibility(View.INVISIBLE);

					}
				});

				morePayment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (moreVisible == true) {
							return;
						}

						// The more tab swaps the form and pay button for the grid.
						paytypeGrid.setVisibility(View.VISIBLE);
						payOrderButton.setVisibility(View.GONE);
						payinfoCollectLayout.setVisibility(View.GONE);
						if (hasSwitchText == true) {
							switchPaytypeText.setVisibility(View.GONE);
						}
						moreVisible = true;
						morePaymentDivider.setVisibility(View.VISIBLE);
						recentVisible = false;
						recentPaymentDivider.setVisibility(View.INVISIBLE);
					}
				});

			}

			// 填写支付信息
			if (null != payInfo) {  // 收银台要求
				// A cached page layout fills fields from its show and element lists; otherwise
				// fields come fresh from the pay type.
				setupPaychannels();
			} else {
				// 显示支付信息填写界面
				showPayinfoItems();
			}

		}

		// The country icon is loaded only when a selected country image name is stored.
		PrefsStore prefsStore = new PrefsStore(PayHubActivity.this);
		String userSelectedImg = prefsStore.getString("UserSelectedCountryImg","");
		if(!TextUtils.isEmpty(userSelectedImg))
		{
            PaySession session = PaySession.getInstance();
            String staticServer = session.getLocalizedString("staticurl", PayHubActivity.this);
			String countryUrl = staticServer+userSelectedImg;
			ResourceUtils.errorLog("countryImgUrl",countryUrl);
			ImageLoadHelper.loadImage(this,countryIcon,countryUrl);
		}


		new WeakHandler(this);
		return rootView;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message is consumed without any action.
		return true;
	}

	/**
	 * Build paytype logo urls.
	 *
	 * @return the list of paytype logo download urls.
	 */
	private List buildPaytypeIconUrls() {
		// Up to nine pay types give one URL each; more than nine give the first eight plus the
		// marker "more", so twelve types yield nine cells with cell 8 as "more".
		List<String> iconUrls = new ArrayList<String>();

		if (paytypes.isEmpty()) {
			// No pay types now.
			return iconUrls;
		}

		String staticUrl = PaySession.getInstance().getLocalizedString("staticurl", PayHubActivity.this);
		if (paytypes.size() <= 9) {
			for (Object rawPaytype : paytypes) {
				PayType paytype = (PayType) rawPaytype;

				iconUrls.add(staticUrl + paytype.getLogoName());
			}
		} else {
			// Eight at most and an "more" logo.
			List subPaytypes = paytypes.subList(0, 8);
			for (Object rawPaytype : subPaytypes) {
				PayType paytype = (PayType) rawPaytype;
				iconUrls.add(staticUrl + paytype.getLogoName());
			}

			iconUrls.add("more");
		}

		return iconUrls;
	}

	/**
	 * 收银台：装载支付渠道.
	 */
	private void setupPaychannels() {

		// Without show elements the method returns before adding any fields, including those of
		// the element list.
		ShowElement[] showElements = payInfo.getShowElements();

		if (showElements == null) {
			return;
		}

		// Each button element of type "10" configures the same text view, so with several the last
		// name wins.
		NameTypeInfo[] nameTypeInfos = payInfo.getBtnElements();
		if (nameTypeInfos != null) {
			switchPaytypeText = (TextView) rootView.findViewById(ResourceUtils.getId(
					this, "switch_paytype_text"));
			for (NameTypeInfo nameTypeInfo : nameTypeInfos) {
				if ("10".equals(nameTypeInfo.getType())) {
					switchPaytypeText.setVisibility(View.VISIBLE);
					hasSwitchText = true;
					switchPaytypeText.setText(nameTypeInfo.getName());
					switchPaytypeText.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(activityContext,
									PayInfoCollectActivity.class);
							// PayInfoCollectActivity receives the pay type code and isReInit set
							// to true.
							intent.putExtra("paytype", selectedIndex);
							intent.putExtra("isReInit", true);

							activityContext.startActivity(intent);
						}
					});
				}
			}
		}

		// Each show element becomes a hidden, non-editable text field. Its vtype, looked up by id,
		// becomes the original value, so an unchanged field is omitted from the submitted payload.
		for (ShowElement showElement : showElements) {
			CollectModel model = new CollectModel();
			model.setId(showElement.getId());
			model.setValue(showElement.getValue());
			model.setName(showElement.getName());
			model.setListValue(showElement.getValue());
			String elemId = showElement.getId();
			String elemVtype = "";
			ElementField[] elements = null;
			// The lookup list follows the same sessionId rule as showPayinfoItems.
			if (sessionId != null) {
				elements = (ElementField[]) PaySession.getInstance().getPayMethods()
						.toArray(new ElementField[0]);
			} else {
				elements = currentPaytype.getElementList();
			}
			if (elements != null) {
				// Linear search stops at the first element whose id matches.
				for (int k = 0; k < elements.length; k++) {
					if (elemId.equals(elements[k].getId())) {
						elemVtype = elements[k].getVtype();
						break;
					}
				}
			}

			String defaultValue = elemVtype;
			if (!TextUtils.isEmpty(defaultValue)) {
				model.setOriginalValue(defaultValue);
			}
			model.setVisible(false);
			model.setEditable(false);
			// The field whose id equals the session's first channel name for this pay type is
			// preselected.
			String preselectedChannel = PaySession.getInstance()
					.getFirstChannelName(selectedIndex);
			TextCollectView collectView = new TextCollectView(this, model, null);
			if (!TextUtils.isEmpty(preselectedChannel)) {
				if (preselectedChannel.equals(showElement.getId())) {
					collectView.selectByDefault();
				}
			}
			paytypeViews.add(collectView);
			addCollectView(collectView);
		}

		// Element list fields are appended after the show element fields, keeping that order in
		// paytypeViews.
		ElementField[] elements = payInfo.getElementList();
		if (elements == null) {
			return;
		}

		for (ElementField element : elements) {
			addPayinfoItem(element);
		}

	}

	/**
	 * 收银台：添加 View
	 *
	 * @param collectView
	 */
	private void addCollectView(CollectView collectView) {
		payinfoCollectLayout.addView(collectView);
	}

	/**
	 * 收银台：添加支付信息填写项
	 *
	 * @param field
	 */
	private void addPayinfoItem(ElementField field) {

		// Builds the model shared by every field kind, then picks the view type from the field
		// type.
		CollectModel model = new CollectModel();
		model.setId(field.getId());
		model.setName(field.getName());
		model.setOriginalValue(field.getVtype());
		// A length of "min-max" uses the max and a single number is used directly: "6-20" gives
		// 20, "16" gives 16. An unparsable value is ignored and no max length is set.
		if (field.getLength() != null) {
			try {
				String[] tokens = field.getLength().split("-");
				if (tokens.length == 2) {
					model.setMaxLength(Integer.valueOf(tokens[1]));
				} else {
					model.setMaxLength(Integer.valueOf(field.getLength()));
				}
			} catch (Exception ex) {
			}
		}

		field.getType();
		model.setPrompt(field.getPrompt());
		model.setListValue(field.getListValue());
		model.setKeyboardType(field.getKeyboardType());
		// Type 0 is a free text field.
		if (field.getType() == 0) {
			String preselectedChannel = PaySession.getInstance()
					.getFirstChannelName(selectedIndex);
			TextCollectView.OnClearListener callback = null;
			// Only the preselected channel's field gets a clear callback. Clearing empties
			// paytypeViews and the layout, then rebuilds through showPayinfoItems, which reads the
			// pay type's element list rather than the cached layout.
			if (!TextUtils.isEmpty(preselectedChannel)) {
				if (preselectedChannel.equals(field.getId())) {
					callback = new TextCollectView.OnClearListener() {

						@Override
						public void onClear() {
							if (paytypeViews != null) {
								paytypeViews.clear();
							}
							if (payinfoCollectLayout != null) {
								payinfoCollectLayout.removeAllViews();
							}

							showPayinfoItems();
						}
					};
				}
			}

			TextCollectView view = new TextCollectView(this, model, callback);
			paytypeViews.add(view);
			addCollectView(view);

            /*设置edittext的监听，字符改变时保证一定不为空*/
			view.getInputView().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					// The pay button is enabled only while every field has a non-empty value;
					// patterns are checked only on submit.
					int pos = 0;
					int elementSize = paytypeViews.size();
					for (; pos < elementSize; pos++) {
						CollectView elementView = (CollectView) paytypeViews
								.get(pos);
						String regex = elementView.getModel().getPattern();
						String value = elementView.getValue();
						if (TextUtils.isEmpty(value)) {
							payOrderButton.setEnabled(false);
							return;
						}
					}
					payOrderButton.setEnabled(true);
				}
			});
		} else if (field.getType() == CollectModel.TYPE_RADIO) {
			// A radio field is added only when it has list values; otherwise it is skipped.
			if (field.getListValue() != null) {
				RadioCollectView view = new RadioCollectView(this, model);
				paytypeViews.add(view);
				addCollectView(view);
			}
		} else if (field.getType() == CollectModel.TYPE_PICKER) {
			PickerCollectView view = new PickerCollectView(this, model);
			paytypeViews.add(view);
			addCollectView(view);
		}
	}

	/*
	 * 展示某支付方式所需要填写的信息
	 */
	private void showPayinfoItems() {
		// Reads the session's pay methods when an order number exists, otherwise the current pay
		// type's elements.
		ElementField[] elements = null;
		if (sessionId != null) {
			elements = (ElementField[]) PaySession.getInstance().getPayMethods()
					.toArray(new ElementField[0]);
		} else {
			elements = currentPaytype.getElementList();
		}
		if (elements == null) {
			return;
		}

		int count = elements.length;
		int i = 0;
		for (; i < count; i++) {
			ElementField field = elements[i];
			addPayinfoItem(field);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		// The tracked event records the pay type name and whether any fields were shown.
		params.put("paytype", currentPaytype.getPayTypeName());
		params.put("isShowInfo", elements.length > 0 ? "true" : "false");
		EventTracker.track("10300", params);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels payment and still falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelPay();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onContentReady() {
		super.onContentReady();

		// Tracks the screen once its content is ready.
		EventTracker.track("10200", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tracks each time the screen stops.
		EventTracker.track("10201", null);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// With more than nine pay types, position 8 is the "more" cell added by
		// buildPaytypeIconUrls; other positions index paytypes directly.
		if (paytypes.size() > 9 && position == 8) {
			// 更多
			startActivity(new Intent(this, MorePaytypeActivity.class));
		} else {
			{
				// 选择收银台支付方式事件
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("paytype", ((PayType) paytypes.get(position))
						.getPayTypeName());
				EventTracker.track("10203", params);
			}

			// Opens the tapped pay type through PayLauncher with the flag false.
			PayLauncher.getInstance().openPayType(this,
					(PayType) paytypes.get(position), false);
		}
	}

}
