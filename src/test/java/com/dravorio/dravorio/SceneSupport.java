package com.dravorio.dravorio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dravorio.backend.Backend;

/** Helpers of the scene and anchor tests. */
final class SceneSupport {

    /** A paid order of the product for the user (the store's pay stand-ins never pay). */
    static void buy(Backend backend, long user, String type, String id) {
        synchronized (backend.store) {
            backend.store.add(backend.store.orders, "payUserId", user, "buyUserId", user,
                    "productType", type, "productId", id, "paid", true);
        }
    }

    /** The picture of the list's cell at the position. */
    static View cell(RecyclerView list, int position) {
        ViewGroup items = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        return items.getChildAt(position).findViewById(R.id.photo);
    }
}
