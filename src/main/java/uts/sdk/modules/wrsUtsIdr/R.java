package uts.sdk.modules.wrsUtsIdr;

public final class R {
    private R() {}
}
