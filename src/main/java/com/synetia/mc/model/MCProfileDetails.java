/*
 * Turns the raw details list of a profile response into up to five categories, each a name and a
 * list of name-to-value maps. buildFromObject walks the list in order and stores each entry's name
 * and list in the slot equal to its position, using the private setters. The getters read the same
 * slots back by index 0 to 4. Slots left unfilled keep the empty name and empty list given at
 * construction.
 */
package com.synetia.mc.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MCProfileDetails {
    private static final String TAG = "MCProfileDetails";
    
        /**
         * Index i in the accessors maps to the field numbered i+1.
         */
        protected String categoryName1= "";
        protected String categoryName2= "";
        protected String categoryName3= "";
        protected String categoryName4= "";
        protected String categoryName5= "";
        protected ArrayList<Map<String,String>> category1= new ArrayList<Map<String,String>>();
        protected ArrayList<Map<String,String>> category2= new ArrayList<Map<String,String>>();
        protected ArrayList<Map<String,String>> category3= new ArrayList<Map<String,String>>();
        protected ArrayList<Map<String,String>> category4= new ArrayList<Map<String,String>>();
        protected ArrayList<Map<String,String>> category5= new ArrayList<Map<String,String>>();

        /**
         * Instances come from buildFromObject.
         */
        protected MCProfileDetails() {
        }

        /**
         * Returns null for null input, a non-list, or any non-map entry, discarding entries
         * already stored. Entries past the fifth are logged by the setters and dropped while the
         * loop continues.
         */
        public static MCProfileDetails buildFromObject(Object det) {
            MCProfileDetails details= new MCProfileDetails();

            if (det==null) {
                Log.e(TAG, "det is null!");
                return null;
            }

            if (!(det instanceof ArrayList)) {
                Log.e(TAG, "det is not array list, it is " + det.getClass().getName());
                return null;
            }
            ArrayList lst= (ArrayList)det;

            int i=0;
            for (Object ob : lst) {
                if (!(ob instanceof Map)) {
                    Log.e(TAG, "entry is not a map, it is " + ob.getClass().getName());
                    return null;
                }
                Map map= (Map)ob;
                // Example: {"n":"a","v":"b"} gives name "" and the list [{"a":"b"}].
                if (map.get("v") instanceof String) {  // case 1 : the detail does not have a name (name = ""), just a value
                    details.setCategoryName(i, "");
                    ArrayList<Map<String,String>> lst1= new ArrayList<Map<String,String>>();
                    Map<String,String> map1= new HashMap<String,String>();
                    map1.put((String)map.get("n"), (String)map.get("v"));
                    lst1.add(map1);
                    details.setCategory(i, lst1);
                } else {  // case 2 : the detail has a name, and a value which is an array of map, each map having a name and a value
                    // The cast is checked only as ArrayList, so a "v" of another type throws
                    // ClassCastException. A missing "v" stores null as the category.
                    details.setCategoryName(i, (String)map.get("n"));
                    details.setCategory(i, (ArrayList<Map<String,String>>)map.get("v"));
                }
                i++;
            }
            return details;
        }

        /**
         * Returns null for any index outside 0 to 4.
         */
        public String getCategoryName(int i) {
            switch (i) {
                case 0: return categoryName1;
                case 1: return categoryName2;
                case 2: return categoryName3;
                case 3: return categoryName4;
                case 4: return categoryName5;
                default:
                    Log.e(TAG, "Out of bounds request in get category name=" + i);
                    return null;
            }
        }

        public ArrayList<Map<String,String>> getCategoryArrayList(int i) {
            switch (i) {
                case 0: return category1;
                case 1: return category2;
                case 2: return category3;
                case 3: return category4;
                case 4: return category5;
                default:
                    Log.e(TAG, "Out of bounds request in get category array list=" + i);
                    return null;
            }
        }

        /**
         * Out-of-range indexes are logged and ignored.
         */
        private void setCategoryName(int i, String name) {
            switch (i) {
                case 0:
                    categoryName1 = name; break;
                case 1:
                    categoryName2 = name; break;
                case 2:
                    categoryName3 = name; break;
                case 3:
                    categoryName4 = name; break;
                case 4:
                    categoryName5 = name; break;
                default:
                    Log.e(TAG, "Out of bounds request in set category name=" + i);
            }
        }

        private void setCategory(int i, ArrayList<Map<String,String>> category) {
            switch (i) {
                case 0:
                    category1 = category; break;
                case 1:
                    category2 = category; break;
                case 2:
                    category3 = category; break;
                case 3:
                    category4 = category; break;
                case 4:
                    category5 = category; break;
                default:
                    Log.e(TAG, "Out of bounds request in setCategory =" + i);
            }
        }

	public boolean isEmpty()
	{
            // Looks only at the first category. A null first category, stored when case 2 had no
            // "v", throws NullPointerException here.
            return getCategoryArrayList(0).size() == 0; 
	}
}
