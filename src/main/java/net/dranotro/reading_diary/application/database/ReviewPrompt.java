package net.dranotro.reading_diary.application.database;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.ToastUtils;
import app.util.analytics.Analytics;

import java.util.Calendar;

import net.dranotro.reading_diary.R;

/**
 * Shows the store review dialog only when every eligibility rule below holds.
 */
public class ReviewPrompt {

    // 리뷰 요청을 설정한다.
    // 1. 3개 이상의 책을 등록한 사용자만 리뷰를 설정할 수 있다.
    // 2. 어플을 실행한 횟수가 10회 이상인 사용자만 리뷰를 설정할 수 있다.
    // 3. 설치일 이후 7일 째 되는 날 부터 리뷰를 설정할 수 있다.
    // 4. 마지막으로 리뷰요청한 이후 5일이 지난 후에 리뷰를 설정할 수 있다.

    public static void promptReviewIfEligible(Context context) {
        PrefData prefData = PrefData.getInstance();

        if (prefData.isHaveWrittenReview()) {
            return;
        }

        DatabaseManager manager = DatabaseManager.getInstance(context);
        if (manager.getBookCount() < 3) {
            return;
        }

        if (prefData.getExecutionCount() < 10) {
            return;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        long installTime = prefData.getInstallTime();
        // Whole days since install, for example 8.5 days gives 8.
        long daysSinceInstall = DateUtils.millisToDays(now - installTime);

        if (daysSinceInstall < 7) {
            return;
        }

        long lastReviewAskingTime = prefData.getLastReviewAskingTime();
        // A default of "now" from load means the first prompt also waits 5 days.
        long daysSinceLastReviewAsk = DateUtils.millisToDays(now - lastReviewAskingTime);

        if (daysSinceLastReviewAsk < 5) {
            return;
        }

        Analytics.getInstance().logEvent("리뷰 요청", "리뷰 요청");
        DialogUtils.showDialog(context, context.getString(R.string.notify)
                , context.getString(R.string.review_exit_message)
                , context.getString(R.string.review_exit_positive)
                , context.getString(R.string.review_exit_neutral)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().logEvent("리뷰 요청", "리뷰 승락");
                        // The market scheme needs an app that handles it; without one a toast says
                        // the link cannot be opened.
                        Intent intentStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.dranotro.reading_diary"));
                        try {
                            context.startActivity(intentStore);
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showToast(context, R.string.notify, R.string.cannot_open_link);
                        }
                        PrefData prefData = PrefData.getInstance();
                        // Once the user accepts, the prompt never shows again.
                        prefData.setHaveWrittenReview(true);
                        prefData.save(context);
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().logEvent("리뷰 요청", "리뷰 다음 기회에");
                        PrefData prefData = PrefData.getInstance();
                        // Declining restarts the 5-day wait from now.
                        prefData.setLastReviewAskingTime(Calendar.getInstance().getTimeInMillis());
                        prefData.save(context);
                    }
                }
        );
    }
}
