/*
 * Lists the current order's pay types, leaving out the active one, and lets the user pick one of
 * them. createContentView copies the order's pay types into payTypes and hands that same list to
 * the adapter. onItemClick then uses the tapped position as an index into payTypes, records the
 * choice with EventTracker and passes the pay type to PayLauncher.openPayType as a non-fixed
 * choice. Adapter rows and list indexes line up only because both use this one list.
 */
package com.talvaren.lib.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.activities.adapter.PayTypeAdapter;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.network.PayApiClient;
import com.talvaren.lib.session.PayLauncher;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MorePaytypeActivity extends TalvaRenBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared by the adapter and onItemClick, so the list must not change after the adapter is set,
     * or positions would point at the wrong pay type.
     */
    private List<PayType> payTypes = new ArrayList();
    private ListView paytypeList;

    @Override
    protected final View createContentView(ViewGroup viewGroup) {
        final MorePaytypeActivity activity = this;
        // Like the other screens, inflate returns the passed container, so findViewById below
        // searches the whole content area.
        View inflate = LayoutInflater.from(activity).inflate(GridPayTypeAdapter.ResourceUtils.getLayout(activity, "talvaren_layout_more_paytype"), viewGroup);
        titleBar.getLeftImage().setVisibility(View.VISIBLE);
        titleBar.setTitle(GridPayTypeAdapter.ResourceUtils.getStringValue(activity, "talvaren_pay_title"));
        titleBar.getRightImage().setVisibility(View.VISIBLE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                activity.finish();
            }
        });
        this.paytypeList = (ListView) inflate.findViewById(GridPayTypeAdapter.ResourceUtils.getId(activity, "paytype_list"));

        // Without an order the list stays empty and the screen shows no rows.
        PayApiClient order = PaySession.getInstance().getOrder();
        PayType activeCallback = null;
        if (order != null) {
            this.payTypes.addAll(order.getPayTypes());
            activeCallback = order.findActivePayType();
        }
        // The currently active pay type is already shown elsewhere, so it is left out here
        if (activeCallback != null) {
            // Removes only the first element equal to the active pay type.
            this.payTypes.remove(activeCallback);
        }
        this.paytypeList.setAdapter(new PayTypeAdapter(activity, this.payTypes));
        this.paytypeList.setOnItemClickListener(activity);

        return inflate;
    }

    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        HashMap hashMap = new HashMap();
        hashMap.put("paytype", this.payTypes.get(position).getPayTypeName());
        EventTracker.track("10203", hashMap);
        PayLauncher.getInstance();
        // Passing false routes by element list and pay mode: the type goes either to the info
        // collection screen or straight to order submission.
        PayLauncher.openPayType(this, this.payTypes.get(position), false);
    }
}
