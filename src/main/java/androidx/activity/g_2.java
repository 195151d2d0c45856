/*
 * Runs one of three small jobs chosen by c: delivering a stored result for request code d to a
 * registry, reporting an IntentSender failure to that registry as a result intent, or applying a
 * typeface with style d to a TextView. e and f hold the objects each job casts.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.widget.TextView;

import telemetry.TelemetryHolder;

import java.io.Serializable;

public final class g_2 implements Runnable {
    public final Object f;
    public final int c;
    public final int d;
    public final Object e;

    /**
     * c comes from the last argument. e must be the registry, and f must be a TelemetryHolder for
     * code 0 or an IntentSender.SendIntentException for code 1.
     */
    public g_2(h_2 registry, int i, Object obj, int i2) {
        this.c = i2;
        this.e = registry;
        this.d = i;
        this.f = obj;
    }

    @Override
    public final void run() {
        switch (this.c) {
            case 0:
                androidx.activity.result.h_2 resultRegistry = (h_2) this.e;
                Serializable result = (Serializable) ((TelemetryHolder) this.f).payload;
                // A request code with no key in b drops the result.
                String key = (String) resultRegistry.b.get(this.d);
                if (key != null) {
                    androidx.activity.result.f_2 resultEntry = (androidx.activity.result.f_2) resultRegistry.f.get(key);
                    if (resultEntry != null) {
                        androidx.activity.result.c_2 resultCallback = resultEntry.a;
                        // The callback gets the result only when the key is removed from e; a key
                        // absent from e yields no callback.
                        if (resultRegistry.e.remove(key)) {
                            resultCallback.c(result);
                        }
                    } else {
                        // With no entry for the key, the key is removed from h and the result is
                        // stored in g under that key.
                        resultRegistry.h.remove(key);
                        resultRegistry.g.put(key, result);
                    }
                }
                return;
            case 1:
                androidx.activity.result.h_2 resultRegistry2 = (h_2) this.e;
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.f);
                // The exception travels as an extra in an intent that is passed with result code
                // 0.
                resultRegistry2.a(this.d, 0, intent);
                return;
            default:
                TextView textView = (TextView) this.f;
                Typeface typeface = (Typeface) this.e;
                int i = this.d;
                textView.setTypeface(typeface, i);
                return;
        }
    }

    public g_2(TextView textView, Typeface typeface, int i) {
        this.c = 2;
        this.f = textView;
        this.e = typeface;
        this.d = i;
    }
}
