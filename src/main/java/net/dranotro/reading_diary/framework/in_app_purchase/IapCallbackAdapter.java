/*
 * Adapts an asynchronous Retrofit verification call to IapApiCallback. A transport failure or an
 * empty body reports failure. A body counts as success only when it carries a result; otherwise
 * its server error string is passed on, and that string may be null.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class IapCallbackAdapter implements Callback<IapApi.ApiResult<IapValidation>> {
    final IapApi outer;
    final IapApi.IapApiCallback callback;

    IapCallbackAdapter(IapApi api, IapApi.IapApiCallback cb) {
        outer = api;
        callback = cb;
    }

    @Override
    public void onFailure(Call<IapApi.ApiResult<IapValidation>> call, Throwable t) {
        callback.onIapApiFail(t.getMessage());
    }

    @Override
    public void onResponse(Call<IapApi.ApiResult<IapValidation>> call, Response<IapApi.ApiResult<IapValidation>> response) {
        IapApi.ApiResult result = response.body();
        if (result == null) {
            // The empty message marks a response that had no body, as with a non-2xx status.
            callback.onIapApiFail("");
            return;
        }
        if (result.hasResult()) {
            callback.onIapApiSuccess(result.result);
        } else {
            callback.onIapApiFail(result.error);
        }
    }
}
