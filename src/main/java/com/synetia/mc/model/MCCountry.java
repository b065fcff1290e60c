/*
 * Maps a two-letter country code to a display name read from the app's string resources and to one
 * of three postal-code kinds, all in a single constructor. The constructor walks an if/else chain
 * of case-sensitive string comparisons, and the first matching code sets both name and
 * postalcodeType. Any code with no branch is logged and leaves name null, with postalcodeType at
 * its default. The three POSTALCODE_TYPE constants are the only values postalcodeType is given
 * here, and the class has no methods that change the fields after construction.
 */
package com.synetia.mc.model;

import android.content.Context;
import android.util.Log;

import com.synetia.mc.R;

public class MCCountry {
    /**
     * Numerical zip code.
     */
    public static final int POSTALCODE_TYPE_NUMERICAL = 1;

    /**
     * Alphanumerical zip code.
     */
    public static final int POSTALCODE_TYPE_ALPHANUMERICAL = 2;

    /**
     * Unknown zip code or not set.
     */
    public static final int POSTALCODE_TYPE_UNKNOWN = 0;


    /**
     * Kept exactly as passed, even when no branch matches, so it may hold an unsupported or
     * lowercase value; it stays null only when the context was null.
     */
    public String code; // Two-letter country code, i.e.: GB / US etc.
    /**
     * Null when the context is null or the code is not matched; otherwise the string returned by
     * getString for the current configuration, so it can differ with the device language.
     */
    public String name; // Localized country name taken from the resources


    /*
     * Can hold MCCountry.POSTALCODE_TYPE_UNKNOWN, MCCountry.POSTALCODE_TYPE_NUMERICAL or MCCountry.POSTALCODE_TYPE_ALPHANUMERICAL
     */
    public int postalcodeType = POSTALCODE_TYPE_UNKNOWN;


