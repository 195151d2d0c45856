// Stand-in: androidx.credentials.exceptions.domerrors.DomError under R8's name.
package e0;

import app.dom.DomErrorCode;

public final class a_2 extends DomErrorCode {
    public a_2(int kind) {
        super(kind);
    }
}
