/*
 * Counts app launches and decides whether to show a rating prompt. A Builder collects the
 * thresholds. showIfMeetsConditions then increments the launch count in SharedPreferences, keeps
 * the first-launch time, and checks either the first-prompt thresholds or the show-again
 * thresholds, which are measured from the last prompt. When they hold, it stamps the prompt time
 * and launch count, then shows the overview dialog. A rating at or above the threshold may start
 * the Play in-app review flow; a lower one opens a feedback dialog.
 */
package com.daldavo.ratingdialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.daldavo.ratingdialog.databinding.DialogRatingCustomFeedbackBinding
import com.daldavo.ratingdialog.databinding.DialogRatingOverviewBinding
import com.daldavo.ratingdialog.preferences.RatingThreshold
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Rating prompt. Every showIfMeetsConditions call counts one launch; the first launch date, the
 * launch count and the last prompt are kept in the SharedPreferences file [PREFS_NAME].
 */
object AppRating {
    const val PREFS_NAME = "app_rating"
    const val KEY_LAUNCH_TIMES = "launch_times"
    const val KEY_FIRST_LAUNCH = "first_launch_time"
    const val KEY_LAST_PROMPT = "last_prompt_time"
    const val KEY_LAUNCH_TIMES_AT_PROMPT = "launch_times_at_prompt"

    private const val TAG = "AppRating"
    /**
     * 86,400,000 ms. Days are found by integer division, so partial days round down: 47 hours
     * counts as 1 day.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * All thresholds default to 0, so any condition left unset always passes.
     */
    class Builder(private val activity: Activity) {
        private var minimumLaunchTimes = 0
        private var minimumDays = 0
        private var minimumLaunchTimesToShowAgain = 0
        private var minimumDaysToShowAgain = 0
        private var useGoogleInAppReview = false
        private var ratingThreshold = RatingThreshold.FOUR
        private var googleInAppReviewCompleteListener: ((Boolean) -> Unit)? = null

        fun setMinimumLaunchTimes(times: Int) = apply { minimumLaunchTimes = times }

        fun setMinimumDays(days: Int) = apply { minimumDays = days }

        fun setMinimumLaunchTimesToShowAgain(times: Int) = apply { minimumLaunchTimesToShowAgain = times }

        fun setMinimumDaysToShowAgain(days: Int) = apply { minimumDaysToShowAgain = days }

        fun useGoogleInAppReview() = apply { useGoogleInAppReview = true }

        fun setRatingThreshold(threshold: RatingThreshold) = apply { ratingThreshold = threshold }

        fun setGoogleInAppReviewCompleteListener(listener: (Boolean) -> Unit) =
            apply { googleInAppReviewCompleteListener = listener }

        /** Counts this launch and shows the rating dialog when the conditions hold. */
        fun showIfMeetsConditions() {
            val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // The +1 counts the current launch, so the first call ever yields 1.
            val launchTimes = prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1
            // The default now applies only while the key is missing; because it is written back at
            // once, the first call's time stays fixed afterwards.
            val firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now)
            prefs.edit()
                .putInt(KEY_LAUNCH_TIMES, launchTimes)
                .putLong(KEY_FIRST_LAUNCH, firstLaunch)
                .apply()

            // After the first prompt, only the show-again thresholds matter and the first-launch
            // ones are never checked again.
            val meets = if (prefs.contains(KEY_LAST_PROMPT)) {
                val lastPrompt = prefs.getLong(KEY_LAST_PROMPT, now)
                // For example, a prompt at launch 5 and now launch 8 gives launchesSince 3.
                val launchesSince = launchTimes - prefs.getInt(KEY_LAUNCH_TIMES_AT_PROMPT, 0)
                launchesSince >= minimumLaunchTimesToShowAgain &&
                    (now - lastPrompt) / DAY_MS >= minimumDaysToShowAgain
            } else {
                // For example, with minimumLaunchTimes 3 and minimumDays 2, a third launch 1.5
                // days after the first gives 1 day, which is less than 2, so no prompt.
                launchTimes >= minimumLaunchTimes && (now - firstLaunch) / DAY_MS >= minimumDays
            }
            if (!meets) return

            // The prompt is stamped before the dialog shows, so choosing "later" still counts as a
            // prompt and restarts the show-again counters.
            prefs.edit()
                .putLong(KEY_LAST_PROMPT, now)
                .putInt(KEY_LAUNCH_TIMES_AT_PROMPT, launchTimes)
                .apply()
            showRatingDialog()
        }

        private fun showRatingDialog() {
            val binding = DialogRatingOverviewBinding.inflate(activity.layoutInflater)
            binding.titleTextView.setText(R.string.rating_title)
            binding.messageTextView.setText(R.string.rating_message)
            AlertDialog.Builder(activity)
                .setView(binding.root)
                .setPositiveButton(R.string.rating_rate) { _, _ ->
                    if (binding.ratingBar.rating >= ratingThreshold.stars) {
                        // With in-app review off, a good rating only closes the dialog.
                        if (useGoogleInAppReview) startGoogleInAppReview()
                    } else {
                        showFeedbackDialog()
                    }
                }
                .setNegativeButton(R.string.rating_later, null)
                .show()
        }

        private fun startGoogleInAppReview() {
            val manager = ReviewManagerFactory.create(activity)
            // The listener gets false only when requesting the flow fails. Once the launch task
            // completes, it gets true whatever that task's outcome.
            manager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    manager.launchReviewFlow(activity, task.result).addOnCompleteListener {
                        googleInAppReviewCompleteListener?.invoke(true)
                    }
                } else {
                    googleInAppReviewCompleteListener?.invoke(false)
                }
            }
        }

        private fun showFeedbackDialog() {
            val binding = DialogRatingCustomFeedbackBinding.inflate(activity.layoutInflater)
            binding.customFeedbackTitleTextView.setText(R.string.rating_feedback_title)
            // The typed feedback goes only to the log under TAG.
            AlertDialog.Builder(activity)
                .setView(binding.root)
                .setPositiveButton(R.string.rating_send) { _, _ ->
                    Log.i(TAG, "Feedback: " + binding.customFeedbackEditText.text)
                }
                .show()
        }
    }
}
