package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (In-app Billing v3; not rebuilt here): it sells its
 * own products and answers unpaid, so a purchase comes back cancelled and nothing is owned, unless
 * a test's own call to pay(productId) says the user paid.
 */
public final class PlayBilling extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String[]> products = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    /** Purchase data per purchase token, for what is owned and not yet consumed. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public PlayBilling(Context context) {
        this.context = context;
        products.put("coins_100", new String[]{"100 coins", "Coins for the game", "¥120"});
        products.put("stamp_set", new String[]{"Stamp set", "Twelve stamps", "¥250"});
    }

    /** Only a test calls this: the user paid for the product in Play's purchase screen. */
    public void pay(String productId) {
        paid.add(productId);
    }

    /** What Play's purchase screen gives back for the product: the purchase if paid, else nothing. */
    public synchronized Intent purchaseScreenResult(String productId) {
        if (!paid.remove(productId)) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String token = UUID.randomUUID().toString();
        String data;
        try {
            // Purchase data here holds only productId, orderId and purchaseToken, and the
            // developer payload is ignored; Google Play's purchase data also carries packageName,
            // purchaseTime, purchaseState and that payload.
            data = new JSONObject().put("productId", productId).put("orderId", "GPA." + token.substring(0, 8))
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, data);
        // Unlike Google Play's result, no INAPP_DATA_SIGNATURE extra comes with the data.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] p = products.get(sku);
            if (p != null) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("title", p[0])
                            .put("description", p[1]).put("price", p[2]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
        } else if (owned.values().stream().anyMatch(d -> d.contains("\"productId\":\"" + sku + "\""))) {
            answer.putInt("RESPONSE_CODE", 7);
        } else {
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(),
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every owned purchase is listed whatever the type, with no continuation token, where
        // Google Play lists only the asked type and pages long lists.
        for (String purchase : owned.values()) {
            try {
                skus.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(purchase);
            // An empty signature, where Google Play signs each purchase's data.
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken != null && owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
