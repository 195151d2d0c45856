// Stand-in: androidx.fragment.app.Fragment under R8's names (I = its animation info, d = ensureAnimationInfo).
package androidx.fragment.app;

public class m_2 {
    public AnimationInfo I;

    public final AnimationInfo d() {
        if (I == null) {
            I = new AnimationInfo();
        }
        return I;
    }

    /** The fragment's transition state; nothing in this build reads its fields. */
    public static final class AnimationInfo {
    }
}
