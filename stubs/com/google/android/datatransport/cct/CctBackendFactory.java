// Stand-in: datatransport's cct.CctBackendFactory (the real name; it also stands for the BackendFactory interface).
package com.google.android.datatransport.cct;

import k1.b;
import k1.e;

import transport.CctUploader;

public class CctBackendFactory {
    public e create(b creationContext) {
        return new CctUploader(creationContext.applicationContext, creationContext.wallClock, creationContext.monotonicClock);
    }
}
