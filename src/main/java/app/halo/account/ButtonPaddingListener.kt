package app.halo.account

import android.view.View
import android.widget.Button
import com.lightningflow.halo.HaloAccountActivity

/**
 * Recalculates the button's padding after layout; skips the post if the start padding is
 * already the computed one.
 */
class ButtonPaddingListener(val activity: HaloAccountActivity) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View?,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        val button = view as Button
        val actualWidth = right - left
        // This is half the width left beside the text and two fixed gaps. For example, 200px wide
        // with 100px of text and 32px of gaps gives 34.
        val availableWidth = (actualWidth - (button.paint.measureText(button.text.toString()) + activity.dp(20) + activity.dp(12))) / 2f
        val optimalPadding = maxOf(availableWidth.toInt(), activity.dp(16))

        // Without this check, every layout pass would post another task.
        if (button.paddingStart == optimalPadding) return

        button.post(ButtonPaddingTask(optimalPadding, 0, button, activity))
    }
}
