package com.talvaren.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.CurrencyCode;
import com.talvaren.lib.model.CountryInfo;
import com.talvaren.lib.model.LanguageCode;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.network.PayApiClient;
import com.talvaren.lib.network.RequestListener;
import com.talvaren.lib.network.response.NetworkResponse;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.session.PayLauncher;
import com.talvaren.lib.utils.DecodeSchemaUtil;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;
import com.talvaren.lib.widgets.CommonDialog;
import com.talvaren.lib.widgets.CountrySelectDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for country, currency and language. Submitting opens a session with the server,
 * stores the choices, then resumes payment or opens PayHubActivity.
 */
public class SelectCountryActivity
  extends TalvaRenBaseActivity
  implements View.OnClickListener
{
  private static final String TAG = SelectCountryActivity.class.getSimpleName();
  private Button btn_submit;
  private TextView aboutHaloPayText;
  /**
   * The country lists are filled together in parseCountries, so index i in each refers to the same
   * country. Currency and language lists likewise pair codes with names by index, and the pickers
   * rely on that.
   */
  private List countries = new ArrayList();
  private List countryCodes = new ArrayList();
  private List countryNames = new ArrayList();
  private List currencyCodes = new ArrayList();
  private List currencyNames = new ArrayList();
  private List languageCodes = new ArrayList();
  private List languageNames = new ArrayList();
  private String selectedCountryCode;
  private String selectedLanguageCode;
  private String selectedCurrencyCode;
  private TextView currencyText;
  private TextView countryText;
  private TextView languageText;
  private RelativeLayout countryLayout;
  private RelativeLayout currencyLayout;
  private RelativeLayout languageLayout;
  private View rootView;
  private Context hostContext;
  private CountrySelectDialog pickerDialog;
  /**
   * Set from the "isStartPay" extra. After a successful submit it decides between opening the
   * channel's pay type directly and opening PayHubActivity.
   */
  private Boolean startPay = Boolean.valueOf(false);
  private CountriesCallback countriesCallback = new CountriesCallback(this);
  private PaySubmitCallback submitCallback = new PaySubmitCallback(this);

  @Override
  protected final View createContentView(ViewGroup paramViewGroup)
  {
    this.hostContext = this;
    this.rootView = LayoutInflater.from(this).inflate(ResourceUtils.getLayout(this, "talvaren_layout_select_country"), paramViewGroup);
    this.countryLayout = ((RelativeLayout)this.rootView.findViewById(ResourceUtils.getId(this, "rl_country")));
    this.currencyLayout = ((RelativeLayout)this.rootView.findViewById(ResourceUtils.getId(this, "rl_currency")));
    this.languageLayout = ((RelativeLayout)this.rootView.findViewById(ResourceUtils.getId(this, "rl_language")));
    this.countryLayout.setOnClickListener(this);
    this.currencyLayout.setOnClickListener(this);
    this.languageLayout.setOnClickListener(this);
    this.startPay = Boolean.valueOf(getIntent().getBooleanExtra("isStartPay", false));
    this.countryText = ((TextView)this.rootView.findViewById(ResourceUtils.getId(this, "text_country")));
    this.aboutHaloPayText = ((TextView)this.rootView.findViewById(ResourceUtils.getId(this, "about_halopay_text")));
    this.currencyText = ((TextView)this.rootView.findViewById(ResourceUtils.getId(this, "text_currency")));
    this.languageText = ((TextView)this.rootView.findViewById(ResourceUtils.getId(this, "text_language")));
    this.rootView.findViewById(ResourceUtils.getId(this, "country_list"));
    this.btn_submit = ((Button)this.rootView.findViewById(ResourceUtils.getId(this, "btn_submit")));
    // A non-zero payMode shows the bottom submit button and hides the title-bar confirm; zero does
    // the reverse. Both send the same session request.
    if (ImageLoadHelper.payMode != 0) {
      this.btn_submit.setVisibility(0);
    }
    this.btn_submit.setOnClickListener(this);
    this.aboutHaloPayText.setOnClickListener(this);
    this.titleBar.getLeftImage().setVisibility(0);
    this.titleBar.getLeftImage().setOnClickListener(this);
    this.titleBar.getTitleView().setVisibility(0);
    this.titleBar.setTitle(getString(ResourceUtils.getString2(this, "talvaren_str_setting")));
    if (ImageLoadHelper.payMode != 0) {
      this.titleBar.getRightButton().setVisibility(8);
    }  else {
			this.titleBar.getRightButton().setVisibility(0);
		      this.titleBar.getRightButton().setText(getString(ResourceUtils.getString2(this, "talvaren_str_confirm")));
		      this.btn_submit.setVisibility(8);
		      // Same tracking and beginSession call as the btn_submit branch of onClick; keep both
		      // in step.
		      this.titleBar.getRightButton().setOnClickListener(new View.OnClickListener()
		      {
		        public final void onClick(View paramAnonymousView)
		        {
		          HashMap localHashMap = new HashMap();
		          localHashMap.put("country", (String)SelectCountryActivity.this.countryText.getText());
		          localHashMap.put("currency", (String)SelectCountryActivity.this.currencyText.getText());
		          localHashMap.put("language", (String)SelectCountryActivity.this.languageText.getText());
		          EventTracker.track("10105", localHashMap);
		          PayApiClient localPayApiClient = PaySession.getInstance().getOrder();
		          // With no current order, the session id is sent as an empty string rather than
		          // null.
		          String str = "";
		          if (localPayApiClient != null) {
		        	  str = localPayApiClient.getSessionId();
		          }
		          PayApiClient.beginSession(SelectCountryActivity.this, ImageLoadHelper.merchantId, ImageLoadHelper.channelId, SelectCountryActivity.this.selectedLanguageCode, SelectCountryActivity.this.selectedCountryCode, SelectCountryActivity.this.selectedCurrencyCode, str, SelectCountryActivity.this.submitCallback);
		        }
		      });
    }

    // A cached country list skips the network. Only an empty cache calls queryCountry, whose
    // callback parses the response.
    String str = new PrefsStore(this).getString("SupportedCountry", "");
    if (!TextUtils.isEmpty(str))
    {
      parseCountries(str);
    }
    else
    {
      PayApiClient.queryCountry(this, "", this.countriesCallback);
    }

    EventTracker.track("10100", null);
    return this.rootView;
  }

  /**
   * Fills the country lists from JSON with a "countries" array and picks the starting selection.
   * Stored user codes are used when the stored country is still offered. Otherwise a started
   * PaySession supplies all three codes; failing that, the first country is used with the stored
   * currency and language. A JSONException is only logged.
   */
  private void parseCountries(String paramString)
  {
    if (!TextUtils.isEmpty(paramString))
    {
      try
      {
        PrefsStore localPrefsStore = new PrefsStore(this);
        JSONObject localJSONObject = new JSONObject(paramString);
        if (localJSONObject.has("countries"))
        {
          String str1 = localPrefsStore.getString("UserSelectedCountryCode", "");
          String str2 = localPrefsStore.getString("UserSelectedCurrencyCode", "");
          String str3 = localPrefsStore.getString("UserSelectedLanguageCode", "");
          CountryInfo[] arrayOfCountryInfo = (CountryInfo[])DecodeSchemaUtil.decodeSchemaArray(CountryInfo.class, "countries", localJSONObject);
          boolean matched = false;
          int i = 0;
          while (i < arrayOfCountryInfo.length)
          {
            this.countries.add(arrayOfCountryInfo[i]);
            String str4 = arrayOfCountryInfo[i].getCode();
            // Only an exact code match counts, so a stored country missing from the new list falls
            // through to the defaults.
            if (str4.equals(str1))
              matched = true;
            this.countryCodes.add(str4);
            this.countryNames.add(arrayOfCountryInfo[i].getLocalName());
            i++;
          }
          if ((TextUtils.isEmpty(str1)) || (!matched))
          {
            if (PaySession.getInstance().getStarted())
            {
              str1 = PaySession.getInstance().getCountryCode();
              str2 = PaySession.getInstance().getCurrencyCode();
              str3 = PaySession.getInstance().getLanguageCode();
            }
            else
            {
              // An empty "countries" array makes this get(0) throw IndexOutOfBoundsException,
              // which the JSONException catch does not handle.
              str1 = (String)this.countryCodes.get(0);
            }
          }
          applySelection(str1, str2, str3);
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the currency and language lists for country code paramString1. It then selects the
   * given currency and language codes if found, otherwise the first entries. Passing empty strings
   * always selects the first entries.
   */
  private void applySelection(String paramString1, String paramString2, String paramString3)
  {
    this.currencyNames.clear();
    this.currencyCodes.clear();
    this.languageNames.clear();
    this.languageCodes.clear();
    Iterator localIterator = this.countries.iterator();
    while (localIterator.hasNext())
    {
      CountryInfo localCountryInfo = (CountryInfo)localIterator.next();
      if (paramString1.equals(localCountryInfo.getCode()))
      {
        CurrencyCode[] cinfs = localCountryInfo.getCinfs();
        for (CurrencyCode localCountryCode : cinfs)
        {
          this.currencyNames.add(localCountryCode.getLocalName());
          this.currencyCodes.add(localCountryCode.getCode());
        }
        LanguageCode[] linfs = localCountryInfo.getLinfs();
        for (LanguageCode linf:linfs)
        {
          this.languageNames.add(linf.getLocalName());
          this.languageCodes.add(linf.getCode());
        }
        this.countryText.setText(localCountryInfo.getLocalName());
      }
    }
    // A country with no languages still gets one entry, so the get(0) fallback below has something
    // to read. Currencies get no such default: a country without currencies, or an unmatched
    // country code, selects no currency.
    if ((this.languageNames.size() == 0) || (this.languageCodes.size() == 0))
    {
      this.languageNames.add("English");
      this.languageCodes.add("EN");
    }
    // If several entries share the code, the last one wins.
    if (!TextUtils.isEmpty(paramString2)) {
      for (int i = 0; i < this.currencyCodes.size(); i++) 
        if (paramString2.equals(this.currencyCodes.get(i)))
        {
          this.selectedCurrencyCode = ((String)this.currencyCodes.get(i));
          this.currencyText.setText((CharSequence)this.currencyNames.get(i));
        }
    }

    // selectedCurrencyCode survives between calls. So an empty paramString2 is what forces the
    // reset after a country change. A non-empty code that is not found keeps the previous
    // selection.
    if ((TextUtils.isEmpty(this.selectedCurrencyCode)) || (TextUtils.isEmpty(paramString2)))
    {
      this.selectedCurrencyCode = this.currencyCodes.isEmpty() ? "" : ((String)this.currencyCodes.get(0));
      this.currencyText.setText(this.currencyNames.isEmpty() ? "" : (CharSequence)this.currencyNames.get(0));
    }

    if (!TextUtils.isEmpty(paramString3)) {
      for (int i = 0; i < this.languageCodes.size(); i++) 
        if (paramString3.equals(this.languageCodes.get(i)))
        {
          this.selectedLanguageCode = ((String)this.languageCodes.get(i));
          this.languageText.setText((CharSequence)this.languageNames.get(i));
        }
    }

    if ((TextUtils.isEmpty(this.selectedLanguageCode)) || (TextUtils.isEmpty(paramString3)))
    {
      this.selectedLanguageCode = ((String)this.languageCodes.get(0));
      this.languageText.setText((CharSequence)this.languageNames.get(0));
    }
    // Set after the lists are rebuilt, so selectedCountryCode and the lists always describe the
    // same country.
    this.selectedCountryCode = paramString1;
  }

  public void onClick(View paramView)
  {
    // Ids are resolved by resource name on each click; a view matching none of them is ignored.
    int i = paramView.getId();
    if (i == ResourceUtils.getId(this, "title_leftimg"))
    {
      finish();
    }
    else if (i == ResourceUtils.getId(this, "btn_submit"))
    {
      HashMap localHashMap = new HashMap();
      localHashMap.put("country", (String)this.countryText.getText());
      localHashMap.put("currency", (String)this.currencyText.getText());
      localHashMap.put("language", (String)this.languageText.getText());
      EventTracker.track("10105", localHashMap);
      PayApiClient localPayApiClient = PaySession.getInstance().getOrder();
      String str = "";
      if (localPayApiClient != null) {
    	  str = localPayApiClient.getSessionId();
      }
      PayApiClient.beginSession(this, ImageLoadHelper.merchantId, ImageLoadHelper.channelId, this.selectedLanguageCode, this.selectedCountryCode, this.selectedCurrencyCode, str, this.submitCallback);
    }
    else if (i == ResourceUtils.getId(this, "rl_country"))
    {
      showPicker(0, this.countryText);
    }
    else if (i == ResourceUtils.getId(this, "rl_currency"))
    {
      showPicker(1, this.currencyText);
    }
    else if (i == ResourceUtils.getId(this, "rl_language"))
    {
      showPicker(2, this.languageText);
    }
    else if (i == ResourceUtils.getId(this, "about_halopay_text"))
    {
      startActivity(new Intent(this, AboutHaloPayActivity.class));
    }
  }

  /**
   * paramInt chooses the list shown: 0 countries, 1 currencies, 2 languages, any other value
   * countries. The picked row index is used to read the matching code list, so names and codes
   * must stay aligned.
   */
  private void showPicker(final int paramInt, final TextView textView)
  {
    List localObject = null;
    switch (paramInt)
    {
    case 0:
      localObject = this.countryNames;
      break;
    case 1:
      localObject = this.currencyNames;
      break;
    case 2:
      localObject = this.languageNames;
      break;
    default:
      localObject = this.countryNames;
    }
    this.pickerDialog = new CountrySelectDialog(this.hostContext).build().setCancelable().setCanceledOnTouchOutside().setData(localObject, new CountrySelectDialog.OnCountrySelectedListener()
    {
      public final void onCountrySelected(String paramAnonymousString, int paramAnonymousInt)
      {
        textView.setText(paramAnonymousString);
        // The country code is held briefly in selectedCurrencyCode and passed to applySelection.
        // applySelection sets selectedCountryCode and overwrites selectedCurrencyCode with the new
        // country's first currency. Its empty codes also reset the language to the first entry.
        if (paramInt == 0)
        {
          SelectCountryActivity.this.selectedCurrencyCode = ((String)SelectCountryActivity.this.countryCodes.get(paramAnonymousInt));
          HashMap localHashMap1 = new HashMap();
          localHashMap1.put("country", paramAnonymousString);
          EventTracker.track("10102", localHashMap1);
          SelectCountryActivity.this.applySelection(SelectCountryActivity.this.selectedCurrencyCode, "", "");
        }
        else if (paramInt == 1)
        {
          SelectCountryActivity.this.selectedCurrencyCode = ((String)SelectCountryActivity.this.currencyCodes.get(paramAnonymousInt));
          HashMap localHashMap2 = new HashMap();
          localHashMap2.put("currency", paramAnonymousString);
          EventTracker.track("10103", localHashMap2);
        }
        else if (paramInt == 2)
        {
          SelectCountryActivity.this.selectedLanguageCode = ((String)SelectCountryActivity.this.languageCodes.get(paramAnonymousInt));
          HashMap localHashMap3 = new HashMap();
          localHashMap3.put("language", paramAnonymousString);
          EventTracker.track("10104", localHashMap3);
        }
      }
    });
    this.pickerDialog.show();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Closing event, paired with 10100 tracked when the view is created.
    EventTracker.track("10101", null);
  }

  /**
   * Holds the activity weakly so a pending request does not keep a finished screen alive. If the
   * reference is cleared, the result is dropped.
   */
  static final class CountriesCallback extends RequestListener
  {
    private WeakReference activityRef;

    public CountriesCallback(SelectCountryActivity paramSelectCountryActivity)
    {
      this.activityRef = new WeakReference(paramSelectCountryActivity);
    }

    @Override
    public final void onSuccess(NetworkResponse paramNetworkResponse)
    {
      SelectCountryActivity localSelectCountryActivity = (SelectCountryActivity)this.activityRef.get();
      if (localSelectCountryActivity == null) {
        return;
      }
      String str = paramNetworkResponse.getBody();
      // An empty body is ignored, leaving the pickers with whatever lists they already had.
      if (!TextUtils.isEmpty(str)) {
        localSelectCountryActivity.parseCountries(str);
      }
    }

    @Override
    public final void onFailure(NetworkResponse paramNetworkResponse)
    {
      SelectCountryActivity localSelectCountryActivity = (SelectCountryActivity)this.activityRef.get();
      if (localSelectCountryActivity == null) {
        return;
      }
      // Shows the server message if there is one, otherwise the generic no-internet text.
      if ((paramNetworkResponse != null) && (!TextUtils.isEmpty(paramNetworkResponse.getMessage())))
        localSelectCountryActivity.showToast(paramNetworkResponse.getMessage());
      else
        localSelectCountryActivity.showToast(ResourceUtils.getStringValue(localSelectCountryActivity, "talvaren_no_internet"));
    }
  }

  /**
   * On success it stores the three codes and applies the language to the app resources. Then it
   * continues payment and closes this screen.
   */
  static final class PaySubmitCallback extends RequestListener
  {
    private WeakReference activityRef;

    public PaySubmitCallback(SelectCountryActivity paramSelectCountryActivity)
    {
      this.activityRef = new WeakReference(paramSelectCountryActivity);
    }

    @Override
    public final void onSuccess(NetworkResponse paramNetworkResponse)
    {
      SelectCountryActivity localSelectCountryActivity = (SelectCountryActivity)this.activityRef.get();
      if (localSelectCountryActivity == null) {
        return;
      }
      PrefsStore localPrefsStore1 = new PrefsStore(localSelectCountryActivity);
      localPrefsStore1.putString("UserSelectedCountryCode", localSelectCountryActivity.selectedCountryCode);
      localPrefsStore1.putString("UserSelectedCurrencyCode", localSelectCountryActivity.selectedCurrencyCode);
      localPrefsStore1.putString("UserSelectedLanguageCode", localSelectCountryActivity.selectedLanguageCode);
      Configuration localConfiguration = localSelectCountryActivity.getResources().getConfiguration();
      DisplayMetrics localDisplayMetrics = localSelectCountryActivity.getResources().getDisplayMetrics();
      // Languages rejected by isSupportedLanguage fall back to Locale.US.
      if (SelectCountryActivity.isSupportedLanguage(localSelectCountryActivity.selectedLanguageCode)) {
        localConfiguration.locale = new Locale(localSelectCountryActivity.selectedLanguageCode);
      }
      else {
        localConfiguration.locale = Locale.US;
      }
      // updateConfiguration affects resources loaded afterwards; text already shown on this screen
      // is not redrawn.
      localSelectCountryActivity.getResources().updateConfiguration(localConfiguration, localDisplayMetrics);
      int i = ImageLoadHelper.channelId;
      // The direct path needs channelId > 0 and the isStartPay extra. With no order or no matching
      // pay type, the method returns before finish(), so this screen stays open.
      if ((i > 0) && (localSelectCountryActivity.startPay.booleanValue()))
      {
        PayApiClient localObject1 = PaySession.getInstance().getOrder();
        if (localObject1 == null) {
          return;
        }
        
        PayType locaObject1 = ((PayApiClient)localObject1).findPayType(i);
        if (locaObject1 == null) {
          return;
        }
        PayLauncher.getInstance();
        PayLauncher.openPayType(localSelectCountryActivity, locaObject1, Boolean.valueOf(true));
      }
      else
      {
        localSelectCountryActivity.startActivity(new Intent(localSelectCountryActivity, PayHubActivity.class));
      }
      localSelectCountryActivity.finish();
    }

    @Override
    public final void onFailure(NetworkResponse paramNetworkResponse)
    {
      final SelectCountryActivity localSelectCountryActivity = (SelectCountryActivity)this.activityRef.get();
      if (localSelectCountryActivity == null) {
        return;
      }
      // Code 203 gets a dialog instead of a toast. "Switch country" only closes it so the user can
      // pick again; "back to app" also cancels the payment through cancelPay.
      if ((paramNetworkResponse != null) && (paramNetworkResponse.getCode() == 203))
      {
        final CommonDialog dialog = new CommonDialog(localSelectCountryActivity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(ResourceUtils.getStringValue(localSelectCountryActivity, "talvaren_no_pay_tips"));
        dialog.setPositiveButton(ResourceUtils.getStringValue(localSelectCountryActivity, "talvaren_switch_country"), new View.OnClickListener()
        {
          public final void onClick(View paramAnonymousView)
          {
            EventTracker.track("10106", null);
            dialog.cancel();
          }
        });
        dialog.setNegativeButton(ResourceUtils.getStringValue(localSelectCountryActivity, "talvaren_back_app"), new View.OnClickListener()
        {
          public final void onClick(View paramAnonymousView)
          {
            EventTracker.track("10107", null);
            dialog.cancel();
            localSelectCountryActivity.cancelPay();
          }
        });
        dialog.show();
      }
      else if ((paramNetworkResponse != null) && (!TextUtils.isEmpty(paramNetworkResponse.getMessage())))
      {
        localSelectCountryActivity.showToast(paramNetworkResponse.getMessage());
      }
      else
      {
        localSelectCountryActivity.showToast(ResourceUtils.getStringValue(localSelectCountryActivity, "talvaren_no_internet"));
      }
    }
  }
}
