package com.dravorio.dravorio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dravorio.backend.Backend;

import org.robolectric.shadows.ShadowAudioRecord;

/** Helpers of the scene and anchor tests. */
final class SceneSupport {

    /** A paid order of the product for the user (the store's pay stand-ins never pay). */
    static void buy(Backend backend, long user, String type, String id) {
        synchronized (backend.store) {
            backend.store.add(backend.store.orders, "payUserId", user, "buyUserId", user,
                    "productType", type, "productId", id, "paid", true);
        }
    }

    /** The microphone gives silence at 44.1 kHz, 16-bit mono, as fast as it is spoken. */
    static void realTimeMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return pace(size, 88200);
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return pace(size, 44100);
            }
        });
    }

    private static int pace(int size, int perSecond) {
        try {
            Thread.sleep(size * 1000L / perSecond);
        } catch (InterruptedException e) {
            return 0;
        }
        return size;
    }

    /** The picture of the list's cell at the position. */
    static View cell(RecyclerView list, int position) {
        ViewGroup items = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        return items.getChildAt(position).findViewById(R.id.photo);
    }
}
