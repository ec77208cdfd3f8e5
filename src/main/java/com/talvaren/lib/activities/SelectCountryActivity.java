/*
 * Lets the user pick a country, currency and language for a payment, then starts a session with
 * those choices. The country list comes from a cached JSON string in PrefsStore or, when none is
 * cached, from a PayApiClient.queryCountry request whose callback feeds parseCountries.
 * parseCountries fills parallel code and name lists and passes a starting country to
 * applySelection, which rebuilds the currency and language lists and sets the selected codes and
 * labels. The pickers and the submit path read those lists and codes. After a successful session
 * the choices are saved, the resources locale is switched and the flow goes on to a pay type or to
 * PayHubActivity.
 */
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

public class SelectCountryActivity
  extends TalvaRenBaseActivity
  implements View.OnClickListener
{
  private static final String TAG = SelectCountryActivity.class.getSimpleName();
  private Button btn_submit;
  private TextView aboutHaloPayText;
  /**
   * Holds the decoded CountryInfo objects. countryCodes and countryNames are filled in the same
   * loop, so index i refers to the same country in all three lists.
   */
  private List countries = new ArrayList();
  private List countryCodes = new ArrayList();
  private List countryNames = new ArrayList();
  /**
   * These parallel pairs (currency codes and names, language codes and names) are cleared and
   * rebuilt by applySelection for the current country. A picker row index reads both lists of a
   * pair, so each pair must stay the same length and order.
   */
  private List currencyCodes = new ArrayList();
  private List currencyNames = new ArrayList();
  private List languageCodes = new ArrayList();
  private List languageNames = new ArrayList();
  /**
   * These are the codes that beginSession sends and that PaySubmitCallback saves to PrefsStore on
   * success.
   */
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
   * Read from the "isStartPay" extra. Together with a positive channelId, it makes a successful
   * submit open that pay type directly instead of PayHubActivity.
   */
  private Boolean startPay = Boolean.valueOf(false);
  /**
   * Both callbacks hold the activity through a WeakReference, so a response that arrives after the
   * activity is collected is dropped.
   */
  private CountriesCallback countriesCallback = new CountriesCallback(this);
  private PaySubmitCallback submitCallback = new PaySubmitCallback(this);

  @Override
  protected final View createContentView(ViewGroup parent)
  {
    this.hostContext = this;
    this.rootView = LayoutInflater.from(this).inflate(ResourceUtils.getLayout(this, "talvaren_layout_select_country"), parent);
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
    // A non-zero payMode shows the bottom submit button and hides the title-bar right button. With
    // payMode 0 the right button becomes the confirm action and the submit button is hidden.
    if (ImageLoadHelper.payMode != 0) {
      this.btn_submit.setVisibility(View.VISIBLE);
    }
    this.btn_submit.setOnClickListener(this);
    this.aboutHaloPayText.setOnClickListener(this);
    this.titleBar.getLeftImage().setVisibility(View.VISIBLE);
    this.titleBar.getLeftImage().setOnClickListener(this);
    this.titleBar.getTitleView().setVisibility(View.VISIBLE);
    this.titleBar.setTitle(getString(ResourceUtils.getString(this, "talvaren_str_setting")));
    if (ImageLoadHelper.payMode != 0) {
      this.titleBar.getRightButton().setVisibility(View.GONE);
    }  else {
			this.titleBar.getRightButton().setVisibility(View.VISIBLE);
		      this.titleBar.getRightButton().setText(getString(ResourceUtils.getString(this, "talvaren_str_confirm")));
		      this.btn_submit.setVisibility(View.GONE);
		      // This repeats the btn_submit branch of onClick: it tracks event 10105 with the
		      // labels as shown, then begins a session. It reuses the current order's session id
		      // when there is an order and sends an empty id otherwise.
		      this.titleBar.getRightButton().setOnClickListener(new View.OnClickListener()
		      {
		        public final void onClick(View view)
		        {
		          HashMap params = new HashMap();
		          params.put("country", SelectCountryActivity.this.countryText.getText());
		          params.put("currency", SelectCountryActivity.this.currencyText.getText());
		          params.put("language", SelectCountryActivity.this.languageText.getText());
		          EventTracker.track("10105", params);
		          PayApiClient order = PaySession.getInstance().getOrder();
		          String sessionId = "";
		          if (order != null) {
		        	  sessionId = order.getSessionId();
		          }
		          PayApiClient.beginSession(SelectCountryActivity.this, ImageLoadHelper.transId, ImageLoadHelper.channelId, SelectCountryActivity.this.selectedLanguageCode, SelectCountryActivity.this.selectedCountryCode, SelectCountryActivity.this.selectedCurrencyCode, sessionId, SelectCountryActivity.this.submitCallback);
		        }
		      });
    }

    // A non-empty cached "SupportedCountry" string is parsed at once. Otherwise the labels stay
    // unset until CountriesCallback.onSuccess parses the response body.
    String countriesJson = new PrefsStore(this).getString("SupportedCountry", "");
    if (!TextUtils.isEmpty(countriesJson))
    {
      parseCountries(countriesJson);
    }
    else
    {
      PayApiClient.queryCountry(this, "", this.countriesCallback);
    }

    EventTracker.track("10100", null);
    return this.rootView;
  }

  /**
   * Only JSON that has a "countries" key is processed. A JSONException is printed, and the lists
   * and labels are left as they were.
   */
  private void parseCountries(String json)
  {
    if (!TextUtils.isEmpty(json))
    {
      try
      {
        PrefsStore prefs = new PrefsStore(this);
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has("countries"))
        {
          // These are the codes saved by PaySubmitCallback after the last successful submit; each
          // is empty if nothing was saved.
          String countryCode = prefs.getString("UserSelectedCountryCode", "");
          String currencyCode = prefs.getString("UserSelectedCurrencyCode", "");
          String languageCode = prefs.getString("UserSelectedLanguageCode", "");
          CountryInfo[] countryInfos = (CountryInfo[])DecodeSchemaUtil.decodeSchemaArray(CountryInfo.class, "countries", jsonObject);
          boolean matched = false;
          int i = 0;
          while (i < countryInfos.length)
          {
            this.countries.add(countryInfos[i]);
            String code = countryInfos[i].getCode();
            // Records whether the saved country code still appears in the decoded list.
            if (code.equals(countryCode))
              matched = true;
            this.countryCodes.add(code);
            this.countryNames.add(countryInfos[i].getLocalName());
            i++;
          }
          // Example: the saved country "XX" is no longer listed. If the PaySession has started,
          // its country, currency and language are used. Otherwise the first listed country is
          // used with the saved currency and language codes, which applySelection tries to match
          // within that country's lists.
          if ((TextUtils.isEmpty(countryCode)) || (!matched))
          {
            if (PaySession.getInstance().getStarted())
            {
              countryCode = PaySession.getInstance().getCountryCode();
              currencyCode = PaySession.getInstance().getCurrencyCode();
              languageCode = PaySession.getInstance().getLanguageCode();
            }
            else
            {
              countryCode = (String)this.countryCodes.get(0);
            }
          }
          applySelection(countryCode, currencyCode, languageCode);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the currency and language lists for countryCode. It then selects the
   * given currency and language codes if found, otherwise the first entries. Passing empty strings
   * always selects the first entries.
   */
  private void applySelection(String countryCode, String currencyCode, String languageCode)
  {
    this.currencyNames.clear();
    this.currencyCodes.clear();
    this.languageNames.clear();
    this.languageCodes.clear();
    // Every country with a matching code appends its currencies and languages and sets the country
    // label. If no country matches, the lists stay empty and the country label is unchanged.
    Iterator iterator = this.countries.iterator();
    while (iterator.hasNext())
    {
      CountryInfo countryInfo = (CountryInfo)iterator.next();
      if (countryCode.equals(countryInfo.getCode()))
      {
        CurrencyCode[] cinfs = countryInfo.getCinfs();
        for (CurrencyCode cinf : cinfs)
        {
          this.currencyNames.add(cinf.getLocalName());
          this.currencyCodes.add(cinf.getCode());
        }
        LanguageCode[] linfs = countryInfo.getLinfs();
        for (LanguageCode linf:linfs)
        {
          this.languageNames.add(linf.getLocalName());
          this.languageCodes.add(linf.getCode());
        }
        this.countryText.setText(countryInfo.getLocalName());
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
    // Example: currencyCode "EUR" with currencyCodes ["USD","EUR"] matches index 1, so "EUR" is
    // selected and currencyNames[1] is shown.
    if (!TextUtils.isEmpty(currencyCode)) {
      for (int i = 0; i < this.currencyCodes.size(); i++) 
        if (currencyCode.equals(this.currencyCodes.get(i)))
        {
          this.selectedCurrencyCode = ((String)this.currencyCodes.get(i));
          this.currencyText.setText((CharSequence)this.currencyNames.get(i));
        }
    }

    // selectedCurrencyCode survives between calls. So an empty currencyCode is what forces the
    // reset after a country change. A non-empty code that is not found keeps the previous
    // selection.
    if ((TextUtils.isEmpty(this.selectedCurrencyCode)) || (TextUtils.isEmpty(currencyCode)))
    {
      this.selectedCurrencyCode = this.currencyCodes.isEmpty() ? "" : ((String)this.currencyCodes.get(0));
      this.currencyText.setText(this.currencyNames.isEmpty() ? "" : (CharSequence)this.currencyNames.get(0));
    }

    if (!TextUtils.isEmpty(languageCode)) {
      for (int i = 0; i < this.languageCodes.size(); i++) 
        if (languageCode.equals(this.languageCodes.get(i)))
        {
          this.selectedLanguageCode = ((String)this.languageCodes.get(i));
          this.languageText.setText((CharSequence)this.languageNames.get(i));
        }
    }

    // Works like the currency case. Because a default language entry is added above, languageCodes
    // always has an element for get(0).
    if ((TextUtils.isEmpty(this.selectedLanguageCode)) || (TextUtils.isEmpty(languageCode)))
    {
      this.selectedLanguageCode = ((String)this.languageCodes.get(0));
      this.languageText.setText((CharSequence)this.languageNames.get(0));
    }
    // The country code is stored only after the currency and language have been chosen for it.
    this.selectedCountryCode = countryCode;
  }

  public void onClick(View view)
  {
    // Each view is told apart by its resource id, looked up by name at click time.
    int id = view.getId();
    if (id == ResourceUtils.getId(this, "title_leftimg"))
    {
      finish();
    }
    else if (id == ResourceUtils.getId(this, "btn_submit"))
    {
      HashMap params = new HashMap();
      params.put("country", this.countryText.getText());
      params.put("currency", this.currencyText.getText());
      params.put("language", this.languageText.getText());
      EventTracker.track("10105", params);
      PayApiClient order = PaySession.getInstance().getOrder();
      String sessionId = "";
      if (order != null) {
    	  sessionId = order.getSessionId();
      }
      PayApiClient.beginSession(this, ImageLoadHelper.transId, ImageLoadHelper.channelId, this.selectedLanguageCode, this.selectedCountryCode, this.selectedCurrencyCode, sessionId, this.submitCallback);
    }
    else if (id == ResourceUtils.getId(this, "rl_country"))
    {
      // The numbers 0, 1 and 2 select the country, currency and language lists in showPicker.
      showPicker(0, this.countryText);
    }
    else if (id == ResourceUtils.getId(this, "rl_currency"))
    {
      showPicker(1, this.currencyText);
    }
    else if (id == ResourceUtils.getId(this, "rl_language"))
    {
      showPicker(2, this.languageText);
    }
    else if (id == ResourceUtils.getId(this, "about_halopay_text"))
    {
      startActivity(new Intent(this, AboutHaloPayActivity.class));
    }
  }

  /**
   * listType chooses the list shown: 0 countries, 1 currencies, 2 languages, any other value
   * countries. The picked row index is used to read the matching code list, so names and codes
   * must stay aligned.
   */
  private void showPicker(final int listType, final TextView textView)
  {
    List names = null;
    switch (listType)
    {
    case 0:
      names = this.countryNames;
      break;
    case 1:
      names = this.currencyNames;
      break;
    case 2:
      names = this.languageNames;
      break;
    default:
      names = this.countryNames;
    }
    this.pickerDialog = new CountrySelectDialog(this.hostContext).build().setCancelable().setCanceledOnTouchOutside().setData(names, new CountrySelectDialog.OnCountrySelectedListener()
    {
      // Here position indexes the same list that was passed as names, and the matching code list
      // is read at that index.
      public final void onCountrySelected(String name, int position)
      {
        textView.setText(name);
        if (listType == 0)
        {
          SelectCountryActivity.this.selectedCurrencyCode = ((String)SelectCountryActivity.this.countryCodes.get(position));
          HashMap params = new HashMap();
          params.put("country", name);
          EventTracker.track("10102", params);
          // Passing empty currency and language codes makes applySelection fall back to the first
          // currency and language of the lists it rebuilds.
          SelectCountryActivity.this.applySelection(SelectCountryActivity.this.selectedCurrencyCode, "", "");
        }
        else if (listType == 1)
        {
          // A currency or language pick changes only the selected code and the label; the lists
          // are left as they are.
          SelectCountryActivity.this.selectedCurrencyCode = ((String)SelectCountryActivity.this.currencyCodes.get(position));
          HashMap params = new HashMap();
          params.put("currency", name);
          EventTracker.track("10103", params);
        }
        else if (listType == 2)
        {
          SelectCountryActivity.this.selectedLanguageCode = ((String)SelectCountryActivity.this.languageCodes.get(position));
          HashMap params = new HashMap();
          params.put("language", name);
          EventTracker.track("10104", params);
        }
      }
    });
    this.pickerDialog.show();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Event 10101 is tracked on every stop, not only when the screen is closed.
    EventTracker.track("10101", null);
  }

  static final class CountriesCallback extends RequestListener
  {
    private WeakReference activityRef;

    public CountriesCallback(SelectCountryActivity activity)
    {
      this.activityRef = new WeakReference(activity);
    }

    @Override
    public final void onSuccess(NetworkResponse response)
    {
      SelectCountryActivity activity = (SelectCountryActivity)this.activityRef.get();
      if (activity == null) {
        return;
      }
      // Only a non-empty body is parsed. An empty body leaves the screen without countries and
      // shows no message.
      String body = response.getBody();
      if (!TextUtils.isEmpty(body)) {
        activity.parseCountries(body);
      }
    }

    @Override
    public final void onFailure(NetworkResponse response)
    {
      SelectCountryActivity activity = (SelectCountryActivity)this.activityRef.get();
      if (activity == null) {
        return;
      }
      // The response's own message is preferred; the no-internet string is used when there is no
      // response or no message.
      if ((response != null) && (!TextUtils.isEmpty(response.getMessage())))
        activity.showToast(response.getMessage());
      else
        activity.showToast(ResourceUtils.getStringValue(activity, "talvaren_no_internet"));
    }
  }

  static final class PaySubmitCallback extends RequestListener
  {
    private WeakReference activityRef;

    public PaySubmitCallback(SelectCountryActivity activity)
    {
      this.activityRef = new WeakReference(activity);
    }

    @Override
    public final void onSuccess(NetworkResponse response)
    {
      SelectCountryActivity activity = (SelectCountryActivity)this.activityRef.get();
      if (activity == null) {
        return;
      }
      // Saving the choices lets the next parseCountries restore them as the starting selection.
      PrefsStore prefs = new PrefsStore(activity);
      prefs.putString("UserSelectedCountryCode", activity.selectedCountryCode);
      prefs.putString("UserSelectedCurrencyCode", activity.selectedCurrencyCode);
      prefs.putString("UserSelectedLanguageCode", activity.selectedLanguageCode);
      Configuration configuration = activity.getResources().getConfiguration();
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      // A language that isSupportedLanguage accepts gets a Locale built from its code; any other
      // code falls back to Locale.US.
      if (SelectCountryActivity.isSupportedLanguage(activity.selectedLanguageCode)) {
        configuration.locale = new Locale(activity.selectedLanguageCode);
      }
      else {
        configuration.locale = Locale.US;
      }
      activity.getResources().updateConfiguration(configuration, displayMetrics);
      int channelId = ImageLoadHelper.channelId;
      // Example: channelId 3 with startPay true looks up pay type 3 in the current order and opens
      // it. If the order or the pay type is missing, the method returns before finish, so the
      // screen stays open. Any other case opens PayHubActivity.
      if ((channelId > 0) && (activity.startPay.booleanValue()))
      {
        PayApiClient order = PaySession.getInstance().getOrder();
        if (order == null) {
          return;
        }
        
        PayType payType = order.findPayType(channelId);
        if (payType == null) {
          return;
        }
        PayLauncher.getInstance();
        PayLauncher.openPayType(activity, payType, true);
      }
      else
      {
        activity.startActivity(new Intent(activity, PayHubActivity.class));
      }
      activity.finish();
    }

    @Override
    public final void onFailure(NetworkResponse response)
    {
      final SelectCountryActivity activity = (SelectCountryActivity)this.activityRef.get();
      if (activity == null) {
        return;
      }
      // Code 203 shows a dialog that cannot be dismissed by touching outside it. "Switch country"
      // only closes it so the user can choose again, while "back to app" also calls cancelPay.
      // Other failures show a toast.
      if ((response != null) && (response.getCode() == 203))
      {
        final CommonDialog dialog = new CommonDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(ResourceUtils.getStringValue(activity, "talvaren_no_pay_tips"));
        dialog.setPositiveButton(ResourceUtils.getStringValue(activity, "talvaren_switch_country"), new View.OnClickListener()
        {
          public final void onClick(View view)
          {
            EventTracker.track("10106", null);
            dialog.cancel();
          }
        });
        dialog.setNegativeButton(ResourceUtils.getStringValue(activity, "talvaren_back_app"), new View.OnClickListener()
        {
          public final void onClick(View view)
          {
            EventTracker.track("10107", null);
            dialog.cancel();
            activity.cancelPay();
          }
        });
        dialog.show();
      }
      else if ((response != null) && (!TextUtils.isEmpty(response.getMessage())))
      {
        activity.showToast(response.getMessage());
      }
      else
      {
        activity.showToast(ResourceUtils.getStringValue(activity, "talvaren_no_internet"));
      }
    }
  }
}
