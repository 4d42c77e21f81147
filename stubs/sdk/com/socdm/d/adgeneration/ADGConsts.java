// Stand-in for the Ad Generation SDK's constants: no SDK is served here; only the error codes
// the app names.
package com.socdm.d.adgeneration;

public class ADGConsts {

    public enum ADGErrorCode {
        EXCEED_LIMIT, NO_AD, NEED_CONNECTION
    }
}
