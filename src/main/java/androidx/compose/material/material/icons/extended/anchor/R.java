package androidx.compose.material.material.icons.extended.anchor;

public final class R {
    private R() {
    }
}
