/*
 * Checks an in-app purchase receipt by posting the product id and receipt as JSON to a Retrofit
 * endpoint, then unwraps the answer from an error/result/status envelope. validateSync makes one
 * blocking call and turns every kind of failure into null. validateWithRetry repeats that call
 * with a pause between tries, so both methods block the calling thread.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import com.google.gson.annotations.SerializedName;

import app.util.Logger;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class IapApi {
    /**
     * Created once per instance from the base address chosen in the constructor, and reused for
     * every call.
     */
    private final IapService service;

    public IapApi() {
        // The system property iap.address points the receipt check at another server (a test's).
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("iap.address", "https://api.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(IapService.class);
    }

    public interface IapApiCallback<T> {
        void onIapApiFail(String error);
        void onIapApiSuccess(T result);
    }

    public interface IapService {
        @Headers("Content-Type: application/json")
        @POST("verify_iap_receipt")
        Call<ApiResult<IapValidation>> verifyIapReceipt(@Body VerifyBody body);
    }

    /**
     * Generic envelope matching the server's JSON; callers read error and result directly.
     */
    public static class ApiResult<T> {
        public String error;
        public T result;
        public String status;

        /**
         * An empty error string counts as no error, the same as null.
         */
        public boolean hasResult() {
            return result != null;
        }

        public boolean hasError() {
            return error != null && !error.isEmpty();
        }
    }

    /**
     * Returns null on an IOException, on an empty body, or on an envelope without a result. The
     * error and status fields are never examined here.
     */
    public IapValidation validateSync(String productId, String receipt) {
        Logger.logDebug("IapApi", "validateSync() productId = " + productId + ", receipt = " + receipt);
        Call<ApiResult<IapValidation>> call = service.verifyIapReceipt(new VerifyBody(productId, receipt));
        try {
            Response<ApiResult<IapValidation>> response = call.execute();
            // Retrofit leaves body() null for a non-2xx status, so an HTTP error also ends in
            // null.
            ApiResult<IapValidation> result = response.body();
            if (result != null && result.hasResult()) {
                return result.result;
            }
        } catch (IOException ex) {
            Logger.logDebug("IapApi", ex.getMessage());
        }
        return null;
    }

    // Tries up to maxRetry times, waiting 500 ms between attempts
    public IapValidation validateWithRetry(String productId, String receipt, int maxRetry) {
        // Worked example: with maxRetry 3 this makes one call plus at most two more, with a 500 ms
        // sleep before each retry, so about one second of waiting before it returns null. With
        // maxRetry 1 or less it makes a single attempt.
        IapValidation iapValidation = validateSync(productId, receipt);
        int retryCount = 1;
        while (iapValidation == null && retryCount < maxRetry) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt is logged and swallowed, and retrying continues.
                Logger.logDebug("IapApi", e.getMessage());
            }
            iapValidation = validateSync(productId, receipt);
            retryCount++;
        }
        Logger.logDebug("IapApi", "validateSync() final validation = " + iapValidation);
        return iapValidation;
    }

    public static class VerifyBody {
        /**
         * Serialized as product_id to match the server's field name.
         */
        @SerializedName("product_id")
        public String productId;
        public String receipt;

        public VerifyBody(String productId, String receipt) {
            this.productId = productId;
            this.receipt = receipt;
        }
    }
}
