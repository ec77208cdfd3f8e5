/*
 * Builds the screen where the user reviews or enters the fields one pay type needs, then submits
 * them for payment. createContentView reads the intent extras and finds the pay type on the
 * session's order client. It then fills the header, the amounts and the optional country entry.
 * Next it either shows cached values as read-only rows (buildPayTypeList) or builds editable rows
 * from element fields (showPayInfoFields, which calls addChannelView). The shared items list holds
 * every row in display order: addItemView lays it out, a text watcher reads it to enable the order
 * button, and submitPayInfo walks it to validate and encode the payload. A submission either
 * starts a new order through PayLauncher or posts the values against an existing order id through
 * PayApiClient.
 */
package com.talvaren.lib.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.talvaren.lib.session.PayLauncher;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;
import com.talvaren.lib.widgets.model.CollectModel;
import com.talvaren.lib.widgets.CollectView;
import com.talvaren.lib.widgets.PickerCollectView;
import com.talvaren.lib.widgets.RadioCollectView;
import com.talvaren.lib.widgets.TextCollectView;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PayInfoCollectActivity extends TalvaRenBaseActivity implements View.OnClickListener {

    /**
     * Read from the "paytype" extra; used to look up the pay type and to compare against the
     * session's first channel name for that code.
     */
    private int payTypeCode;

    private View rootView;

    private Button orderButton;

    private TextView payTypeName;

    private NetworkImageView payTypeIcon;

    private LinearLayout itemContainer;

    /**
     * Raw list of CollectView rows in the order they were added; addItemView reads its size for
     * the two-per-row layout, so it must be cleared together with itemContainer before any
     * rebuild.
     */
    private List items = new ArrayList();

    private PayType payType;

    /**
     * Null means no order exists yet; this picks where element fields come from and which submit
     * path is taken.
     */
    private String orderId;

    // 查询缓存数据
    private PageLayout payInfo;

    /**
     * When the session has no order client, createContentView returns the bare layout and no other
     * field below is set.
     */
    private PayApiClient orderRequest;

    private ImageView helpIcon;

    private TextView switchPayTypeText;

    /**
     * When true, cached payInfo is ignored and the editable fields are shown instead.
     */
    private Boolean isReInit = false;
    
    /**
     * Together with a positive ImageLoadHelper.channelId, shows the country selection entry.
     */
    private Boolean isAssigned = false;

    /**
     *  分割线
     */
    private View divider;

    /**
     * Every step after the two early returns assumes orderRequest and payType are non-null; on
     * either early return the inflated layout is shown with no rows and no click handlers.
     */
    @Override
    protected final View createContentView(ViewGroup viewGroup) {

        rootView = LayoutInflater.from(this).inflate(ResourceUtils.getLayout(this, "talvaren_layout_payinfo_collect"),
                viewGroup);

        itemContainer = (LinearLayout) rootView.findViewById(ResourceUtils.getId(this, "payinfo_collect_layout"));

        divider = rootView.findViewById(ResourceUtils.getId(this, "talvaren_divider_view"));

        // Defaults to -1 when the extra is absent; findPayType then decides whether a pay type
        // matches.
        payTypeCode = getIntent().getIntExtra("paytype", -1);

        isReInit = getIntent().getBooleanExtra("isReInit", false);
        
        isAssigned = getIntent().getBooleanExtra("isAssigned", false);

        PaySession session = PaySession.getInstance();

        orderRequest = session.getOrder();

        if (orderRequest == null) {

            return rootView;
        }

        orderId = getIntent().getStringExtra("orderid");

        payType = orderRequest.findPayType(payTypeCode);

        if (payType == null) {
            return rootView;
        }

        // mark last used
        PrefsStore prefsStore = new PrefsStore(this);

        // Recorded before any UI setup, so it happens whenever a matching pay type exists, even if
        // the user never submits.
        prefsStore.markUsed("lastpay");

        payType.getPayType();

        // 具体的付款方式缓存数据
        payInfo = payType.getCache();
        /**
         * 初始化title bar
         */
        titleBar.getLeftImage().setVisibility(View.VISIBLE);

        titleBar.getLeftImage().setOnClickListener(this);

        titleBar.getRightButton().setVisibility(View.VISIBLE);

        this.titleBar.setTitle(ResourceUtils.getStringValue(this, "talvaren_pay_title"));

        /**
         * 初始化一些控件
         */
        TextView textOrderAmount;
        TextView textPayAmount;
        View layoutOrderAmount;

        // In payMode 0 the title bar's right button serves as the order button; the choice is made
        // again further down before the listener is attached.
        if (ImageLoadHelper.payMode == 0) {

            orderButton = titleBar.getRightButton();
            titleBar.getRightButton().setVisibility(View.VISIBLE);
            
        } else {

            titleBar.getRightButton().setVisibility(View.GONE);

        }

        // ViewStub.inflate replaces the stub in the hierarchy, so this can run only once per
        // created view.
        View view = ((ViewStub) rootView.findViewById(ResourceUtils.getId(this, "pay_amount_viewstub"))).inflate();

        textOrderAmount = (TextView) view.findViewById(ResourceUtils.getId(this, "text_order_amount"));
        textPayAmount = (TextView) view.findViewById(ResourceUtils.getId(this, "text_pay_amount"));

        layoutOrderAmount = view.findViewById(ResourceUtils.getId(this, "layout_order_amount"));

        /**
         *  显示付款金额
         */
        OrderInfo orderInfo = PaySession.getInstance().getOrder().getOrderInfo();
        String amount = orderInfo.getCurrency();
        String payCurr = orderInfo.getPayCurrency();

        textOrderAmount.setText("" + orderInfo.getShowTips());
        textPayAmount.setText("" + orderInfo.getPayShowTips());

        // The order amount row is hidden only when the order currency is non-empty and equal to
        // the pay currency; an empty currency keeps both rows visible.
        if (!TextUtils.isEmpty(amount) && amount.equals(payCurr)) {

            layoutOrderAmount.setVisibility(View.GONE);
        }
        
        // 选择国家入口
        if (ImageLoadHelper.channelId > 0 && isAssigned) {

            final Context context = this;

            final View selectCountryContainer = rootView.findViewById(ResourceUtils.getId(this, "layout_payment_options"));

            selectCountryContainer.setVisibility(View.VISIBLE);

            selectCountryContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    EventTracker.track("10202", null);

                    Intent intent = new Intent(context, SelectCountryActivity.class);
                    startActivity(intent);
                }
            });

            String userCountry = new PrefsStore(this).getString("UserSelectedCountryImg", "");

            NetworkImageView countryIcon = (NetworkImageView) rootView.findViewById(ResourceUtils.getId(this, "country_icon"));

            // 如果用户选择了国家，则用用户选择的国家的图标
            if (!TextUtils.isEmpty(userCountry)) {

                String staticUrl = PaySession.getInstance().getLocalizedString("staticurl", context);

                ImageLoadHelper.loadImage(context, countryIcon, staticUrl + userCountry);
            }
        }

        payTypeName = (TextView) rootView.findViewById(ResourceUtils.getId(this, "paytype_name"));

        payTypeIcon = (NetworkImageView) rootView.findViewById(ResourceUtils.getId(this, "paytype_icon"));

        helpIcon = (ImageView) rootView.findViewById(ResourceUtils.getId(this, "paychannel_help"));

        helpIcon.setOnClickListener(this);

        // The listener goes on whichever button is chosen here; onClick tells the bottom and title
        // variants apart by their view ids.
        if (ImageLoadHelper.payMode == 0) {

            orderButton = titleBar.getRightButton();

        } else {

            orderButton = (Button) rootView.findViewById(ResourceUtils.getId(this, "pay_order_btn"));

        }

        orderButton.setOnClickListener(this);

        if (this.payType != null) {

            // A non-zero pay mode on the pay type enables the button at once; otherwise its state
            // is left to the text watcher added in addChannelView.
            if (payType.getPayMode() != 0) {

                orderButton.setEnabled(true);
            }

        }

        /**
         * 设置要支付的付款方式的名称
         */
        payTypeName.setText(this.payType.getPayTypeName());

        /**
         * 设置付款方式图标
         */
        if (this.payType.getLogoName() != null) {

            String staticUrl = PaySession.getInstance().getLocalizedString("staticurl", this);

            // The icon is loaded only when a static URL is configured, since the logo name alone
            // is a relative path.
            if (!TextUtils.isEmpty(staticUrl)) {

                ImageLoadHelper.loadImage(this, payTypeIcon, staticUrl + this.payType.getLogoName());
            }
        }

        // Without a help picture the icon is hidden, so the help dialog in onClick is reachable
        // only when one exists.
        if (TextUtils.isEmpty(this.payType.getHelpPic())) {
            helpIcon.setVisibility(View.GONE);
        }

        /**
         *  检查缓存,如果缓存显示可用的付款方式列表
         */
        if (payInfo != null && !isReInit) {
            buildPayTypeList();
        } else {
            // 显示支付元素列表
            showPayInfoFields();
        }

        // 设置控件初始值
        for (int i = 0; i < items.size(); i++) {

            CollectView view1 = (CollectView) items.get(i);

            view1.refresh();
        }

        return rootView;
    }

    /**
     * 显示缓存中的可用支付方式列表
     */
    private void buildPayTypeList() {

        NameTypeInfo[] nameTypes;

        // 获取缓存中支付元素的名称类型值
        ShowElement[] nameValues = payInfo.getShowElements();

        if (nameValues == null) {
            return;
        }

        // The switch link appears whenever button elements exist, but its text and handler are set
        // only for entries of type "10"; when several match, the last one's name wins.
        if ((nameTypes = payInfo.getBtnElements()) != null) {

            switchPayTypeText = (TextView) rootView.findViewById(ResourceUtils.getId(this, "switch_paytype_text"));

            switchPayTypeText.setVisibility(View.VISIBLE);

            for (NameTypeInfo nameType : nameTypes) {

                if ("10".equals(nameType.getType())) {

                    // 设置支付方式列表的名字
                    switchPayTypeText.setText(nameType.getName());

                    // Clears items before the views so addItemView's row counting restarts at
                    // zero, then rebuilds the editable fields and hides the link so it cannot be
                    // pressed twice.
                    switchPayTypeText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (items != null) {
                                items.clear();
                            }

                            if (itemContainer != null) {
                                itemContainer.removeAllViews();
                            }

                            if (divider != null) {

                                divider.setVisibility(View.VISIBLE);
                            }

                            showPayInfoFields();

                            EventTracker.track("10305", null);

                            switchPayTypeText.setVisibility(View.GONE);
                        }
                    });
                }
            }

        }

        // Cached rows are neither editable nor required, so submitPayInfo's pattern check never
        // blocks them; the cached value fills both value and list value.
        for (ShowElement nameValue : nameValues) {
            CollectModel model;
            model = new CollectModel();
            // 设置已经设置过的值
            model.setId(nameValue.getId());
            model.setValue(nameValue.getValue());
            model.setName(nameValue.getName());

            /**
             * 设置已经设置过的数值
             */
            model.setListValue(nameValue.getValue());

            String fieldId = nameValue.getId();

            // 设置字段类型
            ElementField[] elementFields = null;
            // The same source rule as showPayInfoFields: the session's pay methods when an order
            // exists, else the pay type's element list.
            if (orderId != null) {

                // 已有订单号时的控件信息
                elementFields = (ElementField[]) PaySession.getInstance().getPayMethods().toArray(new ElementField[0]);

            } else {

                // 获取缓存中的控件信息
                elementFields = payType.getElementList();
            }

            String valueType = "";

            // The vtype of the first element with the same id becomes the original value;
            // submitPayInfo leaves out of the payload any row whose value still equals it.
            if (elementFields != null) {
                for (int i = 0; i < elementFields.length; i++) {
                    ElementField e = elementFields[i];
                    if (fieldId.equals(e.getId())) {
                        valueType = e.getVtype();
                        break;
                    }
                }
            }

            if (!TextUtils.isEmpty(valueType)) {
                model.setOriginalValue(valueType);
            }

            model.setEditable(false);
            model.setRequired(false);

            // 支付方式名称,
            String payTypeName = PaySession.getInstance().getFirstChannelName(payTypeCode);

            // 匹配的输入框默认选中
            TextCollectView view = new TextCollectView(this, model, null);

            // The row whose id equals the first channel name for this pay type code is
            // preselected, and the divider is hidden.
            if (!TextUtils.isEmpty(payTypeName) && payTypeName.equals(nameValue.getId())) {

                // 选中
                view.selectByDefault();

                divider.setVisibility(View.GONE);
            }

            // add items
            items.add(view);
            // add views
            addItemView(view);
        }

        // This is the cache's own element list, not the one searched above for vtypes.
        ElementField[] elementFields = payInfo.getElementList();

        // Example: three show elements and a null element list give a count of 3.
        int count = nameValues.length + (elementFields == null ? 0 : elementFields.length);

        if (ImageLoadHelper.payMode == 0 && count == 1) {

            LinearLayout container = null;

            container.setVisibility(View.GONE);
        }

        if (elementFields == null) {
            return;
        }

        for (int i = 0; i < elementFields.length; i++) {
            ElementField ef = elementFields[i];
            ef.getType();
        }

        // Each cached element field becomes an editable row after the read-only rows.
        for (ElementField ef : elementFields) {
            addChannelView(ef);
        }

    }

    /**
     * Outside payMode 0, views are appended to itemContainer in the order they enter items. In
     * payMode 0 they go two to a row: an odd count starts a new row, an even one fills the last.
     */
    private void addItemView(CollectView view) {

        if (ImageLoadHelper.payMode == 0) {

            LinearLayout row;

            // items already contains the new view, so the size includes it: the first view (size
            // 1) opens a row and the second (size 2) joins it.
            if (items.size() % 2 == 0) {

                row = (LinearLayout) itemContainer.getChildAt(itemContainer.getChildCount() - 1);
                // Zero width with weight 1 splits each row evenly between its two views.
                row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            } else {

                row = new LinearLayout(this);
                itemContainer.addView(row);
                row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            }

        } else {

            itemContainer.addView(view);

        }
    }

    /**
     * Chooses the widget from ef.getType(): 0 gives a text input, TYPE_RADIO a radio group and
     * TYPE_PICKER a picker; any other type adds no row.
     */
    private void addChannelView(final ElementField ef) {
        CollectModel model;
        model = new CollectModel();
        model.setId(ef.getId());
        model.setName(ef.getName());
        model.setOriginalValue(ef.getVtype());

        /**
         * 设置当前字段的信息
         */
        if (ef.getLength() != null) {

            // The length is "max" or "min-max": "6-20" splits into two parts and gives 20, "12"
            // gives 12, and a non-numeric value throws and is swallowed, leaving no maximum set.
            try {

                String regex = "-";

                String[] ss = ef.getLength().split(regex);

                if (ss.length == 2) {

                    int maxLength = Integer.valueOf(ss[1]);
                    model.setMaxLength(maxLength);

                } else {

                    int maxLength = Integer.valueOf(ef.getLength());
                    model.setMaxLength(maxLength);
                }

            } catch (Exception e) {
            }
        }

        ef.getType();

        /**
         * 设置提示信息
         */
        model.setPrompt(ef.getPrompt());
        model.setListValue(ef.getListValue());
        model.setKeyboardType(ef.getKeyboardType());

        // Type 0 is the only branch that attaches a clear listener and a text watcher.
        if (ef.getType() == 0) {

            String payTypeName = PaySession.getInstance().getFirstChannelName(payTypeCode);

            TextCollectView.OnClearListener listener = null;

            // 匹配过的输入框
            if (!TextUtils.isEmpty(payTypeName) && payTypeName.equals(ef.getId())) {

                listener = new TextCollectView.OnClearListener() {

                    public void onClear() {

                        if (items != null) {
                            items.clear();
                        }

                        if (itemContainer != null) {
                            itemContainer.removeAllViews();
                        }

                        if (divider != null) {

                            divider.setVisibility(View.VISIBLE);
                        }

                        showPayInfoFields();
                    }
                };
            }

            TextCollectView view = new TextCollectView(this, model, listener);

            if (!TextUtils.isEmpty(payTypeName) && payTypeName.equals(ef.getId())) {

                view.requestFocus();
            }

            // add items
            items.add(view);
            // add views
            addItemView(view);
            // After each edit, the button is disabled if any row's value is empty and enabled only
            // when all are non-empty; patterns are checked only at submit time.
            view.getInputView().addTextChangedListener(new TextWatcher() {

                public void beforeTextChanged(CharSequence charSequence, int p1, int p2, int p3) {
                }

                public void onTextChanged(CharSequence charSequence, int p1, int p2, int p3) {
                }

                public void afterTextChanged(Editable p1) {
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        CollectView item = (CollectView) items.get(i);
                        String pattern = item.getModel().getPattern();

                        if (TextUtils.isEmpty(item.getValue())) {
                            orderButton.setEnabled(false);
                            return;
                        }
                    }
                    orderButton.setEnabled(true);
                }
            });

        } else if (ef.getType() == CollectModel.TYPE_RADIO) {

            RadioCollectView view = null;

            // A radio element without list values is skipped entirely, so it is neither laid out
            // nor validated.
            if (ef.getListValue() != null) {
                view = new RadioCollectView(this, model);
            } else {
                return;
            }

            // add items
            items.add(view);
            // add views
            addItemView(view);
        } else if (ef.getType() == CollectModel.TYPE_PICKER) {
            PickerCollectView view = new PickerCollectView(this, model);
            // add items
            items.add(view);
            // add views
            addItemView(view);
        }

    }

    /**
     * 显示要支付信息字段
     */
    private void showPayInfoFields() {

        // 根据是否有订单号动态加载控件描述
        ElementField[] fields = null;
        if (orderId != null) {

            // 已有订单号时的控件信息
            fields = (ElementField[]) PaySession.getInstance().getPayMethods().toArray(new ElementField[0]);

        } else {

            // 获取缓存中的控件信息
            fields = payType.getElementList();
        }

        if (fields == null) {
            return;
        }

        // 如果只有一个字段,且为常规模式时,不显示任何控件
        if (fields.length == 1 && ImageLoadHelper.payMode == 0) {

            LinearLayout container = null;

            container.setVisibility(View.GONE);
        }

        int length = fields.length;

        for (int id = 0; id < length; id++) {

            ElementField field = fields[id];

            addChannelView(field);
        }

        Map pos = new HashMap();

        pos.put("paytype", payType.getPayTypeName());

        // An empty array still reaches this point, so "isShowInfo" is "false" only for a
        // zero-length field list.
        pos.put("isShowInfo", fields.length > 0 ? "true" : "false");

        EventTracker.track("10300", pos);
    }

    /**
     * Both order buttons route to submitPayInfo; the help icon opens a dialog whose image comes
     * from the static URL plus the pay type's help picture.
     */
    public void onClick(View clickView) {

        if (clickView.getId() == ResourceUtils.getId(this, "title_leftimg")) {

            finish();
        }
        /**
         * 底栏模式,提交充值信息
         */
        else if (clickView.getId() == ResourceUtils.getId(this, "pay_order_btn")) {

            submitPayInfo();

        }

        /**
         * 顶栏模式,提交充值信息
         */
        else if (clickView.getId() == ResourceUtils.getId(this, "title_right_textbtn")) {

            submitPayInfo();

        } else if (clickView.getId() == ResourceUtils.getId(this, "paychannel_help")) {

            HashMap map = new HashMap();

            map.put("paytype", payType.getPayTypeName());

            EventTracker.track("10302", map);

            final Context context = this;

            // The dialog inflates its own layout with no parent, and its positive button only
            // cancels it.
            final Dialog dialog = new Dialog(context, ResourceUtils.getStyle(context, "talvaren_dialog"));

            View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayout(context, "talvaren_layout_helpmessage_dialog"), null);

            dialog.setContentView(view);

            NetworkImageView pic = (NetworkImageView) view.findViewById(ResourceUtils.getId(context, "help_pic"));

            String staticUrl = PaySession.getInstance().getLocalizedString("staticurl", context);

            if (!TextUtils.isEmpty(staticUrl)) {

                ImageLoadHelper.loadImage(context, pic, staticUrl + this.payType.getHelpPic());
            }

            Button btn = (Button) view.findViewById(ResourceUtils.getId(context, "positive_button"));

            btn.setOnClickListener(new CancelHelpDialogListener(dialog));

            dialog.show();
        }

    }

    private void submitPayInfo() {
        orderButton.requestFocusFromTouch();
        StringBuffer buffer = new StringBuffer();

        Map map = new HashMap();
        for (int i = 0, size = items.size(); i < size; i++) {

            CollectView responderView = (CollectView) items.get(i);

            CollectModel model = responderView.getModel();

            String pattern = model.getPattern();

            String value = responderView.getValue();

            // An empty value in any row stops the whole submission with a toast before any request
            // is made.
            if (TextUtils.isEmpty(value)) {

                String errorTips = ResourceUtils.getStringValue(this, "talvaren_submit_payinfo_not_complete");

                Toast.makeText(this, errorTips, Toast.LENGTH_SHORT).show();

                return;

            }

            // An empty pattern always passes; a mismatch blocks submission only when the model is
            // marked required.
            boolean b = TextUtils.isEmpty(pattern) || Pattern.compile(pattern).matcher(value).matches();

            if (!b && model.isRequired()) {

                String errorTips = ResourceUtils.getStringValue(this, "talvaren_str_regular_error");

                Toast.makeText(this, errorTips, Toast.LENGTH_SHORT).show();

                return;
            }

            // Each pass overwrites the same two keys, so the tracked map carries the last row's id
            // and value.
            map.put("elementId", model.getId());

            map.put("elementValue", responderView.getValue());

            String originalValue = responderView.getModel().getOriginalValue();

            // Only values that differ from the model's original value, or that have no original,
            // go into the buffer as id=value pairs. Before every item except the last,
            // PayOrderRequest.SEPARATOR is appended. Example: changed items a=1 and b=2 give
            // "a=1", SEPARATOR, "b=2". If the last item is unchanged, the string ends with a
            // separator.
            if (originalValue == null || !originalValue.equals(responderView.getValue())) {

                if (i < size - 1) {
                    buffer.append(responderView.getModel().getId() + "=" + responderView.getValue() + PayOrderRequest.SEPARATOR);
                } else {
                    buffer.append(responderView.getModel().getId() + "=" + responderView.getValue());
                }
            }
        }

        try {

            // The id=value string is encoded with the platform default charset before Base64.
            String authSuffix = Base64Codec.encode(buffer.toString().getBytes());

            int payTypeCode = payType.getPayType();

            // 未提交的订单
            if (orderId == null) {

                PayLauncher.getInstance().submitOrder(this, payTypeCode, authSuffix);

                return;

            } else {

                // 订单号已生成
                PayApiClient.submitPayInfo(this, orderRequest.getSessionId(), orderId, authSuffix, new PayFlowHandler(this, payTypeCode));

            }

            EventTracker.track("10304", map);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Back finishes the activity and still passes the event to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tracks "10301" with the pay type name, if there is a pay type, on every stop, including when
     * another activity covers this one.
     */
    @Override
    protected void onStop() {
        Map map = new HashMap();

        if (payType != null) {
            map.put("paytype", payType.getPayTypeName());
        }

        EventTracker.track("10301", map);
        super.onStop();
    }

    /**
     * On a switch to landscape, the saved language code is applied again; when none is stored, the
     * default empty string is passed unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            String language = new PrefsStore(this).getString("UserSelectedLanguageCode", "");

            setLanguage(language);
        }
    }

    /**
     * Static so that it does not hold a reference to the activity; it only cancels the dialog it
     * was given.
     */
    private static final class CancelHelpDialogListener implements View.OnClickListener {
        private Dialog dialog;

        CancelHelpDialogListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public final void onClick(View view) {
            dialog.cancel();
        }
    }

}
