/*
 * Describes one purchasable product: its Play id, a title id and a discount percent, with
 * snake_case JSON names for Gson. The constructor leaves skuDetails null, so it is filled
 * separately.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.annotations.SerializedName;

public class IapProduct {

    public static final String TAG = "IapProduct";

    @SerializedName("product_id")
    public String productId;
    @SerializedName("title_id")
    public int titleId;
    @SerializedName("discount_percent")
    public int discountPercent;
    public SkuDetails skuDetails;

    public IapProduct(String productId, int titleId, int discountPercent) {
        this.productId = productId;
        this.titleId = titleId;
        this.discountPercent = discountPercent;
    }
}
