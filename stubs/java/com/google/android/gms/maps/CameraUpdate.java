// Stand-in for Google Maps' CameraUpdate (Play services absent under Robolectric): turns the current camera into the next one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> next;

    CameraUpdate(UnaryOperator<CameraPosition> next) {
        this.next = next;
    }
}
