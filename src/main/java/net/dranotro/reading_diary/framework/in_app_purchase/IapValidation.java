/*
 * One server verdict for a purchase, stored as JSON in the repo. isValid accepts it only if it has
 * not expired and its hash matches a recomputation from its own fields, so changing the product,
 * order, time or expiry breaks the match.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import com.google.gson.annotations.SerializedName;

import app.core.common.util.HashUtils;

import java.util.Calendar;

public class IapValidation {

    public static final String TAG = "IapValidation";

    /**
     * String codes for purchaseState. They are separate from the integer Purchase states that
     * IapBillingManager compares against.
     */
    public static final String PURCHASE_STATE_PURCHASED = "0";
    public static final String PURCHASE_STATE_CANCELED = "1";
    public static final String PURCHASE_STATE_PENDING = "2";

    public int status;
    @SerializedName("product_id")
    public String productId;
    @SerializedName("order_id")
    public String orderId;
    @SerializedName("purchase_time_in_millis")
    public long purchaseTimeInMillis;
    @SerializedName("purchase_state")
    public String purchaseState;
    /**
     * Expiry time in epoch milliseconds. isValid still accepts the exact current millisecond.
     */
    @SerializedName("valid_in")
    public long validIn;
    public String hash;
    public String receipt;

    public IapValidation(int status, String productId, String orderId, long purchaseTimeInMillis,
                         String purchaseState, long validIn, String hash, String receipt) {
        this.status = status;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTimeInMillis = purchaseTimeInMillis;
        this.purchaseState = purchaseState;
        this.validIn = validIn;
        this.hash = hash;
        this.receipt = receipt;
    }

    public boolean isNotValid() {
        return !isValid();
    }

    // Valid while not expired and the stored hash matches the validation data
    public boolean isValid() {
        Calendar calendar = Calendar.getInstance();
        boolean validDateAndTime = validIn >= calendar.getTimeInMillis();
        // The fields are concatenated without separators; for example, product "a", order "b",
        // time 5 and validIn 9 hash the string "ab59". receipt, status and purchaseState are not
        // covered by the hash.
        String hash2 = HashUtils.hash(productId + orderId + purchaseTimeInMillis + validIn);
        boolean hashOk = hash2.equals(hash);
        return validDateAndTime && hashOk;
    }
}
