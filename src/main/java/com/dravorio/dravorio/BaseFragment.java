/*
 * Fragment base whose getPageType reports 0 unless a subclass overrides it.
 */
package com.dravorio.dravorio;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    
    public int getPageType() {
        return 0;
    }
}
