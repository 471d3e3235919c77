package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.licenses.LicenseType;

/**
 * Lists the open-source libraries the app is built with, each with its copyright holder and
 * license.
 */
public class LibrariesFragment extends AbstractMainFragment {

    /**
     * Rows appear in this array's order; adding an entry here is enough to list another library.
     */
    private static final Library[] LIBRARIES = {
            new Library("Android Support Library", "The Android Open Source Project", LicenseType.apache2),
            new Library("Volley", "The Android Open Source Project", LicenseType.apache2),
            new Library("Gson", "Google Inc.", LicenseType.apache2),
            new Library("OkHttp", "Square, Inc.", LicenseType.apache2),
            new Library("Picasso", "Square, Inc.", LicenseType.apache2),
            new Library("Joda-Time", "Stephen Colebourne and contributors", LicenseType.apache2),
            new Library("Kryo", "Nathan Sweet", LicenseType.bsd3),
            new Library("Kryo Serializers", "Martin Grotzke", LicenseType.apache2),
            new Library("Paper", "Aleksey Masny", LicenseType.apache2),
            new Library("Nammu", "Michal Tajchert", LicenseType.apache2),
            new Library("EasyImage", "Jacek Kwiecień", LicenseType.apache2),
            new Library("ZXing", "ZXing authors", LicenseType.apache2),
            new Library("ZXing Android Embedded", "Journey Mobile, Inc.", LicenseType.apache2),
            new Library("MaterialDateTimePicker", "Wouter Dullaert", LicenseType.apache2),
            new Library("StickyListHeaders", "Emil Sjölander", LicenseType.apache2),
            new Library("Logger", "Orhan Obut", LicenseType.apache2),
            new Library("SnackBar", "Jon Wimer", LicenseType.apache2),
            new Library("BottomSheet", "Kai Liao", LicenseType.apache2),
            new Library("Cloudinary", "Cloudinary Ltd.", LicenseType.mit),
            new Library("AeroGear Android Core", "Red Hat, Inc.", LicenseType.apache2)
    };

    /**
     * Holds the data for one row; the adapter in the enclosing class reads its private fields
     * directly.
     */
    private static class Library {
        private final String name;
        private final String copyrightHolder;
        private final LicenseType licenseType;

        Library(String name, String copyrightHolder, LicenseType licenseType) {
            this.name = name;
            this.copyrightHolder = copyrightHolder;
            this.licenseType = licenseType;
        }

        /**
         * ArrayAdapter writes this into the view with id text1, so the top line shows the name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Only mit and bsd3 have their own names; apache2 and any other LicenseType fall to the
     * default.
     */
    private static String getLicenseName(LicenseType licenseType) {
        switch (licenseType) {
            case mit:
                return "MIT License";
            case bsd3:
                return "BSD 3-Clause License";
            default:
                return "Apache License, Version 2.0";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_libraries, container, false);
        // setToolbar must come first, because setTitle writes to the toolbar it registers.
        setToolbar((Toolbar) view.findViewById(R.id.fragment_toolbar));
        setTitle(R.string.menu_open_source_licences_title);

        ListView listView = (ListView) view.findViewById(R.id.libraries_listView);
        listView.setAdapter(new ArrayAdapter<Library>(getParent(), android.R.layout.simple_list_item_2,
                android.R.id.text1, LIBRARIES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super reuses or inflates the two-line row and sets text1 from toString; only
                // text2 is filled here.
                View row = super.getView(position, convertView, parent);
                // For Kryo, for example, the second line reads "© Nathan Sweet", a line break,
                // then "BSD 3-Clause License".
                Library library = getItem(position);
                ((TextView) row.findViewById(android.R.id.text2)).setText("© " + library.copyrightHolder
                        + "\n" + getLicenseName(library.licenseType));
                return row;
            }
        });
        return view;
    }

    @Override
    public String getName() {
        return "licenses";
    }

    @Override
    public int getMenuItemId() {
        // Returns the MainActivity constant for this screen's menu item.
        return MainActivity.LICENSES_ID;
    }
}