    /**
     * When a context is given, countryCode must be non-null, because the first comparison calls
     * equals on it and would throw NullPointerException. The codes are distinct, so branch order
     * does not change the result, but each construction compares codes one by one until a match,
     * and the last ones are reached only after all earlier tests fail.
     */
    public MCCountry(Context mContext, String countryCode) {

        // Without a context no resource can be read, so the constructor stops early: code and name
        // stay null and postalcodeType stays POSTALCODE_TYPE_UNKNOWN.
        if(mContext == null)
        {
            Log.e("MCCountry", "Context is null!");
            return;
        }

        // Assigned before matching so that even an unsupported code is kept on the instance.
        this.code = countryCode;

        //
        // Only the supported countries are handled here, any other code is logged.
        //
        if(countryCode.equals("FR"))
        {
            // Example: new MCCountry(ctx, "FR") matches here, so name becomes the France resource
            // string and postalcodeType becomes 1 (numerical); "fr" in lowercase would not match,
            // because equals is case-sensitive, and would fall through to the final else.
            this.name = mContext.getResources().getString(R.string.France);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("BE"))
        {
            this.name = mContext.getResources().getString(R.string.Belgium);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("CA"))
        {
            this.name = mContext.getResources().getString(R.string.Canada);
            // CA is one of three codes marked alphanumerical, together with GB and NL; every other
            // matched code is numerical or unknown.
            postalcodeType = POSTALCODE_TYPE_ALPHANUMERICAL;
        }
        else if(countryCode.equals("CH"))
        {
            this.name =  mContext.getResources().getString(R.string.Switzerland);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("MA"))
        {
            this.name =  mContext.getResources().getString(R.string.Morocco);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("DZ"))
        {
            this.name =  mContext.getResources().getString(R.string.Algeria);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("TN"))
        {
            this.name =  mContext.getResources().getString(R.string.Tunisia);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("AR"))
        {
            this.name =  mContext.getResources().getString(R.string.Argentina);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("BR"))
        {
            this.name = mContext.getResources().getString(R.string.Brazil);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("CL"))
        {
            this.name = mContext.getResources().getString(R.string.Chile);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("CO"))
        {
            this.name = mContext.getResources().getString(R.string.Colombia);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("CR"))
        {
            this.name = mContext.getResources().getString(R.string.Costa_Rica);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("CU"))
        {
            this.name = mContext.getResources().getString(R.string.Cuba);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("EC"))
        {
            this.name = mContext.getResources().getString(R.string.Ecuador);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("SV"))
        {
            this.name = mContext.getResources().getString(R.string.El_Salvador);
            // SV gets a name but an explicitly unknown postal-code type, the same value an
            // unmatched code keeps; the difference is that name is non-null here.
            postalcodeType = POSTALCODE_TYPE_UNKNOWN;
        }
        else if(countryCode.equals("US"))
        {
            this.name = mContext.getResources().getString(R.string.USA);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("ES"))
        {
            this.name = mContext.getResources().getString(R.string.Spain);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("GT"))
        {
            this.name = mContext.getResources().getString(R.string.Guatemala);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("HN"))
        {
            this.name = mContext.getResources().getString(R.string.Honduras);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("MX"))
        {
            this.name = mContext.getResources().getString(R.string.Mexico);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("NI"))
        {
            this.name = mContext.getResources().getString(R.string.Nicaragua);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("PA"))
        {
            this.name = mContext.getResources().getString(R.string.Panama);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("PY"))
        {
            this.name = mContext.getResources().getString(R.string.Paraguay);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("PE"))
        {
            this.name = mContext.getResources().getString(R.string.Peru);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("PR"))
        {
            this.name = mContext.getResources().getString(R.string.Puerto_Rico);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("DO"))
        {
            this.name = mContext.getResources().getString(R.string.Dominican_Republic);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("GB"))
        {
            this.name = mContext.getResources().getString(R.string.United_Kingdom);
            // GB is marked alphanumerical, so its postal codes are treated as mixing letters and
            // digits rather than digits only.
            postalcodeType = POSTALCODE_TYPE_ALPHANUMERICAL;
        }
        else if(countryCode.equals("UY"))
        {
            this.name = mContext.getResources().getString(R.string.Uruguay);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("VE"))
        {
            this.name = mContext.getResources().getString(R.string.Venezuela);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("DE"))
        {
            this.name = mContext.getResources().getString(R.string.Germany);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("LU"))
        {
            this.name = mContext.getResources().getString(R.string.Luxemburg);
            // LU resolves a name but is set to unknown, as are SV, CN, IE and AE.
            postalcodeType = POSTALCODE_TYPE_UNKNOWN;
        }
        else if(countryCode.equals("AT"))
        {
            this.name = mContext.getResources().getString(R.string.Austria);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("AU"))
        {
            this.name = mContext.getResources().getString(R.string.Australia);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("CN"))
        {
            this.name = mContext.getResources().getString(R.string.China);
            postalcodeType = POSTALCODE_TYPE_UNKNOWN;
        }
        else if(countryCode.equals("EG"))
        {
            this.name = mContext.getResources().getString(R.string.Egypt);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("IN"))
        {
            this.name = mContext.getResources().getString(R.string.India);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("ID"))
        {
            this.name = mContext.getResources().getString(R.string.Indonesia);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("IE"))
        {
            this.name = mContext.getResources().getString(R.string.Ireland);
            postalcodeType = POSTALCODE_TYPE_UNKNOWN;
        }
        else if(countryCode.equals("IT"))
        {
            this.name = mContext.getResources().getString(R.string.Italy);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("JP"))
        {
            this.name = mContext.getResources().getString(R.string.Japan);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("NL"))
        {
            this.name = mContext.getResources().getString(R.string.Netherlands);
            postalcodeType = POSTALCODE_TYPE_ALPHANUMERICAL;
        }
        else if(countryCode.equals("NZ"))
        {
            this.name = mContext.getResources().getString(R.string.New_Zealand);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("PH"))
        {
            this.name = mContext.getResources().getString(R.string.Philippines);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("PL"))
        {
            this.name = mContext.getResources().getString(R.string.Poland);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("RU"))
        {
            this.name = mContext.getResources().getString(R.string.Russia);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("ZA"))
        {
            this.name = mContext.getResources().getString(R.string.South_Africa);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("SE"))
        {
            this.name = mContext.getResources().getString(R.string.Sweden);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("TH"))
        {
            this.name = mContext.getResources().getString(R.string.Thailand);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("TR"))
        {
            this.name = mContext.getResources().getString(R.string.Turkey);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else if(countryCode.equals("AE"))
        {
            this.name = mContext.getResources().getString(R.string.United_Arab_Emirates);
            postalcodeType = POSTALCODE_TYPE_UNKNOWN;
        }
        else if(countryCode.equals("PT"))
        {
            // PT is the last supported code. A new country needs its own else-if branch placed
            // before the final else, plus a string resource for getString; otherwise it lands in
            // the fallback.
            this.name = mContext.getResources().getString(R.string.Portugal);
            postalcodeType = POSTALCODE_TYPE_NUMERICAL;
        }
        else
        {
            // Fallback for any other code: only a log entry is written and no exception is thrown,
            // so the object comes back with code set, name null and postalcodeType
            // POSTALCODE_TYPE_UNKNOWN.
            Log.wtf("", "Country can not be handled. Unknown country code=" + countryCode);
        }
    }
}
