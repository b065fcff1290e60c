/*
 * Holds profile state in public fields; ProfileContentAdapter reads mProfile from here through its
 * activity to build rows.
 */
package com.synetia.mc.Profile;

import android.app.Fragment;
import android.os.Bundle;

import com.synetia.mc.model.MCProfile;

import java.util.ArrayList;

public class ProfileDataFragment extends Fragment {

    public ArrayList<String> profileArray;
    public int positionInProfileArray;
    public MCProfile mProfile;

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
