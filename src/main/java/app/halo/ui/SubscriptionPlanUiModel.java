/*
 * Holds one plan entry as an immutable value: product id, title, price and renewal text, a
 * selected flag and an optional trial label. equals, hashCode and toString cover all six fields,
 * so changing the selection or any text produces an unequal model.
 */
package app.halo.ui;

import androidx.activity.f_2;

import runtime.Checks;

public final class SubscriptionPlanUiModel {
    public final String priceDetail;
    public final String productId;
    public final String renewalDetail;
    public final boolean selected;
    public final String title;
    public final String trialLabel;

    public SubscriptionPlanUiModel(String productId, String title, String priceDetail, String renewalDetail, boolean selected, String trialLabel) {
        // Only priceDetail goes through the not-null parameter check; the other arguments are
        // stored as given.
        Checks.checkNotNullParameter(priceDetail, "priceDetail");
        this.productId = productId;
        this.title = title;
        this.priceDetail = priceDetail;
        this.renewalDetail = renewalDetail;
        this.selected = selected;
        this.trialLabel = trialLabel;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubscriptionPlanUiModel)) {
            return false;
        }
        SubscriptionPlanUiModel subscriptionPlanUiModel = (SubscriptionPlanUiModel) obj;
        if (!Checks.areEqual(this.productId, subscriptionPlanUiModel.productId)) {
            return false;
        }
        if (!Checks.areEqual(this.title, subscriptionPlanUiModel.title)) {
            return false;
        }
        if (!Checks.areEqual(this.priceDetail, subscriptionPlanUiModel.priceDetail)) {
            return false;
        }
        if (!Checks.areEqual(this.renewalDetail, subscriptionPlanUiModel.renewalDetail)) {
            return false;
        }
        // Example: two models that differ only in selected, true versus false, are unequal, so
        // flipping the selection yields a distinct value.
        if (this.selected != subscriptionPlanUiModel.selected) {
            return false;
        }
        return Checks.areEqual(this.trialLabel, subscriptionPlanUiModel.trialLabel);
    }

    @Override
    public final int hashCode() {
        // productId has hashCode called on it directly, so hashing needs it non-null; trialLabel,
        // handled below, is the one field here that adds 0 when null.
        int g = f_2.g(f_2.f(f_2.f(f_2.f(this.productId.hashCode() * 31, 31, this.title), 31, this.priceDetail), 31, this.renewalDetail), 31, this.selected);
        String label = this.trialLabel;
        return g + (label == null ? 0 : label.hashCode());
    }

    @Override
    public final String toString() {
        // The prefix "HaloSubscriptionPlanUiModel(" differs from the class name, so search logs
        // for that text.
        StringBuilder sb = new StringBuilder("HaloSubscriptionPlanUiModel(productId=");
        sb.append(this.productId);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", priceDetail=");
        sb.append(this.priceDetail);
        sb.append(", renewalDetail=");
        sb.append(this.renewalDetail);
        sb.append(", selected=");
        sb.append(this.selected);
        sb.append(", trialLabel=");
        sb.append(this.trialLabel);
        sb.append(')');
        return sb.toString();
    }
}
