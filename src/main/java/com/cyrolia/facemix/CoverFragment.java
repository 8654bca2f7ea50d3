/*
 * Fragment that inflates one of four cover layouts, chosen by an index that setCoverIndex must set
 * before onCreateView runs, since the index is read only there. Indexes 1, 2 and 3 select covers
 * 2, 3 and 4. Any other value, including the unset default of -1, falls back to cover 1.
 */
package com.cyrolia.facemix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyrolia.facemix.base.util.LogUtil;

public class CoverFragment extends Fragment {

    int coverIndex = -1;

    public void setCoverIndex( int index ){
        coverIndex = index;
    }

    @Nullable
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        // Cover 1 is the starting choice, so the default branch below only has to break.
        int resource_id = R.layout.fragment_cover1;

        switch( coverIndex ){
            case 1:
                resource_id = R.layout.fragment_cover2;
                break;
            case 2:
                resource_id = R.layout.fragment_cover3;
                break;
            case 3:
                resource_id = R.layout.fragment_cover4;
                break;
            default:
                break;
        }
        LogUtil.log("CoverFragment index [%d]", coverIndex);

        return inflater.inflate( resource_id, container, false );
    }
}
