package app.util.ads;

import android.content.Context;

import app.lib.common.util.lifecycle.AppForegroundMonitor;

import net.dranotro.reading_diary.framework.in_app_purchase.IapValidationRepo;

/**
 * Whether the user has bought the ad-free product: a valid validation for the product must be
 * stored under the key (IapValidationRepo). It is read anew on each question, so a purchase made
 * meanwhile counts at once. It also watches the app going to the background, for the ads that
 * depend on that.
 */
public class AdFreeStatus extends AppForegroundMonitor {

    private Context context;
    private String key;
    private String productId;

    public AdFreeStatus(Context context, String key, String productId) {
        super(context);
        this.context = context;
        this.key = key;
        this.productId = productId;
    }

    public boolean isAdFree() {
        // A new repo is made on every call and nothing is cached. Null from findValid means no
        // valid validation, and ads are shown.
        return new IapValidationRepo(key).findValid(context, productId) != null;
    }
}
